/*
 * Draws client pages onto an Android Canvas for the shared BaseRenderer. draw stores the frame's
 * canvas in context, rebinds the GraphicsContext, runs drawMain and then any popup. The protected
 * draw callbacks paint images, RGB data, rectangles, scroll thumbs and raw text onto the canvas
 * that the latest draw call stored. Raw text payloads are decoded (unzipped when compressed),
 * wrapped to the packet width and measured once, then kept in a fixed-size array keyed by payload
 * id so later frames reuse the layout. reset clears the base state, the scroll manager and that
 * cache.
 */
package net.belralia.platform.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;

import net.belralia.client.BaseRenderer;
import net.belralia.client.Controller;
import net.belralia.client.EventMapper;
import net.belralia.client.IEngine;
import net.belralia.client.Img;
import net.belralia.client.ImpressionManager;
import net.belralia.client.Rectangle;
import net.belralia.client.ScrollBar;
import net.belralia.client.SegmentBase;
import net.belralia.client.UIEngine;
import net.belralia.client.Utilities;
import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.client.comms.protocol.pup.PUPRawTextPacket;
import net.belralia.shared.ClientEnumerations;

public class Renderer extends BaseRenderer
{
	/**
	 * Layout of one raw text payload: the wrapped lines, the per-line font height, leading of half
	 * that height, the total block height, the wrap width and the paint used to draw.
	 */
	private static class RawTextPayloadData
	{
		public int iPayloadId;
		public String[] iLines;
		public int iTotalHeight;
		public int iFontHeight;
		public int iLeading;
		public int iFontColour;
		public int iMaxWidth;
		public Paint iTextPaint;
	}

	private Paint drawPaint;
	/**
	 * Drawn in place of any image that has no pixel data or fails to decode.
	 */
	private Bitmap brokenImage;
	/**
	 * Canvas of the frame being drawn; set at the start of each draw call and used by every
	 * drawing callback.
	 */
	private Canvas context;
	/**
	 * A null slot is free. Entries are never evicted one by one; they stay until reset clears the
	 * whole array.
	 */
	private RawTextPayloadData[] rawTextCache = new RawTextPayloadData[RAW_TEXT_MAX_CACHE_SIZE];

	/**
	 * Forces full opacity: 0x123456 becomes 0xFF123456.
	 */
	private int convertToARBG(int iRGB)
	{
		return iRGB | 0xff000000;
	}

	/**
	 * Decodes the payload bytes as UTF-8, unzipping them first when compressed, then wraps and
	 * measures the text. It returns null when decoding yields no text, for example when unzip
	 * returns null. Exceptions and OutOfMemoryError are passed on to the caller.
	 */
	private synchronized RawTextPayloadData createTextInfo(PUPRawTextPacket rawTextPacket, PUPPayloadPacket payloadPacket) throws Exception
	{
		RawTextPayloadData data = null;
		
		try
		{
			String icText = null;
	
			if (!payloadPacket.isCompressedText())
				icText = Utilities.stringFromUTF8(payloadPacket.iPayloadData);
			else
			{
				byte[] unzipped = Utilities.unzip(payloadPacket.iPayloadData);
	
				if (unzipped != null)
					icText = Utilities.stringFromUTF8(unzipped);
			}
	
			if (icText != null)
			{
				data = new RawTextPayloadData();
				data.iPayloadId = payloadPacket.iId;
				data.iMaxWidth = rawTextPacket.iWidth - 0;
				data.iTextPaint = this.deriveTextPaint(rawTextPacket);
				Paint.FontMetrics fontMetrics = data.iTextPaint.getFontMetrics();
				// Font height is |top| + |bottom|. With top -11 and bottom 3 it is 14, and leading
				// (height shifted right by one) is 7.
				float top = Math.abs(fontMetrics.top);
				float bottom = Math.abs(fontMetrics.bottom);
				data.iFontHeight = (int)(top + bottom);
				data.iLeading = data.iFontHeight >> 1;
				data.iFontColour = rawTextPacket.iFontColour;
				data.iTextPaint.setColor(this.convertToARBG(data.iFontColour));
	
				// Lines are broken so each fits iMaxWidth as measured with this paint.
				String[] lines = Utilities.splitToArray(icText, new TextMeasurer(data.iTextPaint), data.iMaxWidth);
	
				// Line heights plus leading between lines. Three lines of height 14 with leading 7
				// give 3*14 + 2*7 = 56.
				int height = (lines.length * data.iFontHeight) + ((lines.length - 1) * data.iLeading);
	
				data.iLines = lines;
				data.iTotalHeight = height;
			}
		}
		catch (OutOfMemoryError ex)
		{
			throw ex;
		}
		catch (Exception ex2)
		{
			throw ex2;
		}
	
		return data;
	}

