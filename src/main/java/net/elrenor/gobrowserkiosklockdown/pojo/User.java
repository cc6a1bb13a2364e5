/*
 * Groups user, organisation, activation, location and device values as public fields with no
 * methods. Every field is a String except the int jobId, so the JsonString fields hold their
 * content as raw text.
 */
package net.elrenor.gobrowserkiosklockdown.pojo;

public class User {

    public String Id;
    public int jobId;

    public String title;
    public String Latitude;
    public String Longitude;

    public String ActivationCode;

    public String UserName;

    public String Email;

    public String OrgName;

    public String ContactNo;

    public String IMEI;

    public String IMEIORMAC;

    public String CheckGeofencing;

    public String JsonStringMobileDetails;

    public String JsonStringAllApps;

    public String JsonStringAllowedApps;

    public String JsonStringLocation;

    public String msg;

    public String status;

}
