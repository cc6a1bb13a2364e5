/*
 * Exposes device and app identity values through bean-style getters and setters, but every field
 * is static. All instances therefore read and write one shared set of values for the whole
 * process. A value set through any instance changes what every other instance sees, and what
 * direct static access such as DeviceDetails.mobileModel returns. The no-arg constructor does
 * nothing, so a new instance reports whatever was last stored.
 */
package net.elrenor.gobrowserkiosklockdown.pojo;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

@IgnoreExtraProperties
public class DeviceDetails implements Serializable {
    /**
     * Only mac_id has an initial value; the other static fields stay null until a setter or a
     * direct assignment fills them.
     */
    public static String mac_id = "";
    public static String ip;
    public static String mobileSimOperatorName;
    public static String mobileOsVersion;
    public static String mobileOsApiVersion;
    public static String mobileManufacturer;
    public static String mobileModel;
    public static String mobileBrand;
    public static String imei;
    public static String imsi;
    public static String email_id;
    public static String appVersionCode;
    public static String appVersionName;
    public static String deviceToken;



    /**
     * Creates an instance that holds no state of its own.
     */
    public DeviceDetails(){
    }

    public String getAppVersionCode() {
        return appVersionCode;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    /**
     * Returns the static email_id. The property names exposed by these accessors (emailId, imeiId,
     * imsiId, macId) differ from the field names.
     */
    public String getEmailId() {
        return email_id;
    }

    public String getImeiId() {
        return imei;
    }

    public String getImsiId() {
        return imsi;
    }

    public String getIp() {
        return ip;
    }

    public String getMacId() {
        return mac_id;
    }

    public String getMobileBrand() {
        return mobileBrand;
    }

    public String getMobileManufacturer() {
        return mobileManufacturer;
    }

    public String getMobileModel() {
        return mobileModel;
    }

    public String getMobileOsApiVersion() {
        return mobileOsApiVersion;
    }

    public String getMobileOsVersion() {
        return mobileOsVersion;
    }

    public String getMobileSimOperatorName() {
        return mobileSimOperatorName;
    }

    public void setAppVersionCode(String appVersionCode) {
        DeviceDetails.appVersionCode = appVersionCode;
    }

    public void setAppVersionName(String appVersionName) {
        DeviceDetails.appVersionName = appVersionName;
    }

    public void setDeviceToken(String deviceToken) {
        DeviceDetails.deviceToken = deviceToken;
    }

    /**
     * Assigns the static field through the instance reference, which has the same effect as
     * writing DeviceDetails.email_id; the IMEI, IMSI, IP and MAC setters work the same way.
     */
    public void setEmailId(String email_id) {
        this.email_id = email_id;
    }

    public void setImeiId(String imei) {
        this.imei = imei;
    }

    public void setImsiId(String imsi) {
        this.imsi = imsi;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setMacId(String mac_id) {
        this.mac_id = mac_id;
    }

    public void setMobileBrand(String mobileBrand) {
        DeviceDetails.mobileBrand = mobileBrand;
    }

    public void setMobileManufacturer(String mobileManufacturer) {
        DeviceDetails.mobileManufacturer = mobileManufacturer;
    }

    public void setMobileModel(String mobileModel) {
        DeviceDetails.mobileModel = mobileModel;
    }

    public void setMobileOsApiVersion(String mobileOsApiVersion) {
        DeviceDetails.mobileOsApiVersion = mobileOsApiVersion;
    }

    public void setMobileOsVersion(String mobileOsVersion) {
        DeviceDetails.mobileOsVersion = mobileOsVersion;
    }

    public void setMobileSimOperatorName(String mobileSimOperatorName) {
        DeviceDetails.mobileSimOperatorName = mobileSimOperatorName;
    }
}
