/*
 * Records one app-usage entry as four strings (package, app name, timestamp and device id) and
 * renders it as text through toString.
 */
package net.elrenor.gobrowserkiosklockdown.pojo;

import java.util.Date;

public class AppUsageInfo {

    String pkgName = "";
    String appName = "";
    /**
     * Must hold a decimal count of milliseconds for toString to work; with the empty default,
     * Long.parseLong throws NumberFormatException.
     */
    String timeStamp = "";
    String deviceId = "";

    public String getAppName() {
        return appName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Override
    public String toString() {
        // Produces the GMT time, then " - ", the package, " - " and the device id; appName is not
        // part of the output.
        return (new Date(Long.parseLong(timeStamp)).toGMTString() + " - " + pkgName + " - "+deviceId);
    }
}
