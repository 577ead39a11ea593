/*
 * Builds the configuration from app resources and creates a single MainView, PlatformController
 * and Controller in onCreate, so they outlive any one activity. The controller starts only once
 * the main view reports its size, and is then paused and resumed as the main activity's lifecycle
 * dictates. The showingTextEntry flag, set on launch and cleared on dismissal, keeps the
 * text-entry screen from pausing the session. State changes are synchronized, and platformShutDown
 * ends both activities, stops the controller and kills the process.
 */
package net.belralia.platform.android;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import net.belralia.client.AppParameters;
import net.belralia.client.Controller;
import net.belralia.shared.ClientEnumerations;
import net.belralia.platform.android.binu321.R;

/**
 * Application-wide owner of the Controller and the single MainView, so both outlive activity
 * recreation. The state moves from NONE to ACTIVE, then between ACTIVE and PAUSED as the activity
 * is left and resumed.
 */
public class biNuApp extends Application {
	/**
	 * NONE means the controller has never been started, and only onMainViewSizeKnown moves out of
	 * it.
	 */
	private static final int NONE = 0;
	private static final int PAUSED = 1;
	private static final int ACTIVE = 2;
	
	private Controller controller;
	private MainView mainView;
	private biNuMainActivity mainActivity;
	private TextEntryActivity textEntryActivity;
	private int state;
	/**
	 * Set just before the text-entry activity starts and cleared when its result arrives, so the
	 * onPause the covered main activity receives does not pause the controller.
	 */
	private boolean showingTextEntry;
		
	/**
	 * Numeric settings are stored as string resources and parsed, so a non-numeric value throws
	 * NumberFormatException during onCreate.
	 */
	private AndroidConfigParameters loadConfigParameters() {
		AndroidConfigParameters res = new AndroidConfigParameters();
		Resources resources = getResources();
		res.serverAddress = resources.getString(R.string.serverAddress);
		res.serverPort = Integer.parseInt(resources.getString(R.string.serverPort));
		res.homePage = resources.getString(R.string.homePage);
		res.startPage = resources.getString(R.string.startPage);
		res.splashBackgroundColour = resources.getColor(R.color.splashBackgroundColour);
		res.splashTextColour = resources.getColor(R.color.splashTextColour);
		// The splash colours are also copied into static AppParameters fields, so shared client
		// code can read them without this config object.
		AppParameters.SPLASH_BACKGROUND = res.splashBackgroundColour;
		AppParameters.SPLASH_TEXT = res.splashTextColour;
		res.splashDescription1 = resources.getString(R.string.splashDescription1);
		res.splashDescription2 = resources.getString(R.string.splashDescription2);
		res.applicationId = Integer.parseInt(resources.getString(R.string.applicationId));
		res.supportWebsite = resources.getString(R.string.supportUrl);
		res.maxCacheSizeDictionaries = Integer.parseInt(resources.getString(R.string.maxCacheSizeDictionaries));
		res.maxCacheSizeImpressions = Integer.parseInt(resources.getString(R.string.maxCacheSizeImpressions));
		res.maxCacheSizeSegments = Integer.parseInt(resources.getString(R.string.maxCacheSizeSegments));
		res.maxCacheSizeImages = Integer.parseInt(resources.getString(R.string.maxCacheSizeImages));
		res.maxQueueSizePayloads = Integer.parseInt(resources.getString(R.string.maxQueueSizePayloads));
		res.maxQueueSizeSession = Integer.parseInt(resources.getString(R.string.maxQueueSizeSession));
		
		return res;
	}
		
	public Controller getController() {
		return controller;
	}
	
	public biNuMainActivity getMainActivity() {
		return mainActivity;
	}
	
	public MainView getMainView() {
		return mainView;
	}
	
	/**
	 * Maps the error message ids to message resources. Any other id leaves rid at -1, and getString
	 * then throws Resources.NotFoundException.
	 */
	public String getStringResource(int id) {
		int rid = -1;
		switch (id) {
			case ClientEnumerations.RESOURCE_ERROR_MESSAGE_600:
				rid = R.string.ErrMsg600;
				break;
			case ClientEnumerations.RESOURCE_ERROR_MESSAGE_601:
				rid = R.string.ErrMsg601;
				break;
			case ClientEnumerations.RESOURCE_ERROR_MESSAGE_602:
				rid = R.string.ErrMsg602;
				break;
			case ClientEnumerations.RESOURCE_ERROR_MESSAGE_603:
				rid = R.string.ErrMsg603;
				break;
			case ClientEnumerations.RESOURCE_ERROR_MESSAGE_TOUCH_4_HELP:
				rid = R.string.ErrMsgTouch;
				break;
			case ClientEnumerations.RESOURCE_ERROR_MESSAGE_KEY_4_HELP:
				rid = R.string.ErrMsgKey;
				break;
		}
		
		return getResources().getString(rid);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
				
		// Set before anything else so the first onMainViewSizeKnown starts the controller exactly
		// once.
		state = NONE;
		
		AndroidConfigParameters cfg = loadConfigParameters();
		
		// The view is built with the application as context and held here, so each new
		// biNuMainActivity reuses this same view.
		mainView = new MainView(this, cfg);
		PlatformController pfc = new PlatformController(this, mainView, cfg);
		// Nothing is started yet; startApplication waits until the view size is known.
		controller = new Controller(pfc, mainView);
	}
	
	/**
	 * Only the first call, while in NONE, starts the application; later calls, such as after a new
	 * activity lays the view out again, do nothing.
	 */
	public synchronized void onMainViewSizeKnown() {
		if (state == NONE) {
			controller.startApplication();
			state = ACTIVE;
		}
	}
	
	/**
	 * Clearing the flag lets later pauses of the main activity take effect again.
	 */
	public void onTextEntryDismissed() {
		textEntryActivity = null;
		showingTextEntry = false;
	}
	
	public void onTextEntryDisplayed(TextEntryActivity teac) {
		textEntryActivity = teac;
	}
	
	public void onTextEntryLaunch() {
		showingTextEntry = true;
	}
	
	/**
	 * The steps run in order: finish the text-entry activity, finish the main activity, stop the
	 * controller, then kill the process. Any Throwable is swallowed, so a failure in one step
	 * silently skips the rest.
	 */
	public void platformShutDown() {
		try {
			if (textEntryActivity != null) 
				textEntryActivity.finish();
			
			if (mainActivity != null) 
				mainActivity.finish();
			
			controller.stopApplication();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
			
		} catch (Throwable t) {
		}
	}
	
	public void registerMainActivity(biNuMainActivity main) {
		mainActivity = main;
	}
	
	/**
	 * Pauses the session (logged out, state kept) unless the text-entry screen is what covers the
	 * main activity.
	 */
	public synchronized void requestApplicationPause() {
		// Example: launching text entry sets the flag, so the main activity's pause leaves state
		// ACTIVE; on return, resume sees ACTIVE rather than PAUSED and does not start the
		// application a second time.
		if (state == ACTIVE && !showingTextEntry) {
			controller.pauseApplication();
			state = PAUSED;
		}
	}
	
	/**
	 * The first onResume after creation finds NONE and does nothing, leaving the start to
	 * onMainViewSizeKnown.
	 */
	public synchronized void requestApplicationResume() {
		if (state == PAUSED) {
			controller.startApplication();
			state = ACTIVE;
		}
	}
	
	public void startBrowser(Intent intent) {
		// The activity is started from the Application context, which has no task of its own, so
		// Android requires FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public void startPhoneCall(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
