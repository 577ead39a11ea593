/*
 * Adapts the shared client Controller to Android. setupEnvironment gathers the app version,
 * configuration parameters, screen size and device details into an EnvironmentDesciptor, and as a
 * side effect copies splash colours and cache limits into static AppParameters fields. Other
 * methods turn client requests into Android intents that go to the application or its main
 * activity (phone calls, browser pages, the text-entry screen), show toasts and the main view, and
 * translate key codes. Several of these methods swallow exceptions so that a failed request leaves
 * the client running, but setupEnvironment and openBrowser let failures reach the caller.
 */
package net.belralia.platform.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Locale;

import net.belralia.client.AppParameters;
import net.belralia.client.Controller;
import net.belralia.client.EnvironmentDesciptor;
import net.belralia.client.IPlatformController;
import net.belralia.client.TextEntryInfo;
import net.belralia.client.TextEntryItem;
import net.belralia.client.TextEntrySegment;
import net.belralia.shared.ClientEnumerations;

public class PlatformController implements IPlatformController
{
	/**
	 * Serves as the Context and carries out calls, browser launches, string lookups and shutdown.
	 */
	private biNuApp application;
	/**
	 * Source of server address, pages, splash colours, cache limits and the support website.
	 */
	private AndroidConfigParameters parameters;
	private MainView mainView;

	/**
	 * Only stored by setControllerDelegator; no method in this class reads it.
	 */
	private Controller controller;
	
	public PlatformController(biNuApp application, MainView mainView, AndroidConfigParameters parameters)
	{
		this.application = application;
		this.mainView = mainView;
		this.parameters = parameters;
	}

	/**
	 * Joins the version and device build fields with '|'. For version 1.2.3 the result starts
	 * "v1.2.3|Android|", continues with release, model, device, brand and build id, and ends with
	 * "generic".
	 */
	private String getPlatformIdentifier(String clientVersion)
	{
		StringBuffer buffer = new StringBuffer("v");
		buffer.append(clientVersion).append('|');
		buffer.append("Android").append('|');
		buffer.append(Build.VERSION.RELEASE).append('|');
		buffer.append(Build.MODEL).append('|');
		buffer.append(Build.DEVICE).append('|');
		buffer.append(Build.BRAND).append('|');
		buffer.append(Build.ID).append('|');
		buffer.append("generic");
		return buffer.toString();
	}

	/**
	 * Builds one audio list and one video list, joining entries with '|'. Each entry is a MIME
	 * type with the protocol list appended directly after it. If anything throws, both environment
	 * fields stay unset.
	 */
	private void setMediaSupport(EnvironmentDesciptor environment)
	{
		try
		{
			StringBuffer buffer = new StringBuffer();

			buffer.append("audio/mp3").append("rtsp,http").append('|');
			buffer.append("audio/mp4").append("rtsp,http").append('|');
			buffer.append("audio/x-wav").append("rtsp,http").append('|');
			buffer.append("audio/amr").append("rtsp,http").append('|');
			buffer.append("audio/midi").append("rtsp,http").append('|');
			buffer.append("audio/3gpp").append("rtsp,http").append('|');
			buffer.append("audio/mpeg4").append("rtsp,http");

			StringBuffer videoBuffer = new StringBuffer();
			videoBuffer.append("video/mp4").append("rtsp,http").append('|');
			videoBuffer.append("video/mpeg4").append("rtsp,http").append('|');
			videoBuffer.append("video/3gpp").append("rtsp,http");

			environment.supportedAudioTypes = buffer.toString();
			environment.supportedVideoTypes = videoBuffer.toString();
		}
		catch (Exception ee)
		{

		}
	}
	
	/**
	 * Reads versionName from the package manager for this package. It returns an empty string if
	 * the lookup throws.
	 */
	public String getClientVersion()
	{
		String versionName = "";
		try
		{
			PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
			versionName = packageInfo.versionName;
		}
		catch (Exception e)
		{

		}
		return versionName;
	}
	
	public Context getContext()
	{
		return application;
	}

	public String getStringResource(int resourceId)
	{
		return application.getStringResource(resourceId);
	}

