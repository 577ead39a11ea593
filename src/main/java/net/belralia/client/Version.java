package net.belralia.client;

/**
 * Variables and constants used to identify the version of the app.
 *
 */
public class Version {
	/** The major revision of the app. */
	public static final int CORE_PLATFORM_VERSION_MAJOR = 1;
	/** The minor revision of the app. */
	public static final int CORE_PLATFORM_VERSION_MINOR = 1;
	/** The build of the app. */
	public static final int CORE_PLATFORM_VERSION_BUILD = 8;
	/** The PUP protocol version being used. */
	public static final int CORE_PLATFORM_PROTOCOL_VERSION = 14;

}
