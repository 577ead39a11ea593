package net.belralia.platform.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import net.belralia.client.BaseScrollManager;
import net.belralia.client.ScrollBar;

/**
 * Android scroll bar that builds the thumb bitmap from top, centre and bottom cap images and keeps
 * it across redraws.
 */
public class ScrollManager extends BaseScrollManager {
	
	private Bitmap scrollThumbCentreVert;
   	private Bitmap scrollThumbTop;
   	private Bitmap scrollThumbBottom;
   	
   	private Bitmap thumb;
   	
	public ScrollManager(Resources resources) {
		scrollThumbTop = ImageManager.getScrollBarTop(resources);
		scrollThumbCentreVert = ImageManager.getScrollBarCentre(resources);
		scrollThumbBottom = ImageManager.getScrollBarBottom(resources);
	}
	
	/**
	 * Composite up a bitmap to represent the current scrollbar thumb (bubble)
	 * This is cached and re-used for subsequent screen redraws.
	 * @param thumbHeight Current thumb (bubble)height in pixels 
	 * @param sb ScrollBar object for the current ParagraphView  
	 * @return the thumb bitmap, or null if its width or height is zero
	 * @throws Exception
	 */
	public Bitmap getThumb(int thumbHeight, ScrollBar sb) throws Exception {
		try {
			// The bitmap is rebuilt only when the height changes or after reset() clears it;
			// otherwise the cached one is returned.
			if (thumbHeight != lastThumbHeight || thumb == null) {
				lastThumbHeight = thumbHeight;
				
				int centrePartHeight = scrollThumbCentreVert.getHeight();
				int centrePartWidth = scrollThumbCentreVert.getWidth();
				
				// The thumb is never narrower than the centre image, even if the scroll bar
				// reports a smaller width.
				int thumbWidth = Math.max(sb.iWidth, centrePartWidth);
				
				// A zero size returns null without building a bitmap and drops the old one, but
				// lastThumbHeight is already updated, so an unchanged height with a null thumb
				// retries on the next call.
				if (thumbWidth == 0 || thumbHeight == 0) {
					thumb = null;
					return null;
				}
				
				//Create composite bitmap of the correct size 
				thumb = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
				
				//Height left for the centre parts between the top and bottom caps
				int centreVertPartRequired = (thumbHeight - scrollThumbTop.getHeight() - scrollThumbBottom.getHeight());
				
				//see how many times the point needs to be drawn to fill up the area
				int noOfRequiredParts = centreVertPartRequired / centrePartHeight;
				// Round up so the centre images cover the gap fully. For example, a gap of 25 with
				// 10-pixel parts gives 3 parts rather than 2.
				if (centreVertPartRequired % centrePartHeight != 0) {
					noOfRequiredParts++;
				}
				
				Canvas canvas = new Canvas(thumb);
				
				int y = 0;
				canvas.drawBitmap(scrollThumbTop, 0, y, null);
							
				y += scrollThumbTop.getHeight();
				// The first centre part is always drawn, so the loop below starts at 1 and adds
				// noOfRequiredParts - 1 more.
				canvas.drawBitmap(scrollThumbCentreVert, 0, y, null);
							
				for (int i = 1; i < noOfRequiredParts; i++) {
					y += centrePartHeight;
					canvas.drawBitmap(scrollThumbCentreVert, 0, y, null);
				}
	
				// The bottom cap goes one part height below the last centre part drawn, and
				// anything past the bitmap edge is clipped.
				y += centrePartHeight;
				canvas.drawBitmap(scrollThumbBottom, 0, y, null);
			}
			
			return thumb;
		}
		catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Reset scroll thumb.
	 */
	public void reset() {
		// The thumb must be cleared along with the base state so the next getThumb call rebuilds
		// it.
		baseReset();
		thumb = null;
	}
	
	/**
	 * Move the scroll thumb down by the thumb delta, keeping it within the viewport.
	 */
	@Override
	protected void scrollThumbDown() {
		// Until a thumb exists its height is unknown, so the position is left unchanged.
		if (thumb != null) {
			ccThumbY += thumbDelta;
			// Clamp so the thumb's bottom edge never passes the viewport base.
			int thumbMax = ccViewPortBase - thumb.getHeight();
			
			if (ccThumbY > thumbMax) {
				ccThumbY = thumbMax;
			}
		}
	}
	
}