	/**
	 * Builds an anti-aliased fill-and-stroke paint from the packet's size, spacing, underline,
	 * bold and italic settings.
	 */
	private Paint deriveTextPaint(PUPRawTextPacket textPacket)
	{
		Typeface theFont = null;
		int fontSize = 12;
		Paint paint = null;

		try
		{
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			
			// Small, medium and large give 10, 12 and 14; any other code falls back to 12.
			switch (textPacket.iFontSize)
			{
				case ClientEnumerations.FONT_SIZE_SMALL:
					fontSize = 10;
					break;

				case ClientEnumerations.FONT_SIZE_MEDIUM:
					fontSize = 12;
					break;

				case ClientEnumerations.FONT_SIZE_LARGE:
					fontSize = 14;
					break;

				default:
					fontSize = 12;
			}
			
			paint.setTextSize(fontSize);

			// Unlisted spacing values leave theFont null, and Typeface.create then uses the
			// default family with the chosen style.
			switch (textPacket.iFontSpacing)
			{
				case ClientEnumerations.FONT_SPACING_SYSTEM:
					theFont = Typeface.SERIF;
					break;

				case ClientEnumerations.FONT_SPACING_MONOSPACED:
					theFont = Typeface.MONOSPACE;
					break;

				case ClientEnumerations.FONT_SPACING_PROPORTIONAL:
					theFont = Typeface.SANS_SERIF;
					break;
			}

			if (textPacket.iIsUnderlined)
				paint.setUnderlineText(true);

			int style = 0;

			// Bold with italic gives BOLD_ITALIC, bold alone gives BOLD, italic alone gives
			// ITALIC, and neither leaves style 0 (normal).
			if (textPacket.iIsBold)
			{
				if (textPacket.iIsItalic)
				{
					style = Typeface.BOLD_ITALIC;
				}
				else
				{
					style = Typeface.BOLD;
				}
			}
			else if (textPacket.iIsItalic)
			{
				if (textPacket.iIsBold)
				{
					style = Typeface.BOLD;
				}
				else
				{
					style = Typeface.ITALIC;
				}
			}

			paint.setTypeface(Typeface.create(theFont, style));
		}
		catch (Exception se)
		{
			paint.setTextSize(fontSize);
		}

		return paint;
	}

	/**
	 * Loads the broken-image bitmap and records its size for the base class, creates the scroll
	 * manager, and starts drawPaint as black stroke.
	 */
	public Renderer(Controller controller, ImpressionManager impressionManager,
			MainView canvas, IEngine engine, EventMapper eventMapper, UIEngine uiEngine)
	{
		super(controller, impressionManager, canvas, engine, eventMapper, uiEngine);

		Resources resources = canvas.getResources();

		this.brokenImage = ImageManager.getMissingImage(resources);
		this.brokenImageWidth = this.brokenImage.getWidth();
		this.brokenImageHeight = this.brokenImage.getHeight();
		this.baseScrollManager = new ScrollManager(resources);

		this.drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.drawPaint.setColor(Color.BLACK);
		this.drawPaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Returns the offline flag reported by drawMain. Exceptions are passed on to the caller.
	 */
	public boolean draw(Canvas canvas) throws Exception, OutOfMemoryError
	{
		boolean isOffline = false;

		try
		{
			this.context = canvas;

			// The first frame creates the GraphicsContext; later frames rebind the same object to
			// the new canvas.
			if (this.graphicsContext == null)
			{
				this.graphicsContext = new GraphicsContext(canvas);
			}
			else
			{
				GraphicsContext gc = (GraphicsContext) graphicsContext;
				gc.initialise(canvas);
			}

			isOffline = this.drawMain();

			// The popup is drawn after the main content, so it appears on top.
			if (this.popUpSegment != null)
			{
				this.drawPopup(this.popUpSegment, this.currentImpression.getSegmentInfo());
			}
		}
		catch (Exception ee)
		{
			throw ee;
		}

		return isOffline;
	}

	protected synchronized void drawBrokenImage(int x, int y)
	{
		this.context.drawBitmap(this.brokenImage, x, y, null);
	}

	protected synchronized void drawImage(Img image, int x, int y) throws Exception
	{
		// Encoded images draw from their int pixel array, using iWidth as the row stride; a null
		// array shows the broken image. Other images are decoded from bytes on every call, and any
		// exception while decoding or drawing falls back to the broken image.
		if (image.isBiNuEncoded())
		{
			if (image.iRGBA == null)
				this.context.drawBitmap(this.brokenImage, x, y, null);
			else
				this.context.drawBitmap(image.iRGBA, 0, image.iWidth, x, y, image.iWidth, image.iHeight, false, null);
		}
		else
		{
			try
			{
				Bitmap decodedImage = BitmapFactory.decodeByteArray(image.iImageData, 0, image.iImageData.length);

				this.context.drawBitmap(decodedImage, x, y, null);
			}
			catch (Exception ee)
			{
				this.context.drawBitmap(this.brokenImage, x, y, null);
			}
		}
	}

	protected synchronized void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha)
	{
		this.context.drawBitmap(rgbData, offset, scanlength, x, y, width, height, processAlpha, null);
	}

