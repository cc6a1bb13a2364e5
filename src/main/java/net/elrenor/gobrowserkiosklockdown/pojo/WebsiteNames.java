/*
 * Holds one website entry's settings as strings and lets Android carry it between components
 * inside a Parcel. writeToParcel flattens the nine fields in a fixed order, the Parcel constructor
 * reads them back in that same order, and CREATOR is what the framework calls to rebuild instances
 * or arrays. The two field sequences must stay identical, or every field after the first mismatch
 * takes its neighbour's value.
 */
package net.elrenor.gobrowserkiosklockdown.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class WebsiteNames implements Parcelable {

    /**
     * subdomain starts as "-1" and the four display fields start empty, while locationSettings,
     * avSettings, incognitoMode and firebaseKey start null until a setter runs.
     */
    String subdomain="-1";
    String protocol="";
    String websiteName="";
    String website="";
    String iconImagePath="";
    String locationSettings;
    String avSettings;
    String incognitoMode;
    String firebaseKey;

    public WebsiteNames(){

    }

    public String getAvSettings() {
        return avSettings;
    }

    public String getFirebaseKey() {
        return firebaseKey;
    }

    public String getIconImagePath() {
        return iconImagePath;
    }

    public String getIncognitoMode() {
        return incognitoMode;
    }

    public String getLocationSettings() {
        return locationSettings;
    }

    public String getSubdomain() {
        return subdomain;
    }

    /**
     * Returns the field named website; the accessor pair is called WebsiteDisplay, so search by
     * field name when tracing uses.
     */
    public String getWebsiteDisplay() {
        return website;
    }

    public String getWebsiteName() {
        return websiteName;
    }

    /**
     * Reads the field named protocol; the accessor pair is called WebsiteProtocol.
     */
    public String getWebsiteProtocol() {
        return protocol;
    }

    public void setAvSettings(String avSettings) {
        this.avSettings = avSettings;
    }

    public void setFirebaseKey(String firebaseKey) {
        this.firebaseKey = firebaseKey;
    }

    public void setIconImagePath(String iconImagePath) {
        this.iconImagePath = iconImagePath;
    }

    public void setIncognitoMode(String incognitoMode) {
        this.incognitoMode = incognitoMode;
    }

    public void setLocationSettings(String locationSettings) {
        this.locationSettings = locationSettings;
    }

    public void setSubdomain(String subdomain) {
        this.subdomain = subdomain;
    }

    public void setWebsiteDisplay(String website) {
        this.website = website;
    }

    public void setWebsiteName(String websiteName) {
        this.websiteName = websiteName;
    }

    public void setWebsiteProtocol(String protocol) {
        this.protocol = protocol;
    }

    @Override
    public int describeContents() {
        // Zero tells the framework that the flattened form carries no file descriptors, which
        // holds because only strings are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.subdomain);
        dest.writeString(this.protocol);
        dest.writeString(this.websiteName);
        dest.writeString(this.website);
        dest.writeString(this.iconImagePath);
        dest.writeString(this.locationSettings);
        dest.writeString(this.avSettings);
        dest.writeString(this.incognitoMode);
        dest.writeString(this.firebaseKey);
    }

    /**
     * Field initializers run before this body, so defaults such as "-1" are replaced by whatever
     * was parceled, null included; a new field must be read here at the same position it is
     * written above.
     */
    protected WebsiteNames(Parcel in) {
        this.subdomain = in.readString();
        this.protocol = in.readString();
        this.websiteName = in.readString();
        this.website = in.readString();
        this.iconImagePath = in.readString();
        this.locationSettings = in.readString();
        this.avSettings = in.readString();
        this.incognitoMode = in.readString();
        this.firebaseKey = in.readString();
    }

    /**
     * Android looks up this static field by the name CREATOR when unparceling, so it must stay
     * public, static and final with this name.
     */
    public static final Parcelable.Creator<WebsiteNames> CREATOR = new Parcelable.Creator<WebsiteNames>() {
        @Override
        public WebsiteNames createFromParcel(Parcel source) {
            return new WebsiteNames(source);
        }

        @Override
        public WebsiteNames[] newArray(int size) {
            return new WebsiteNames[size];
        }
    };
}
