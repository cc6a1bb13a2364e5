/*
 * Describes one device's status snapshot (identity, network, battery, storage, location, status
 * and an admin password) as twenty public String fields with matching getters and setters. An
 * object is either built empty and filled by setters, or built in one step by the twenty-argument
 * constructor. The Firebase IgnoreExtraProperties annotation makes the Firebase mapper skip
 * incoming properties that have no matching field or setter, instead of reporting them.
 * Serializable lets instances go wherever Java serialization is used.
 */
package net.elrenor.gobrowserkiosklockdown.pojo;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

@IgnoreExtraProperties
public class DeviceDetailsRealtimeDB implements Serializable {
    /**
     * Every value is kept as a String, including numeric ones such as battery percentage, storage
     * sizes and coordinates, so any arithmetic needs parsing first. The fields are public, so they
     * can be read or written without the accessors.
     */
    public String deviceName,operatingSystem,appVersion,imei,macAddress,ipAddress,
            wifiSignal,wifiName,mobileNetworkName,mobileNetworkSignal,batteryPercentage,totalMemoryStorage,
            availableMemoryStorage, locationLatitude,locationLongitude,deviceId,date,adminPassword,hardware,deviceStatus;

    /**
     * Leaves every field null; the Firebase mapper needs a public no-argument constructor to
     * create instances when it reads data.
     */
    public DeviceDetailsRealtimeDB()
    {

    }

    /**
     * Returns the admin password exactly as it was stored, with no transformation.
     */
    public String getAdminPassword() {
        return adminPassword;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAvailableMemoryStorage() {
        return availableMemoryStorage;
    }

    public String getBatteryPercentage() {
        return batteryPercentage;
    }

    /**
     * Returns the date text as stored; its format is whatever the setter or constructor received.
     */
    public String getDate() {
        return date;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceStatus() {
        return deviceStatus;
    }

    public String getHardware() {
        return hardware;
    }

    /**
     * Returns this instance's own imei, unlike DeviceDetails, whose values are shared by all
     * instances.
     */
    public String getImei() {
        return imei;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getLocationLatitude() {
        return locationLatitude;
    }

    public String getLocationLongitude() {
        return locationLongitude;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getMobileNetworkName() {
        return mobileNetworkName;
    }

    public String getMobileNetworkSignal() {
        return mobileNetworkSignal;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public String getTotalMemoryStorage() {
        return totalMemoryStorage;
    }

    public String getWifiName() {
        return wifiName;
    }

    public String getWifiSignal() {
        return wifiSignal;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setAvailableMemoryStorage(String availableMemoryStorage) {
        this.availableMemoryStorage = availableMemoryStorage;
    }

    public void setBatteryPercentage(String batteryPercentage) {
        this.batteryPercentage = batteryPercentage;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Stores the id as given; nothing here checks for null, empty or repeated values.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceStatus(String deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setLocationLatitude(String locationLatitude) {
        this.locationLatitude = locationLatitude;
    }

    public void setLocationLongitude(String locationLongitude) {
        this.locationLongitude = locationLongitude;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setMobileNetworkName(String mobileNetworkName) {
        this.mobileNetworkName = mobileNetworkName;
    }

    public void setMobileNetworkSignal(String mobileNetworkSignal) {
        this.mobileNetworkSignal = mobileNetworkSignal;
    }

    public void setOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public void setTotalMemoryStorage(String totalMemoryStorage) {
        this.totalMemoryStorage = totalMemoryStorage;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public void setWifiSignal(String wifiSignal) {
        this.wifiSignal = wifiSignal;
    }

    /**
     * Parameters follow the field declaration order exactly. Because all twenty are Strings,
     * swapping two arguments still compiles and stores values in the wrong fields; for example,
     * passing longitude before latitude puts each coordinate in the other's field.
     */
    public DeviceDetailsRealtimeDB(String deviceName, String operatingSystem, String appVersion, String imei, String macAddress, String ipAddress, String wifiSignal, String wifiName, String mobileNetworkName, String mobileNetworkSignal, String batteryPercentage, String totalMemoryStorage, String availableMemoryStorage, String locationLatitude, String locationLongitude, String deviceId, String date, String adminPassword, String hardware, String deviceStatus) {
        this.deviceName = deviceName;
        this.operatingSystem = operatingSystem;
        this.appVersion = appVersion;
        this.imei = imei;
        this.macAddress = macAddress;
        this.ipAddress = ipAddress;
        this.wifiSignal = wifiSignal;
        this.wifiName = wifiName;
        this.mobileNetworkName = mobileNetworkName;
        this.mobileNetworkSignal = mobileNetworkSignal;
        this.batteryPercentage = batteryPercentage;
        this.totalMemoryStorage = totalMemoryStorage;
        this.availableMemoryStorage = availableMemoryStorage;
        this.locationLatitude = locationLatitude;
        this.locationLongitude = locationLongitude;
        this.deviceId = deviceId;
        this.date = date;
        this.adminPassword = adminPassword;
        this.hardware = hardware;
        this.deviceStatus = deviceStatus;
    }
}