	/**
	 * Writes the total text height into totalHeightCapture[0] and returns false when the text
	 * could not be laid out.
	 */
	protected synchronized boolean drawRawText(int x, int y, SegmentBase segment, PUPRawTextPacket rawTextPacket, PUPPayloadPacket payloadPacket, int[] totalHeightCapture) throws Exception
	{
		// Stays true unless the text cannot be laid out; exceptions are passed on rather than
		// turned into false.
		boolean success = true;
		int foundIndex = -1;
		int freeIndex = -1;
		RawTextPayloadData data = null;

		try
		{
			// One pass both looks for this payload's cached layout and remembers the first empty
			// slot.
			for (int i = 0; i < this.rawTextCache.length; i++)
			{
				RawTextPayloadData item = this.rawTextCache[i];

				if (item == null)
				{
					if (freeIndex == -1)
						freeIndex = i;
				}
				else
				{
					if (item.iPayloadId == payloadPacket.iId)
					{
						foundIndex = i;
					}
				}
			}

			// Text is laid out even when the cache is full; it is kept only while a slot is free.
			if (foundIndex == -1)
			{
				data = this.createTextInfo(rawTextPacket, payloadPacket);

				if (data != null && freeIndex != -1)
					this.rawTextCache[freeIndex] = data;
			}
			else
				data = this.rawTextCache[foundIndex];

			if (data != null)
			{
				totalHeightCapture[0] = data.iTotalHeight;
				// With y 100, font height 14 and leading 7, line tops are 100, 121, 142 and so on.
				int unrenderedLineTop = y;
				// Each line's baseline lies the font's top (negative) below the line's top.
				float baselineOffset = -data.iTextPaint.getFontMetrics().top;
				// Null outside a scroll area.
				Rectangle viewPort = this.baseScrollManager.getViewPort();

				// Lines wholly outside the scroll viewport are skipped, but every line still
				// advances the baseline so positions stay the same. Outside a scroll area there is
				// no viewport and every line is drawn.
				for (int i = 0; i < data.iLines.length; i++)
				{
					if (viewPort == null || viewPort.intersects(x, unrenderedLineTop, data.iMaxWidth, data.iFontHeight))
						this.context.drawText(data.iLines[i], x, unrenderedLineTop + baselineOffset, data.iTextPaint);

					unrenderedLineTop += (data.iFontHeight + data.iLeading);
				}
			}
			else
				success = false;
		}
		catch (Exception ee)
		{
			throw ee;
		}

		return success;
	}

