/*
 * Plain mutable holder for startup settings: pages, splash colours and text, server address and
 * port, an application id, and queue and cache size limits. It has no behaviour or defaults of its
 * own.
 */
package net.belralia.platform.android;

/**
 * This object represents all the static configuration parameters
 */
public class AndroidConfigParameters 
{
    public String homePage;
    public String startPage;
    public String supportWebsite;

    public int splashBackgroundColour;
    public int splashTextColour;
    public String splashDescription1;
    public String splashDescription2;

    public String serverAddress;
    public int    serverPort;
    public int    applicationId;
    public int    maxQueueSizePayloads;
    public int    maxQueueSizeSession;
    public int    maxCacheSizeSegments;
    public int    maxCacheSizeImages;
    public int    maxCacheSizeImpressions;
    public int    maxCacheSizeDictionaries;
}