	/**
	 * Ignores null or blank numbers. For " 555 1234 " the trimmed number gets "tel:" in front and
	 * becomes "tel:555 1234".
	 */
	public void makePhoneCall(String phoneNumber)
	{
		try
		{
			if ((phoneNumber != null) && (phoneNumber.trim().length() != 0))
			{
				StringBuffer buffer = new StringBuffer(phoneNumber.trim());
				buffer.insert(0, "tel:");
				// ACTION_CALL asks Android to place the call directly rather than open the dialer;
				// any failure in starting it is swallowed below.
				Intent intent = new Intent(Intent.ACTION_CALL,	Uri.parse(buffer.toString()));
				application.startPhoneCall(intent);
			}
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Sends the user to the support site with diagnostic query parameters. A base of S with code 3
	 * and device 42 gives "S?cd=3&did=42&cv=<version>&lc=<locale>". Nothing happens when no
	 * support website is configured. Errors as well as exceptions are swallowed so that shutdown
	 * reporting cannot throw.
	 */
	public void onShutDownDueToError(int errorCode, long deviceId)
	{
		try
		{
			String supportWeb = this.parameters.supportWebsite;
			if (supportWeb != null)
			{
				StringBuffer buffer = new StringBuffer(supportWeb);
				buffer.append("?cd=").append(errorCode);
				buffer.append("&did=").append(deviceId);
				buffer.append("&cv=").append(this.getClientVersion());
				buffer.append("&lc=").append(Locale.getDefault().toString());
				this.openBrowser(buffer.toString());
			}
		}
		catch (Exception e)
		{

		}
		catch (Error ee)
		{

		}
	}

	/**
	 * Has no catch of its own, so a failure to parse or start the intent propagates to the caller.
	 */
	public void openBrowser(String url)
	{
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		application.startBrowser(intent);
	}

	public void platformShutDown()
	{
		application.platformShutDown();
	}

	public void platformStarted(int initialImpressionId)
	{

	}

	public void setControllerDelegator(Controller delegator)
	{
		this.controller = delegator;
	}

	/**
	 * Builds the descriptor the client starts from. Version, configuration and display values are
	 * filled in, and static AppParameters splash colours and cache limits are overwritten, so
	 * every reader of those statics sees this configuration after the call. commsPriority and
	 * storagePriority are passed through unchanged.
	 */
	public EnvironmentDesciptor setupEnvironment(int commsPriority, int storagePriority)
	{
		WindowManager wm = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		AppParameters.SPLASH_BACKGROUND = parameters.splashBackgroundColour;
		AppParameters.SPLASH_TEXT = parameters.splashTextColour;

		EnvironmentDesciptor environment = new EnvironmentDesciptor();
		
		String version = this.getClientVersion();
		// Requires a version of the form major.minor.build. For "1.2.34", index1 is 1 and index2
		// is 3, giving 1, 2 and 34. With fewer than two dots or an empty version, a substring or
		// parseInt call throws and the exception leaves this method.
		int index1 = version.indexOf('.');
		int index2 = version.lastIndexOf('.');
		environment.versionMajor = Integer.parseInt(version.substring(0, index1));
		environment.versionMinor = Integer.parseInt(version.substring(index1+1, index2));
		environment.versionBuild = Integer.parseInt(version.substring(index2+1));
		
		environment.serverAddress = parameters.serverAddress;
		environment.serverPort = parameters.serverPort;
		environment.homePageUrl = parameters.homePage;
		environment.startPageUrl = parameters.startPage;
		environment.supportsJPEG = true;
		environment.hasLocalFileAccess = true;
		// Pixel size of the default display at the moment of the call.
		environment.screenWidth = display.getWidth();
		environment.screenHeight = display.getHeight();
		environment.platformIdentity = this.getPlatformIdentifier(version);
		environment.suppliedUserAgent = null;
		environment.downloadSource = null;
		environment.locale = Locale.getDefault().toString();
		environment.commsPriority = commsPriority;
		environment.storagePriority = storagePriority;
		// Implementation classes are passed to the client as fully qualified class names rather
		// than instances.
		environment.commsSocketImpl = "net.belralia.platform.android.CommsSocket";
		environment.storageImpl = "net.belralia.platform.android.storage.StorageSys";
		environment.deviceIdFromConfigFile = 0L;
		environment.applicationId = parameters.applicationId;
		environment.hasTouchScreen = mainView.supportsTouchEvents();
		environment.hasQWERTY = false;
		environment.supportsLocation = false;
		this.setMediaSupport(environment);

		environment.sendStatus = true;
		
        // Cache and queue limits come from configuration and are stored in static fields shared by
        // the whole client.
        AppParameters.DICTIONARY_MAX_CACHE_SIZE = this.parameters.maxCacheSizeDictionaries;
        AppParameters.PAGE_MAX_CACHE_SIZE = this.parameters.maxCacheSizeImpressions;
        AppParameters.SEGMENT_MAX_CACHE_SIZE = this.parameters.maxCacheSizeSegments;
        AppParameters.IMAGE_MAX_CACHE_SIZE = this.parameters.maxCacheSizeImages;
        AppParameters.MAX_L2_IMAGE_QUEUE_SIZE = this.parameters.maxQueueSizePayloads;
        AppParameters.MAX_L2_SESSION_QUEUE_SIZE = this.parameters.maxQueueSizeSession;
		
		return environment;
	}

	/**
	 * Changes visibility only when the view is not already shown.
	 */
	public void showMainCanvas()
	{
		if (!mainView.isShown())
			mainView.setVisibility(View.VISIBLE);
	}

	/**
	 * Opens TextEntryActivity through the main activity, passing the segment's settings as intent
	 * extras. It returns true only if building the intent and handing it to the activity both
	 * complete without an exception; any exception yields false.
	 */
	public boolean showTextEntry(int impressionId, TextEntrySegment segment)
	{
		boolean success = false;
		
		try
		{
			TextEntryInfo parms = TextEntryInfo.buildInstance(segment);
			
			biNuMainActivity activity = this.application.getMainActivity();
			Intent intent = new Intent(activity, TextEntryActivity.class);
			
			intent.putExtra(TextEntryActivity.IMPR_ID, impressionId);
			intent.putExtra(TextEntryActivity.TITLE, parms.title);
			intent.putExtra(TextEntryActivity.NAV_SOFTKEY, parms.navSoftKeylabel);
			intent.putExtra(TextEntryActivity.ACTION_SOFTKEY, parms.actionSoftKeylabel);
			intent.putExtra(TextEntryActivity.ERROR_MESSAGE, parms.displayErrorMsg);		
			intent.putExtra(TextEntryActivity.FULLSCREEN, parms.isFullScreen);		
			intent.putExtra(TextEntryActivity.ENTRY_COUNT, parms.numberOfEntries);		
		
			// Each item's extras get the item index as a suffix, e.g. "net.belralia.android.label0";
			// the receiving activity reads numberOfEntries to know how many suffixes exist.
			for(int i = 0; i < parms.numberOfEntries; i++)
			{
				TextEntryItem item = parms.textEntryItems[i];
				intent.putExtra(TextEntryActivity.ENTRY_LABEL+i, item.label);
				intent.putExtra(TextEntryActivity.ENTRY_MAXLENGTH+i, item.maxLength);
				intent.putExtra(TextEntryActivity.ENTRY_TEXT+i, item.defaultText);
				intent.putExtra(TextEntryActivity.ENTRY_ISMANDATORY+i, item.isMandatory);
				intent.putExtra(TextEntryActivity.ENTRY_ISSECURE+i, item.isSecure);
				intent.putExtra(TextEntryActivity.ENTRY_FIELD_TYPE+i, item.inputType);
				intent.putExtra(TextEntryActivity.ENTRY_SUPPRESS_T9+i, item.suppressT9);
			}
			
			// success is set only after the activity has accepted the intent.
			activity.showTextEntry(intent);
			success = true;
		}
		catch (Exception ee)
		{

		}
		
		return success;
	}

	public void showValidationError(String title, String message)
	{
		// Only the message is shown, as a short toast; title is not used.
		Toast.makeText(this.application.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	public void submitTextEntry(int impressionId, boolean submitted, byte[] fieldTypes, String[] values)
	{

	}

	public boolean supportsInactivation()
	{
		return true;
	}

	// Maps an Android key code to the client's application key code; 99 means no mapping
	public int toApplicationKey(int keyCode)
	{
		// Codes not matched below keep this invalid-key value.
		int result = ClientEnumerations.KEY_INVALID;
		
		// Digit keys map to their numeric value. KEYCODE_5 minus KEYCODE_0 gives 5.
		if ((keyCode >= KeyEvent.KEYCODE_0) && (keyCode <= KeyEvent.KEYCODE_9))
			result = keyCode - KeyEvent.KEYCODE_0;
		else
		{
			switch (keyCode)
			{
				// The menu key acts as the left soft key and back acts as the right soft key.
				case KeyEvent.KEYCODE_MENU:
					result = ClientEnumerations.KEY_LEFT_SOFT_KEY;
					break;

				case KeyEvent.KEYCODE_BACK:
					result = ClientEnumerations.KEY_RIGHT_SOFT_KEY;
					break;

				case KeyEvent.KEYCODE_POUND:
					result = ClientEnumerations.KEY_POUND;
					break;
					
				case KeyEvent.KEYCODE_STAR:
					result = ClientEnumerations.KEY_STAR;
					break;

				case KeyEvent.KEYCODE_DPAD_LEFT:
					result = ClientEnumerations.KEY_LEFT;
					break;
					
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					result = ClientEnumerations.KEY_RIGHT;
					break;
					
				case KeyEvent.KEYCODE_DPAD_UP:
					result = ClientEnumerations.KEY_UP;
					break;
					
				case KeyEvent.KEYCODE_DPAD_DOWN:
					result = ClientEnumerations.KEY_DOWN;
					break;
					
				case KeyEvent.KEYCODE_DPAD_CENTER:
					result = ClientEnumerations.KEY_SELECT;
					break;
			}
		}
		
		return result;
	}
}
