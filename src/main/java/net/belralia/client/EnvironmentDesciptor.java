/*
 * Holds the client configuration as mostly public, changeable fields. Engine reads them to build
 * storage, comms and audio and to fill the login message. Engine also rewrites serverPort,
 * fallbackServerPort, screenWidth and screenHeight at run time. The time zone values are taken
 * from the default zone when the object is created, and the core version is fixed and exposed
 * through getters and a dotted string.
 */
package net.belralia.client;

import java.util.TimeZone;

public class EnvironmentDesciptor
{
	public String storageImpl;
	public String commsSocketImpl;
	public String audioEngineImpl;
	public int commsPriority;
	public int storagePriority;
	public boolean sendStatus;
	
	public String supportedAudioTypes;
	public String supportedVideoTypes;	

	public String platformIdentity;

	public String locale;
	/**
	 * Field initialisers run in the order written, so timeZone is set before the two lines below
	 * read it; the offset is in milliseconds and ignores daylight saving.
	 */
	private TimeZone timeZone = TimeZone.getDefault();
	public String timeZoneId = timeZone.getID();
	public int timeZoneOffset = timeZone.getRawOffset();
	public String downloadSource;
	public String suppliedUserAgent;

	/**
	 * Core version used in the login and the version string; the public version fields below are
	 * separate from it.
	 */
	private int coreVersionMajor = 1;
	private int coreVersionMinor = 1;
	private int coreVersionBuild = 8;
	public int versionBuild;
	public int versionMajor;
	public int versionMinor;
	
	public int applicationId;
	public int screenWidth;
	public int screenHeight;
	public long deviceIdFromConfigFile;
	
	public boolean supportsJPEG;
	public boolean supportsLocation;
	public String locationRetrieverImpl;
	public boolean hasTouchScreen;
	public boolean hasQWERTY;
	public boolean hasLocalFileAccess;
	
	public String serverAddress;
	public int serverPort;
	
	public int fallbackServerPort;
	public boolean hasJAD;

	public String homePageUrl;
	public String startPageUrl;
	public String homePageUrlFallback;
	public String startPageUrlFallback;
	
	
	
	public int getCoreBuildVersion()
	{
		return coreVersionBuild;
	}
	
	public int getCoreMajorVersion()
	{
		return coreVersionMajor;
	}
	
	public int getCoreMinorVersion()
	{
		return coreVersionMinor;
	}

	public String getVersionString()
	{
		// The leading empty string makes every plus a string join, which gives "1.1.8".
		return "" + this.coreVersionMajor + "." + this.coreVersionMinor + "." + this.coreVersionBuild;
	}
}
