/*
 * Declares the main display surface: setup via completeConstruction and initialise, size and
 * visibility queries, screen updates, loading animation, popup menus, and notices for connection
 * attempts, new impressions, expired requests and errors.
 */
package net.belralia.client;

public interface IMainCanvas 
{
	void completeConstruction(UIEngine uiEngine, EventMapper eventMapper, ImpressionManager impressionManager);
	int getHeight();
	int getWidth();
	void imageInflationCompleted(Img[] imageDecoded);
	void initialise(Controller controller, IEngine engine);
	boolean isVisible();
	void onActiveSelectionChanged();
	void onBackStackRequestExpired();
	void onClosePopupMenu();
	void onConnectAttemptStarted(boolean reconnection);
	void onEngineInitialisationCompleted();
	void onErrorCondition(String message);
	void onImpressionRequestExpired();
	void onLoginStarted();
	void onNewImpression(Impression impression);
	void onShowPopupMenu(SegmentBase selectedSegment);
	void reset();
	void resume();
	void shutDown();
	void startLoadingAnimation();
	void stopLoadingAnimation();
	boolean supportsTouchEvents();
	void updateScreen();
}
