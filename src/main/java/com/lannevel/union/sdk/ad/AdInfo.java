/*
 * A plain mutable record with public fields, filled by whoever creates the ad. AdEventTracker
 * sends id, source and info with every report, and the download dialog shows appName and iconUrl.
 */
package com.lannevel.union.sdk.ad;

/**
 * What the union server says of one ad.
 */
public class AdInfo {
    public String id;
    public String title;
    public String cpm;
    public String source;
    public int proType;
    public String wfSort;
    /** How long the ad stays valid, in ms; 0 takes the default. */
    public long validTime;
    /** In ms. */
    public long videoDuration;
    public String appName;
    public String iconUrl;
    public String packageName;
    /** The tracking payload sent with every report. */
    public String info;
}
