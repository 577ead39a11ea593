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
	 * Shows an error resource before shutting down after the given duration.
	 */
	void onShutDownDueToError(int recourseId, long durationMilliSecs);
	void openBrowser(String url);
	void platformShutDown();
	void platformStarted(int startupState);	
	void setControllerDelegator(Controller controller);
	EnvironmentDesciptor setupEnvironment(int displayWidth, int displayHeight);
	void showMainCanvas();
	boolean showTextEntry(final int proxyId, TextEntrySegment textEntryProxy);
	void showValidationError(String title, String message);
	void submitTextEntry(final int proxyId, final boolean cancelled, final byte[] controlState, final String[] textValues);
	boolean supportsInactivation();
	/**
	 * Maps a native key code to the application's key code.
	 */
	int toApplicationKey(int nativeKey);
}
