/*
 * Shows a form of labelled text fields described by numbered Intent extras and returns what was
 * typed to the activity that started it. onCreate reads the entry count and the per-entry extras
 * into TextEntryItem objects, then builds a RelativeLayout with a title, one label and EditText
 * per entry, and softkey buttons along the bottom. The action softkey validates and converts the
 * entries and finishes with RESULT_OK, while the navigation softkey finishes with RESULT_CANCELED
 * and the raw text. For phone and email fields a Contacts button runs a contact picker, and the
 * picked value, or a later choice from a list, is written into the focused field.
 */
package net.belralia.platform.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.belralia.client.DateTimeUtilities;
import net.belralia.client.Statistics;
import net.belralia.client.TextEntryItem;
import net.belralia.shared.ClientEnumerations;

/**
 * Implements OnClickListener so that one onClick handles both softkeys, the Contacts button and
 * the text fields.
 */
public class TextEntryActivity extends Activity implements OnClickListener {
	
	/**
	 * Optional message that onDisplay shows as a toast each time the activity starts.
	 */
	public static final String ERROR_MESSAGE = "net.belralia.android.displayErrorMsg";
	
	/**
	 * The per-entry keys below get the entry index appended, so entry 0's label is read from
	 * ENTRY_LABEL + 0 and entry 1's from ENTRY_LABEL + 1.
	 */
	public static final String ENTRY_COUNT = "net.belralia.android.numberOfEntries";
	public static final String ENTRY_FIELD_TYPE = "net.belralia.android.fieldType";
	public static final String ENTRY_MAXLENGTH = "net.belralia.android.maxLength";
	public static final String ENTRY_TEXT = "net.belralia.android.defaultText";
	/**
	 * Only written into the result Intent, one key per index, never read from the starting Intent.
	 */
	public static final String ENTRY_VALUE = "net.belralia.android.textentry.value";
	public static final String ENTRY_LABEL = "net.belralia.android.label";
	public static final String ENTRY_ISMANDATORY = "net.belralia.android.isMandatory";
	public static final String ENTRY_ISSECURE = "net.belralia.android.isSecure";
	public static final String ENTRY_SUPPRESS_T9 = "net.belralia.android.suppressT9";

	public static final String TITLE = "net.belralia.android.title";
	public static final String ACTION_SOFTKEY = "net.belralia.android.actionSoftKeylabel";
	public static final String NAV_SOFTKEY = "net.belralia.android.navSoftKeylabel";
	public static final String FULLSCREEN = "net.belralia.android.isFullScreen";
	public static final String IMPR_ID = "net.belralia.android.imprId";
	
	/**
	 * Request codes for the contact picker; onActivityResult sends any code other than the two
	 * list codes down the picker path.
	 */
	private static final int PICK_PHONE_NUMBER = 1001;
	private static final int PICK_EMAIL_ADDRESS = 1002;

	/**
	 * View ids for the fixed controls; onClick switches on these, and the layout rules refer to
	 * them with LEFT_OF and ABOVE.
	 */
	private static final int TITLE_ID = 1;
	private static final int ACTION_SK_ID = 3;
	private static final int NAV_SK_ID = 2;
	private static final int CONTACTS_SK_ID = 4;
	/**
	 * Label i gets id 100 + i and field i gets 200 + i, so the ids stay distinct from each other
	 * and from the softkey ids 1 to 4 while there are at most 100 entries.
	 */
	private static final int ITEM_LABEL_ID_BASE = 100;
	private static final int ITEM_FIELD_ID_BASE = 200;
	
	/**
	 * Parallel arrays sized by the entry count: index i of textEntries describes the EditText at
	 * index i of textItems.
	 */
	private TextEntryItem[] textEntries;
	private EditText[] textItems;
	/**
	 * Stays null when no entry is a phone or email field; the focus listener checks for this.
	 */
	private Button contactsButton;
	
	private int impressionId;
	private String displayErrorMsg;
	private biNuApp application;

