/*
 * Hosts the shared MainView in a title-less, portrait layout, forwards key presses to it, and
 * forwards pause and resume to biNuApp. It launches the text-entry sub-activity for an impression
 * id. When that returns, it reads the counted field types and values from the result intent and
 * passes them to the Controller. Entries are marked as submitted only on RESULT_OK with data.
 */
package net.belralia.platform.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import net.belralia.client.Controller;

/**
 * Main activity of the biNu application.
 *
 */
public class biNuMainActivity extends Activity {
	private static final int TEXT_ENTRY_SUB_ACTIVITY = 1;
	
	/**
	 * Kept from launch so that a result with no intent, or one missing IMPR_ID, is still tied to
	 * the impression.
	 */
	private int textEntryImpressionId;
	private biNuApp application;

	/**
	 * Reads ENTRY_COUNT, then for each index i the keys ENTRY_FIELD_TYPE+i and ENTRY_VALUE+i; for
	 * example, a count of 2 reads two types and two values. A missing type becomes 0 and a missing
	 * value becomes null.
	 */
	private void extractAndSubmit(Controller controller, boolean textEntrySubmitted, Intent intent) {
		int imprId = intent.getIntExtra(TextEntryActivity.IMPR_ID, textEntryImpressionId);
		int nrEntries = intent.getIntExtra(TextEntryActivity.ENTRY_COUNT, -1);
		byte [] types = new byte[nrEntries];
		for (int i = 0; i < nrEntries; i++) {
			types[i] = intent.getByteExtra(TextEntryActivity.ENTRY_FIELD_TYPE + i, (byte)(0));
		}

		String [] entries = new String[nrEntries];
		for (int i = 0; i < nrEntries; i++) {
			entries[i] = intent.getStringExtra(TextEntryActivity.ENTRY_VALUE + i);
		}

		controller.submitTextEntry(imprId, textEntrySubmitted, types, entries);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == TEXT_ENTRY_SUB_ACTIVITY) {	
			// Dismissal is recorded first, whatever the result code, so the pause guard is lifted
			// before anything is submitted.
			application.onTextEntryDismissed();
			Controller controller = application.getController();
			if (resultCode == Activity.RESULT_OK) {
				if (intent == null) {
					// RESULT_OK with no intent is reported as not submitted with null arrays, the
					// same as a cancel.
					controller.submitTextEntry(textEntryImpressionId, false, null, null);
				}
				else {
					extractAndSubmit(controller, true, intent);
				}
			}
			else if (resultCode == Activity.RESULT_CANCELED) {
				if (intent == null) {
					controller.submitTextEntry(textEntryImpressionId, false, null, null);
				}
				else {
					extractAndSubmit(controller, false, intent);
				}
			}
		}
	}
	
	/**
	 * Unlike onActivityResult, any cancel submits the stored id with no data, a missing IMPR_ID
	 * defaults to -1, and an OK result is echoed with setResult.
	 */
	public void onActivityResultOLD(int requestCode, int resultCode, Intent intent) {
		application.onTextEntryDismissed();

		if (resultCode == Activity.RESULT_CANCELED) {
			application.getController().submitTextEntry(textEntryImpressionId, false, null, null);
		}
		else if (intent != null && requestCode == TEXT_ENTRY_SUB_ACTIVITY) {
			int imprId = intent.getIntExtra(TextEntryActivity.IMPR_ID, -1);
			if (resultCode == Activity.RESULT_OK) {
				int nrEntries = intent.getIntExtra(TextEntryActivity.ENTRY_COUNT, -1);
				byte [] types = new byte[nrEntries];
				for (int i = 0; i < nrEntries; i++) {
					types[i] = intent.getByteExtra(TextEntryActivity.ENTRY_FIELD_TYPE + i, (byte)(0));
				}

				String [] entries = new String[nrEntries];
				for (int i = 0; i < nrEntries; i++) {
					entries[i] = intent.getStringExtra(TextEntryActivity.ENTRY_VALUE + i);
				}

				this.setResult(Activity.RESULT_OK, intent);
				application.getController().submitTextEntry(imprId, true, types, entries);
			}
			else {
				application.getController().submitTextEntry(imprId, false, null, null);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/**
		 * Set up a few hardware related parameters:
		 * -- no title bar
		 * -- portrait mode.
		 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Registering lets biNuApp finish this activity during platformShutDown.
		application = (biNuApp)getApplication();
		application.registerMainActivity(this);
		
		LinearLayout lay = new LinearLayout(this);
		lay.setOrientation(LinearLayout.VERTICAL);
		LayoutParams lay_params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		MainView mainView = application.getMainView();
		// The shared view may still be attached to a previous activity's layout, and a view that
		// has a parent cannot be added again, so it is detached first.
		LinearLayout parent = (LinearLayout)mainView.getParent();
		if (parent != null) {
			parent.removeView(mainView);
		}
		lay.addView(mainView, lay_params);
		setContentView(lay);
	}
	
	@Override
	public void onDestroy() {		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		MainView mainView = application.getMainView();
		// super.onKeyDown is not called, so the activity's default key handling does not run here.
		return mainView.handleKeyDown(keyCode, keyEvent);
	}
	
	public void onMainViewSizeKnown() {
		// biNuApp starts the controller only on the first such call.
		application.onMainViewSizeKnown();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The pause is skipped while the text-entry screen is showing.
		application.requestApplicationPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		application.requestApplicationResume();
	}
	
	public void showTextEntry(Intent intent) {
		// The impression id is saved before launch, defaulting to 0 when the intent lacks it.
		textEntryImpressionId = intent.getIntExtra(TextEntryActivity.IMPR_ID, 0);
		// The flag must be set before startActivityForResult, so this activity's coming onPause
		// does not pause the controller.
		application.onTextEntryLaunch();
		startActivityForResult(intent, TEXT_ENTRY_SUB_ACTIVITY);
	}
}