	/**
	 * Fills a rectangle at x, y using rect's size, colours, borders and corner rounding. It
	 * returns false if a pooled rectangle step throws. Only drawPaint's colour is restored at the
	 * end; its style stays FILL.
	 */
	protected boolean drawRect(int x, int y, Rectangle rect)
	{
		Rectangle contentRect = null;
		boolean success = false;
		int backupColour = this.drawPaint.getColor();

		if (rect.iCornerRadius == 0)
		{
			// Without corners or border a single fill in rect's colour is enough.
			if (rect.iBorderWidth == 0)
			{
				this.drawPaint.setColor(this.convertToARBG(rect.iColor));
				this.drawPaint.setStyle(Paint.Style.FILL);
				this.context.drawRect(x, y, x + rect.iWidth, y + rect.iHeight, this.drawPaint);
				success = true;
			}
			else
			{
				try
				{
					contentRect = MainPool.getRectangle();
					contentRect.initialise(x, y, rect.iWidth, rect.iHeight);

					// Each present border shrinks the inner area. At x 10, width 100, border 2 on
					// left and right, the content spans x 12 with width 96.
					if (rect.iHasLeftBorder)
					{
						contentRect.iX += rect.iBorderWidth;
						contentRect.iWidth -= rect.iBorderWidth;
					}

					if (rect.iHasRightBorder)
						contentRect.iWidth -= rect.iBorderWidth;

					if (rect.iHasTopBorder)
					{
						contentRect.iY += rect.iBorderWidth;
						contentRect.iHeight -= rect.iBorderWidth;
					}

					if (rect.iHasBottomBorder)
						contentRect.iHeight -= rect.iBorderWidth;

					// The whole area is filled with the border colour, then the inner area is
					// filled over it with the main colour, leaving only the border strips visible.
					this.drawPaint.setColor(this.convertToARBG(rect.iBorderColour));
					this.drawPaint.setStyle(Paint.Style.FILL);
					this.context.drawRect(x, y, x + rect.iWidth, y + rect.iHeight, this.drawPaint);

					this.drawPaint.setColor(this.convertToARBG(rect.iColor));
					this.context.drawRect(contentRect.iX, contentRect.iY, contentRect.iX + contentRect.iWidth, contentRect.iY + contentRect.iHeight, this.drawPaint);

					success = true;
				}
				catch (Exception ee)
				{
				}
				finally
				{
					// The pooled rectangle goes back to MainPool whether drawing succeeded or not.
					if (contentRect != null)
						MainPool.returnRectangle(contentRect);
				}
			}
		}
		else
		{
			try
			{
				contentRect = MainPool.getRectangle();
				// The current clip bounds are saved so they can be reinstated after each corner
				// clip.
				Rect clip = this.context.getClipBounds();
				contentRect.initialise(clip.left, clip.top, clip.width(), clip.height());

				this.drawPaint.setColor(this.convertToARBG(rect.iColor));
				this.drawPaint.setStyle(Paint.Style.FILL);
				RectF rectF = new RectF(x, y, x + rect.iWidth, y + rect.iHeight);
				this.context.drawRoundRect(rectF, rect.iCornerRadius, rect.iCornerRadius, this.drawPaint);

				// Square off each corner that is not meant to be rounded
				if (rect.iIsTopLeft == false)
				{
					// REPLACE sets the clip to just this corner square, so the fill touches only
					// that corner.
					this.context.clipRect(x, y, x + rect.iCornerRadius, y + rect.iCornerRadius, Region.Op.REPLACE);
					this.context.drawRect(x, y, x + rect.iCornerRadius, y + rect.iCornerRadius, this.drawPaint);
				}

				if (rect.iIsTopRight == false)
				{
					int x1 = x + rect.iWidth - rect.iCornerRadius;
					this.context.clipRect(x1, y, x1 + rect.iCornerRadius, y + rect.iCornerRadius, Region.Op.REPLACE);
					this.context.drawRect(x1, y, x1 + rect.iCornerRadius, y + rect.iCornerRadius, this.drawPaint);
				}

				if (rect.iIsBottomLeft == false)
				{
					int y1 = y + rect.iHeight - rect.iCornerRadius;
					this.context.clipRect(x, y1, x + rect.iCornerRadius, y1 + rect.iCornerRadius, Region.Op.REPLACE);
					this.context.drawRect(x, y1, x + rect.iCornerRadius, y1 + rect.iCornerRadius, this.drawPaint);
				}

				if (rect.iIsBottomRight == false)
				{
					int x1 = x + rect.iWidth - rect.iCornerRadius;
					int y1 = y + rect.iHeight - rect.iCornerRadius;
					this.context.clipRect(x1, y1, x1 + rect.iCornerRadius, y1 + rect.iCornerRadius, Region.Op.REPLACE);
					this.context.drawRect(x1, y1, x1 + rect.iCornerRadius, y1 + rect.iCornerRadius, this.drawPaint);
				}

				// Restore the original clip region
				this.context.clipRect(contentRect.iX, contentRect.iY, contentRect.iX + contentRect.iWidth, contentRect.iY + contentRect.iHeight, Region.Op.REPLACE);

				success = true;
			}
			catch (Exception ee)
			{
			}
			finally
			{
				if (contentRect != null)
					MainPool.returnRectangle(contentRect);
			}
		}

		this.drawPaint.setColor(backupColour);

		return success;
	}

	/**
	 * Asks the scroll manager for a thumb bitmap sized for length and draws it at the manager's
	 * thumb position. Nothing is drawn when no bitmap is returned.
	 */
	protected synchronized void drawThumb(int length, ScrollBar vscbar) throws Exception
	{
		ScrollManager manager = (ScrollManager) this.baseScrollManager;

		Bitmap thumbImage = manager.getThumb(length, vscbar);

		if (thumbImage != null)
			this.context.drawBitmap(thumbImage, manager.getThumbX(), manager.getThumbY(), null);
	}

	public ScrollManager getScrollManager()
	{
		return (ScrollManager) this.baseScrollManager;
	}

	/**
	 * Clears base renderer state, scroll state and all cached text layouts, so text is laid out
	 * again on its next draw.
	 */
	public synchronized void reset()
	{
		this.baseReset();
		((ScrollManager)this.baseScrollManager).reset();
		Utilities.resetArray(this.rawTextCache);
	}
}
