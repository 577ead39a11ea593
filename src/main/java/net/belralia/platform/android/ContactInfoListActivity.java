package net.belralia.platform.android;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.belralia.platform.android.binu321.R;

/**
 * Activity that handles the display of a screen that allows the user to
 * choose between various contact method for a contact on the device
 */
public class ContactInfoListActivity extends ListActivity
{
	/**
	 * Keys for the intent extras. Item values and types use these keys with the item index
	 * appended, for example "...itemValue0", "...itemValue1".
	 */
	public static final String CONTACT_NAME = "net.belralia.android.contactName";
	public static final String NUMBER_OF_ITEMS = "net.belralia.android.numItems";
	public static final String ITEM_VALUE = "net.belralia.android.itemValue";
	public static final String ITEM_TYPE = "net.belralia.android.itemType";
	public static final String SELECTED_ITEM = "net.belralia.android.selectedItem";
	public static final String SELECTION_TYPE = "net.belralia.android.selectionType";

	/**
	 * Values for the SELECTION_TYPE extra; any value other than the phone constant shows email
	 * icons.
	 */
	public static final int SELECT_PHONE_NUMBER_FROM_LIST = 1003;
	public static final int SELECT_EMAIL_ADDRESS_FROM_LIST = 1004;

	private class ContactItemsAdapter extends ArrayAdapter<String>
	{
		private Activity context;

		public ContactItemsAdapter(Activity context)
		{
			// Adapts the outer itemValues array, so onCreate must fill it before this adapter is
			// built.
			super(context, R.layout.contactitem, itemValues);
			
			this.context = context;
		}

		/**************************************************************
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 **************************************************************/
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View rowView = convertView;
			
			// Inflates only when there is no view to reuse; a recycled row has its icon and label
			// overwritten, so nothing from its last position stays.
			if (rowView == null)
			{
				LayoutInflater inflater = context.getLayoutInflater();
				rowView = inflater.inflate(R.layout.contactitem, null);
			}
			
			ImageView imageView = (ImageView)rowView.findViewById(R.id.icon);
			if (selectionType == SELECT_PHONE_NUMBER_FROM_LIST)
			{
				imageView.setImageBitmap(getPhoneTypeIcon(itemTypes[position], ContactInfoListActivity.this.getResources()));
			}
			else
			{
				imageView.setImageBitmap(getEmailTypeIcon(itemTypes[position], ContactInfoListActivity.this.getResources()));
			}
			
			TextView label = (TextView)rowView.findViewById(R.id.label);
			label.setText(itemValues[position]);
			
			return rowView;
		}
	}

	private int selectionType;
	private String contactName;
	private int itemCount;
	private String[] itemValues;
	private int[] itemTypes;
	
	
	/**
	 * Types other than home and work get the generic email icon.
	 */
	private Bitmap getEmailTypeIcon(int type, Resources resources)
	{
		Bitmap rv;
		
		switch (type)
		{
		case ContactsContract.CommonDataKinds.Email.TYPE_HOME :
		{
			rv = ImageManager.getEmailHome(resources);
			break;
		}
		
		case ContactsContract.CommonDataKinds.Email.TYPE_WORK :
		{
			rv = ImageManager.getEmailWork(resources);
			break;
		}
		
		default:
		{
			rv = ImageManager.getEmailOther(resources);
			break;
		}
		}

		return rv;
	}
	
	/**
	 * Types with no icon of their own get the generic phone icon.
	 */
	private Bitmap getPhoneTypeIcon(int type, Resources resources)
	{
		Bitmap rv;
		
		switch (type)
		{
		case ContactsContract.CommonDataKinds.Phone.TYPE_HOME :
		{
			rv = ImageManager.getPhoneHome(resources);
			break;
		}
		
		case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE :
		{
			rv = ImageManager.getPhoneMobile(resources);
			break;
		}
		
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK :
		{
			rv = ImageManager.getPhoneWork(resources);
			break;
		}

		// both fax number types use the fax icon
		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME :
		{
			rv = ImageManager.getPhoneFax(resources);
			break;
		}
		
		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK :
		{
			rv = ImageManager.getPhoneFax(resources);
			break;
		}
		
		case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER :
		{
			rv = ImageManager.getPhonePager(resources);
			break;
		}
		
		default:
		{
			rv = ImageManager.getPhoneOther(resources);
			break;
		}
		}

		return rv;
	}
	
	/**************************************************************
	 * Called when the activity is first created. This is where you should do all of your normal static 
	 * set up: create views, bind data to lists, and so on. This method is passed a Bundle object containing 
	 * the activity's previous state, if that state was captured. Always followed by onStart().
	 **************************************************************/
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// set screen to Portrait mode
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// remove the title bar from the window
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Missing extras default to zero, so with no item count the list is empty and with no
		// selection type email icons are used.
		Intent intent = getIntent();
		contactName = intent.getStringExtra(CONTACT_NAME);

		selectionType = intent.getIntExtra(SELECTION_TYPE, 0);
		
		itemCount = intent.getIntExtra(NUMBER_OF_ITEMS, 0);

		itemValues = new String[itemCount];
		itemTypes = new int[itemCount];
		// Items are read from keys numbered 0 to count-1; a missing value extra gives a null
		// entry.
		for (int i = 0; i < itemCount; i ++)
		{
			itemValues[i] = intent.getStringExtra(ITEM_VALUE + i);
			itemTypes[i] = intent.getIntExtra(ITEM_TYPE + i, 0);
		}

		// set the layout to use
		setContentView(R.layout.contactitemslist);

		TextView contactNameText = (TextView)findViewById(R.id.contactname);
		contactNameText.setText(contactName);
		
		setListAdapter(new ContactItemsAdapter(this));
	}

	/*****************************************************************
	 * This method will be called when the user touches an item in the
	 * list.
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 *****************************************************************/
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		// return the selected value
		Intent resultValue = new Intent();
		
		// Returns only the selected value, not its type; the caller tells phone from email by its
		// own request code.
		resultValue.putExtra(SELECTED_ITEM, itemValues[position]);
		setResult(Activity.RESULT_OK, resultValue);

		// close the activity
		finish();
	}
}