	/**
	 * Builds the text entry form from the extras of the starting Intent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// requestWindowFeature has to be called before setContentView, which only happens at the
		// end of this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		application = (biNuApp)getApplication();
		application.onTextEntryDisplayed(this);
		Context ctx = getApplicationContext();
		Intent intent = this.getIntent();
		
		// Missing extras fall back to an impression id of 0, an entry count of 1 and a layout that
		// is not full screen.
		impressionId = intent.getIntExtra(IMPR_ID, 0);
		String title = intent.getStringExtra(TITLE);
		String navSoftKeyLabel = intent.getStringExtra(NAV_SOFTKEY);
		String actionSoftKeyLabel = intent.getStringExtra(ACTION_SOFTKEY);
		displayErrorMsg = intent.getStringExtra(ERROR_MESSAGE);

		boolean isFullScreen = intent.getBooleanExtra(FULLSCREEN, false);
		int count = intent.getIntExtra(ENTRY_COUNT, 1);
		// Full screen shows a single multi-line field, so a larger count is cut down to the first
		// entry; for example count 3 with FULLSCREEN true builds only entry 0.
		if (isFullScreen) {
			count = 1;
		}
		
		textItems = new EditText[count];
		textEntries = new TextEntryItem[count];
		
		int labelId;
		
		RelativeLayout relativeLayout = new RelativeLayout(this);
				
		TextView titleView = new TextView(ctx);
		titleView.setId(TITLE_ID);
		titleView.setText(title);
		titleView.setGravity(Gravity.CENTER_HORIZONTAL);
		RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		relativeLayout.addView(titleView, titleLayoutParams);
		
		//Create the softkeys
		Button actionSoftKeyButton = createButton(ACTION_SK_ID, actionSoftKeyLabel, ctx);
		Button navSoftKeyButton = createButton(NAV_SK_ID, navSoftKeyLabel, ctx);
		
		// Softkeys sit along the bottom: the action button at the right, the navigation button to
		// its left, and the Contacts button, if any, to the left of that.
		RelativeLayout.LayoutParams actionSoftKeyButtonLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		actionSoftKeyButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		actionSoftKeyButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relativeLayout.addView(actionSoftKeyButton, actionSoftKeyButtonLayoutParams);
		
		RelativeLayout.LayoutParams navSoftKeyButtonLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		navSoftKeyButtonLayoutParams.addRule(RelativeLayout.LEFT_OF, ACTION_SK_ID);
		navSoftKeyButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relativeLayout.addView(navSoftKeyButton, navSoftKeyButtonLayoutParams);

		//See whether any of the edit controls are defined as contactable (phone or email field types)
		boolean contactField = false;
		// Scans the field type extras, which default to 0, and stops at the first phone or email
		// entry, because one such field is enough to need the Contacts button.
		for (int i=0;i< count; i++) {
			int fieldType = intent.getIntExtra(ENTRY_FIELD_TYPE + i, 0); 
			if (fieldType == ClientEnumerations.TEXT_ENTRY_PHONE_NUMBER
					|| fieldType == ClientEnumerations.TEXT_ENTRY_EMAIL_ADDRESS) {
				contactField = true;
				break;
			}
		}
		
		//Add contacts button if any of the edit controls are defined as contactable
		if (contactField) {
			contactsButton = createButton(CONTACTS_SK_ID, "Contacts", ctx);
					
			RelativeLayout.LayoutParams softKeyButtonLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			softKeyButtonLayoutParams.addRule(RelativeLayout.LEFT_OF, NAV_SK_ID);
			softKeyButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			relativeLayout.addView(contactsButton, softKeyButtonLayoutParams);
		}
		
		int prevId = TITLE_ID; //relative layout component that the current row must be positioned relative to 
		
		for (int i=0;i<count;i++) {
			TextEntryItem textEntry = new TextEntryItem();
			textEntry.label = intent.getStringExtra(ENTRY_LABEL + i);
			// maxLength defaults to 20 characters when the extra is absent, and createEditText
			// turns it into a length filter.
			textEntry.maxLength = intent.getIntExtra(ENTRY_MAXLENGTH + i, 20);
			textEntry.defaultText = intent.getStringExtra(ENTRY_TEXT + i);
			textEntry.isMandatory = intent.getBooleanExtra(ENTRY_ISMANDATORY + i, false);
			textEntry.isSecure = intent.getBooleanExtra(ENTRY_ISSECURE + i, false);
			textEntry.inputType = intent.getIntExtra(ENTRY_FIELD_TYPE + i, 0);
			textEntry.isFullScreen = isFullScreen;
			
			// Date and time fields show the format in the label and convert the default text to
			// the user format of their type; validateEntries converts it back.
			if (DateTimeUtilities.isDateTimeField(textEntry.inputType)) {
				textEntry.label = DateTimeUtilities.appendDateTimeFormatToLabel(textEntry.label, textEntry.inputType);
				if (textEntry.inputType == ClientEnumerations.TEXT_ENTRY_DATE) {
					textEntry.defaultText = DateTimeUtilities.toUserDateString(textEntry.defaultText);
				} else if (textEntry.inputType == ClientEnumerations.TEXT_ENTRY_TIME) {
					textEntry.defaultText = DateTimeUtilities.toUserTimeString(textEntry.defaultText);
				} else {
					textEntry.defaultText = DateTimeUtilities.toUserDateTimeString(textEntry.defaultText);
				}
			}
			
			textEntry.suppressT9 = intent.getBooleanExtra(ENTRY_SUPPRESS_T9 + i, false);
			
			// Stored before the view is built so that validateEntries and grabFieldData can later
			// read the same index.
			textEntries[i] = textEntry;
			
			TextView labelItem = new TextView(ctx);
			labelId = ITEM_LABEL_ID_BASE + i;
			labelItem.setId(labelId);
			labelItem.setText(textEntry.label);
					
			EditText textItem = createEditText(ITEM_FIELD_ID_BASE + i, ctx, textEntry);
			// The fields share the activity's click listener, but their ids match no case in
			// onClick, so tapping a field only resets the activity time.
			textItem.setOnClickListener(this);
			
			textItems[i] = textItem;
			
			// In full screen the field stretches from below its label down to the action softkey;
			// prevId is left unchanged because there is only one entry.
			if (isFullScreen) {
				RelativeLayout.LayoutParams labelItemParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				labelItemParams.addRule(RelativeLayout.BELOW, prevId);
				labelItemParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				relativeLayout.addView(labelItem, labelItemParams);

				RelativeLayout.LayoutParams textItemParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				textItemParams.addRule(RelativeLayout.BELOW, labelItem.getId());
				textItemParams.addRule(RelativeLayout.ABOVE, ACTION_SK_ID);
				textItemParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				relativeLayout.addView(textItem, textItemParams);
			} else {
				RelativeLayout.LayoutParams labelItemParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				labelItemParams.addRule(RelativeLayout.BELOW, prevId);
				labelItemParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				relativeLayout.addView(labelItem, labelItemParams);
			
				RelativeLayout.LayoutParams textItemParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				textItemParams.addRule(RelativeLayout.BELOW, labelItem.getId());
				textItemParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				relativeLayout.addView(textItem, textItemParams);
				
				// The next row's label is placed below this field, which chains the rows downward
				// from the title.
				prevId = textItem.getId();
			}
		}
		
		setContentView(relativeLayout);
	}
		
	/**
	 * Builds one field from its TextEntryItem: default text, single or multiple lines, a length
	 * limit, an input type chosen from the entry type, masking for secure entries, and the focus
	 * listener that drives the Contacts button.
	 */
	private EditText createEditText(int id, Context ctx, TextEntryItem textEntry) {
		EditText textItem = new EditText(ctx);
				
		textItem.setId(id);
		textItem.setText(textEntry.defaultText);
		textItem.setGravity(Gravity.TOP | Gravity.LEFT);
		if (textEntry.isFullScreen) {
			textItem.setSingleLine(false);
			textItem.setHorizontallyScrolling(false);
		} else {
			textItem.setSingleLine(true);
		}
		
		// LengthFilter rejects input beyond maxLength characters; with the default of 20, a
		// twenty-first typed character is dropped.
		InputFilter[] filterArray = new InputFilter[1];
		LengthFilter lengthFilter = new LengthFilter(textEntry.maxLength);
		filterArray[0] = lengthFilter;
		textItem.setFilters(filterArray);
		
		// Maps the entry type to a keyboard input type; any other type, including 0, keeps the
		// input type the EditText already has.
		switch (textEntry.inputType) {
			case ClientEnumerations.TEXT_ENTRY_NUMERIC:
				// the keyboard hint goes first, so the number class and sign set after it stay
				textItem.setRawInputType(Configuration.KEYBOARD_12KEY);
				textItem.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				break;
			case ClientEnumerations.TEXT_ENTRY_DECIMAL:
				textItem.setRawInputType(Configuration.KEYBOARD_12KEY);
				textItem.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
						| InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;	
			case ClientEnumerations.TEXT_ENTRY_PHONE_NUMBER:
				textItem.setInputType(InputType.TYPE_CLASS_PHONE);
				break;
			case ClientEnumerations.TEXT_ENTRY_EMAIL_ADDRESS:
				textItem.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				break;
			case ClientEnumerations.TEXT_ENTRY_URL:
				textItem.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
				break;
			case ClientEnumerations.TEXT_ENTRY_DATE:
				textItem.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
				break;
			case ClientEnumerations.TEXT_ENTRY_TIME:
				textItem.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
				break;
			case ClientEnumerations.TEXT_ENTRY_DATE_TIME:
				textItem.setInputType(InputType.TYPE_CLASS_DATETIME);
				break;
			default:
				break;
		}
		
		if (textEntry.suppressT9) {
			//TODO Either simulate the suppress function by disabling the valid buttons, or live with it.
		}
		
		// Runs after the switch because setInputType there replaces the whole value; OR-ing the
		// flag in keeps the class and variation chosen above.
		if (textEntry.isFullScreen) {
			textItem.setInputType(textItem.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		}
		
		// Only changes what is displayed; getText still returns the real text for validation and
		// for the result.
		if (textEntry.isSecure) {
			textItem.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		
		// The Contacts button is enabled only while a phone or email field has focus. The phone
		// check is an exact match; the email check compares the class and variation, since a
		// time field's variation has the same bit.
		textItem.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (v instanceof EditText && contactsButton != null) {
					EditText et = (EditText)v;
					if (et.getInputType() == InputType.TYPE_CLASS_PHONE || (et.getInputType() & (EditorInfo.TYPE_MASK_CLASS | EditorInfo.TYPE_MASK_VARIATION))
							== (EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)) {
						if (hasFocus) {
							contactsButton.setEnabled(true);
						} else {
							contactsButton.setEnabled(false);
						}
					} else {
						// Any other field, such as a URL or plain text field, turns the button off
						// whether it gains or loses focus.
						contactsButton.setEnabled(false);
					}
				}
			}
		});
		
