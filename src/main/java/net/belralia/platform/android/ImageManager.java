/*
 * Decodes bundled drawable resources into bitmaps for the splash, progress sequences, contact-type
 * icons and scroll bar pieces. Every getter except getLogo decodes anew on each call, so callers
 * never share a bitmap object. The logo is decoded once and the same bitmap is handed to every
 * later caller through a static field.
 */
package net.belralia.platform.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import net.belralia.platform.android.binu321.R;

/**
 * Handles the storage and retrieval of images.
 * <li>The images returned from get... are images from the resource file
 * which cannot be modified
 * 
 */
public class ImageManager
{
	// static helpers only - no public constructor
	private ImageManager()
	{
		
	}

	/**
	 * Stays null until the first getLogo call, then holds the decoded logo for as long as the
	 * class is loaded.
	 */
	private static Bitmap logoImage = null;
	
	public static Bitmap getAppDescription1(Resources resources) 
	{
		return BitmapFactory.decodeResource(resources, R.drawable.ad1);
	}

	public static Bitmap getAppDescription2(Resources resources) 
	{
		return BitmapFactory.decodeResource(resources, R.drawable.ad2);
	}

	public static Bitmap getConnectingSequenceImage(Resources resources) 
	{
		return BitmapFactory.decodeResource(resources, R.drawable.conn);
	}

	public static Bitmap getEmailHome(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.eml_home);
	}

	public static Bitmap getEmailOther(Resources resources)
	{
		// Fallback icon for every email type other than home and work.
		return BitmapFactory.decodeResource(resources, R.drawable.eml_other);
	}

	public static Bitmap getEmailWork(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.eml_work);
	}

	public static Bitmap getFailedImage(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.fd);
	}

	public static Bitmap getInitialisingSequenceImage(Resources resources) 
	{
		return BitmapFactory.decodeResource(resources, R.drawable.pg);
	}

	public static Bitmap getLoadingSequenceImage(Resources resources) 
	{
		return BitmapFactory.decodeResource(resources, R.drawable.ld);
	}

	public static Bitmap getLogo(Resources resources) 
	{
		// The Resources passed on the first call decide the cached bitmap; later calls ignore
		// their argument and return that same object.
		if (logoImage == null)
		{
			logoImage = BitmapFactory.decodeResource(resources, R.drawable.lg);
		}
		
		return logoImage;
	}

	public static Bitmap getMissingImage(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.missing);
	}

	/*************************************************************
	 * Get the dummy image used to store rotated images for no 
	 * rotation operations.
	 *************************************************************/
	public static Bitmap getNoRotate(Resources resources)
	{
		// Like the other getters apart from getLogo, this decodes on every call, so each caller
		// gets its own bitmap.
		return BitmapFactory.decodeResource(resources, R.drawable.nr);
	}

	public static Bitmap getPhoneFax(Resources resources)
	{
		// The contact list shows this one icon for both the home and the work fax types.
		return BitmapFactory.decodeResource(resources, R.drawable.ph_fax);
	}

	public static Bitmap getPhoneHome(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.ph_home);
	}

	public static Bitmap getPhoneMobile(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.ph_mobile);
	}

	/**
	 * Fallback for any phone type that has no icon of its own, that is anything other than home,
	 * mobile, work, the two fax types and pager.
	 */
	public static Bitmap getPhoneOther(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.ph_other);
	}

	public static Bitmap getPhonePager(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.ph_pager);
	}

	public static Bitmap getPhoneWork(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.ph_work);
	}
	
	public static Bitmap getScrollBarBottom(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.sbb);
	}

	public static Bitmap getScrollBarCentre(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.sbcv);
	}
	
	public static Bitmap getScrollBarTop(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.sbt);
	}
	
}
