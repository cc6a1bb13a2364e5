// Stand-in for the AWS Android SDK's Regions: only the region the app names.
package com.amazonaws.regions;

public enum Regions {
    US_EAST_2("us-east-2");

    private final String name;

    Regions(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