		return textItem;
	}
		
	@Override
	public void onStart() {
		super.onStart();
		// onDisplay runs on every start, so an error message passed in the Intent is shown again
		// each time the activity comes back to the foreground.
		this.onDisplay();
	}
	
	/**
	 * Every softkey is given this activity as its click listener, and its id is what onClick uses
	 * to tell the softkeys apart.
	 */
	private Button createButton(int id, String label, Context ctx) {
		Button button = new Button(ctx);
		button.setId(id);
		button.setText(label);
		button.setOnClickListener(this);
		return button;
	}
	
	public void onDisplay() {
		if (displayErrorMsg != null) {
			showErrorMessage((String)this.getTitle(), displayErrorMsg);
		}
	}
	
	public void onDismiss() {
	}
	
	@Override
	public void onClick(View v) {
		// Every tap on a button or a field resets the activity timer before anything else happens.
		Statistics.resetActivityTime();
		Intent intent;
		switch (v.getId()) {
			case NAV_SK_ID:
				// A cancel still returns the raw, untrimmed text of every field, along with the
				// impression id, the count and the field types.
				intent = this.grabFieldData(null);
				setResult(RESULT_CANCELED, intent);
				finish();
				break;
			case ACTION_SK_ID:
				// values is filled with the trimmed and converted text, which is what is sent.
				String[] values = new String[textEntries.length];
				// When a check fails, validateEntries has already shown the error as a toast, and
				// the activity stays open so the entry can be corrected.
				if (validateEntries(values)) {
					intent = this.grabFieldData(values);
					setResult(RESULT_OK, intent);
					finish();
				}
				break;
			case CONTACTS_SK_ID:
				showContacts();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
		
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Checks and converts the fields in index order into values, stopping at the first failure. A
	 * mandatory field that holds only spaces counts as empty, so "  " fails with "<label> is
	 * required". Returns true only when every entry passed.
	 */
	private boolean validateEntries(String[] values) {
		try {
			for (int i=0; i < textEntries.length; i++) {
				TextEntryItem textEntry = textEntries[i];
				String value =  textItems[i].getText().toString();
				
				if (textEntry.isMandatory && (value == null || value.trim().length() == 0)) {
					throw new Exception(textEntry.label + " is required");
				}
				
				if (value != null) {
					value = value.trim();
					// An empty optional date or time is sent empty rather than parsed.
					if (value.length() != 0 && DateTimeUtilities.isDateTimeField(textEntry.inputType)) {
						value = convertFromLocalToStandardFormat(textEntry.inputType, value);
					}
				}
				values[i] = value;
			}
		} catch (Exception e) {
			this.showErrorMessage((String)this.getTitle(), e.getMessage());
			return false;
		}
		
		return true;
	}

	/**
	 * Parses the user's text with the format for the field type and rewrites it as the matching
	 * DateTimeUtilities standard string. A parse failure becomes an exception whose message shows
	 * an example of the expected input. Other types return null, but validateEntries only calls
	 * this for date and time fields.
	 */
	private String convertFromLocalToStandardFormat(int fieldType, String value) throws Exception {
		try {
			SimpleDateFormat  formatter = null;
			Date date;
			switch (fieldType) {
			case ClientEnumerations.TEXT_ENTRY_DATE_TIME:
				formatter = new SimpleDateFormat(DateTimeUtilities.DATE_TIME_FORMAT);
				// a day of 0, or past the month's end, is no date
				formatter.setLenient(false);
				try {
					date = formatter.parse(value);			
				} catch (Exception e) {
					throw new Exception("Invalid (" + DateTimeUtilities.getExampleDateTime() + ")");
				}
				return DateTimeUtilities.toDateTimeString(date);
			case ClientEnumerations.TEXT_ENTRY_DATE:
				formatter = new SimpleDateFormat(DateTimeUtilities.DATE_FORMAT);
				// a day of 0, or past the month's end, is no date
				formatter.setLenient(false);
				try {
					date = formatter.parse(value);			
				} catch (Exception e) {
					throw new Exception("Invalid (" + DateTimeUtilities.getExampleDate() + ")");
				}
				return DateTimeUtilities.toDateString(date);
			case ClientEnumerations.TEXT_ENTRY_TIME:
				formatter = new SimpleDateFormat(DateTimeUtilities.TIME_FORMAT);
				try {
					date = formatter.parse(value);			
				} catch (Exception e) {
					throw new Exception("Invalid (" + DateTimeUtilities.getExampleTime() + ")");
				}
				
				return DateTimeUtilities.toTimeString(date);
			default:
				return null;
			}
		} catch (Exception e) {
			throw e;
		}
	}

	
	/**
	 * The values to send, or null for the raw field text.
	 */
	private Intent grabFieldData(String[] values) {
		// Builds the result: the impression id and entry count, then for each index i the field
		// type under ENTRY_FIELD_TYPE + i and the value under ENTRY_VALUE + i.
		Intent retIntent = new Intent();
		retIntent.putExtra(IMPR_ID, impressionId);
		retIntent.putExtra(ENTRY_COUNT, textEntries.length);
		for (int i = 0; i < textEntries.length; i++) {
			// The type is cast to byte, so the receiver has to read it as a byte extra rather than
			// an int.
			retIntent.putExtra(ENTRY_FIELD_TYPE + i, (byte)textEntries[i].inputType);
		}
		
		for (int i = 0; i < textEntries.length; i++) {
			retIntent.putExtra(ENTRY_VALUE + i, values != null ? values[i] : textItems[i].getText().toString());
		}	
		
		return retIntent;
	}
	
	/**
	 * Shows msg as a short toast; the activity stays as it is.
	 */
	private void showErrorMessage(String title, String msg) {
		Context context = getApplicationContext();
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	private void showContacts() {
		// Chooses the request from the focused field: an exact phone input type asks for a phone
		// number, and any type with the email variation bit asks for an email address. Any other
		// focused view starts nothing.
		View v = getCurrentFocus();
		if (v instanceof EditText) {
	        EditText et = (EditText)v;
	        if (et.getInputType() == InputType.TYPE_CLASS_PHONE) {
		        // Run the standard contacts picker and fetch the phone number
	        	Intent pickIntent = new Intent(Intent.ACTION_PICK, People.CONTENT_URI);
	        	startActivityForResult(pickIntent, PICK_PHONE_NUMBER);
	        } else if ((et.getInputType() & EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) != 0) {
		        // Run the standard contacts picker and fetch the email address
	        	Intent pickIntent = new Intent(Intent.ACTION_PICK, People.CONTENT_URI);
	        	startActivityForResult(pickIntent, PICK_EMAIL_ADDRESS);
	        }
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	     // Canceled results and results without an Intent are ignored.
	     if (resultCode == RESULT_OK && intent != null) {
	    	 switch (requestCode) {
	    	 // These requests return from ContactInfoListActivity when the contact has
	    	 // several numbers or addresses.
	    	 case ContactInfoListActivity.SELECT_PHONE_NUMBER_FROM_LIST:
	    	 case ContactInfoListActivity.SELECT_EMAIL_ADDRESS_FROM_LIST:
	    		// Handle the return of the selected phone number/email address
	    		setContactField(intent.getStringExtra(ContactInfoListActivity.SELECTED_ITEM));
	    		break;
	    	 default:	//PICK_PHONE_NUMBER / PICK_EMAIL_ADDRESS result    	 
	    		 Uri result = intent.getData();
			     Cursor c = null;
			     try {
			    	 ContentResolver cr = this.getContentResolver();
			    	 // Reads the picked person's row for its id and name; an empty cursor does
			    	 // nothing.
			    	 c = cr.query(result, null, null, null, null);
			         if (c.moveToFirst()) {
			           String id = c.getString( c.getColumnIndexOrThrow(People._ID));
			           String name = c.getString( c.getColumnIndexOrThrow(People.NAME));
			     
			           if (requestCode == PICK_PHONE_NUMBER) {
			        	   //Get the person's phone numbers and display them if > 1, or return the one if only 1 returned
			        	   handlePhoneNumberResult(id, name, cr, c);
			           } else if (requestCode == PICK_EMAIL_ADDRESS) {
			        	   //Get the person's email addresses and display them if > 1, or return the one if only 1 returned
			        	   handleEmailAddressResult(id, name, cr, c);
			           } 
			     }
			 } catch (Exception e) {
				 //Oops, didn't work!
			 } finally {
			     // Closed only after the handler returns, because handlePhoneNumberResult may
			     // still read the picked row from this cursor.
			     if (c != null) {
			         c.close();
			     }
			 }
	    	 }
	    }
	}
	
	/**
	 * Queries every phone row for the person. One number is written straight into the focused
	 * field, several open the list activity, and none falls back to the number column of the
	 * picked row in result.
	 */
	private void handlePhoneNumberResult(String id, String name, ContentResolver cr, Cursor result) {
		//Get the person's phone numbers and display them if > 1, or return the one if only 1 returned
 	   Cursor c = cr.query(Phones.CONTENT_URI, null, Phones.PERSON_ID +" = ?", new String[] {id}, null);
 	   try {
 		   int count = c.getCount();
 		   if (count > 0) {
 			   if (count == 1 && c.moveToFirst()) {
 				   setContactField(c.getString(c.getColumnIndex(Phones.NUMBER)));
 			   } else {
 				   String[] numbers = new String[count];
 				   int[] types = new int[count];
 				   int i = 0;
 				   // A new cursor starts before its first row, so moveToNext alone walks all count
 				   // rows into the arrays.
 				   while (c.moveToNext()) {
 					   numbers[i] = c.getString(c.getColumnIndex(Phones.NUMBER));
 					   types[i] = c.getInt(c.getColumnIndex(Phones.TYPE));
 					   i++;
 				   }
 				   showContactsPhoneNumbersActivity(name, numbers, types);
 			   }
 		   } else {
 			   setContactField(result.getString(result.getColumnIndex(Phones.NUMBER)));
 		   }
 	   } catch (Exception e) {
 		   //Oops, didn't work!
 	   } finally {
 		   if (c != null) {
 			   c.close();
 		   }
 	   }
	}
	
	/**
	 * Works like handlePhoneNumberResult but reads email rows; when the person has no email
	 * address, nothing is written.
	 */
	private void handleEmailAddressResult(String id, String name, ContentResolver cr, Cursor result) {
		//Get the person's email addresses and display them if > 1, or return the one if only 1 returned
 	   Cursor c = cr.query(Contacts.ContactMethods.CONTENT_EMAIL_URI, null, Contacts.ContactMethods.PERSON_ID +" = ?", new String[] {id}, null);
 	   try {
 		   int count = c.getCount();
 		   if (count > 0) {
 			   if (count == 1 && c.moveToFirst()) {
 				   setContactField(c.getString(c.getColumnIndex(Contacts.ContactMethods.DATA)));
 			   } else {
 				   String[] emails = new String[count];
 				   int[] types = new int[count];
 				   int i = 0;
 				   while (c.moveToNext()) {
 					   emails[i] = c.getString(c.getColumnIndex(Contacts.ContactMethods.DATA));
 					   types[i] = c.getInt(c.getColumnIndex(Contacts.ContactMethods.TYPE));
 					   i++;
 				   }
 				   showContactsEmailAddressesActivity(name, emails, types);
 			   }
 		   }
 	   } catch (Exception e) {
 		   //Oops, didn't work!
 	   } finally {
 		   if (c != null) {
 			   c.close();
 		   }
 	   }
	}
	
	/**
	 * Writes into whichever EditText has focus when the result arrives, which is the field that
	 * started the picker if focus has not moved. A null contact leaves the field unchanged.
	 */
	private void setContactField(String contact) {
		if (contact != null) {
			View v = getCurrentFocus();
			if (v instanceof EditText) {
				((EditText)v).setText(contact);
		    }
		}
	}
	
	/**
     * Method to display list of phone numbers from which one can be selected and returned to caller for completing in the calling field.
     * @param name
     * @param numbers
     * @param types
     */
	private void showContactsPhoneNumbersActivity(String name, String[] numbers, int[] types) {
		// Sends the name, the selection type, the count, and a value and a type per index. The
		// request code equals the selection type, so onActivityResult passes the chosen item to
		// setContactField.
		Intent intent = new Intent(this, ContactInfoListActivity.class);
		intent.putExtra(ContactInfoListActivity.CONTACT_NAME, name);
		intent.putExtra(ContactInfoListActivity.SELECTION_TYPE, ContactInfoListActivity.SELECT_PHONE_NUMBER_FROM_LIST);
		intent.putExtra(ContactInfoListActivity.NUMBER_OF_ITEMS, numbers.length);
		for (int i = 0; i < numbers.length; i++) {
			intent.putExtra(ContactInfoListActivity.ITEM_VALUE + i, numbers[i]);
			intent.putExtra(ContactInfoListActivity.ITEM_TYPE + i, types[i]);
		}	

		// Activity is started with the phone numbers request code
		startActivityForResult(intent, ContactInfoListActivity.SELECT_PHONE_NUMBER_FROM_LIST);
	}
	
	/**
     * Method to display list of email addresses from which one can be selected and returned to caller for completing in the calling field.
     * @param name
     * @param emailAddresses
     * @param types
     */
	private void showContactsEmailAddressesActivity(String name, String[] emailAddresses, int[] types) {
		// Same extras as the phone list, with the email selection type used as both the extra and
		// the request code.
		Intent intent = new Intent(this, ContactInfoListActivity.class);
		intent.putExtra(ContactInfoListActivity.CONTACT_NAME, name);
		intent.putExtra(ContactInfoListActivity.SELECTION_TYPE, ContactInfoListActivity.SELECT_EMAIL_ADDRESS_FROM_LIST);
		intent.putExtra(ContactInfoListActivity.NUMBER_OF_ITEMS, emailAddresses.length);
		for (int i = 0; i < emailAddresses.length; i++) {
			intent.putExtra(ContactInfoListActivity.ITEM_VALUE + i, emailAddresses[i]);
			intent.putExtra(ContactInfoListActivity.ITEM_TYPE + i, types[i]);
		}	

		// Activity is started with the email addresses request code
		startActivityForResult(intent, ContactInfoListActivity.SELECT_EMAIL_ADDRESS_FROM_LIST);
	}
		
	@Override
	public void onSaveInstanceState(Bundle outState) {
		//We're not doing a save & resume for this activity, so don't provide a state implementation
	}
}
