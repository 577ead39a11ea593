package net.belralia.client;

/**
 * Platform services. supportsInactivation decides whether user inactivity can shut the app down.
 */
public interface IPlatformController 
{
	String getClientVersion();
	String getStringResource(int resourceId);
	void makePhoneCall(String number);
	/**
	 * Opens the support page with the error code and the device id as the app shuts down.
	 */
	void onShutDownDueToError(int errorCode, long deviceId);
	void openBrowser(String url);
	void platformShutDown();
	void platformStarted(int initialImpressionId);	
	void setControllerDelegator(Controller controller);
	EnvironmentDesciptor setupEnvironment(int commsPriority, int storagePriority);
	void showMainCanvas();
	boolean showTextEntry(final int proxyId, TextEntrySegment textEntryProxy);
	void showValidationError(String title, String message);
	void submitTextEntry(final int proxyId, final boolean submitted, final byte[] fieldTypes, final String[] values);
	boolean supportsInactivation();
	/**
	 * Maps a native key code to the application's key code.
	 */
	int toApplicationKey(int nativeKey);
}
