// Stand-in for the AWS Android SDK's Region: only the members the app calls.
package com.amazonaws.regions;

public class Region {
    private final Regions region;

    private Region(Regions region) {
        this.region = region;
    }

    public static Region getRegion(Regions region) {
        return new Region(region);
    }
}
