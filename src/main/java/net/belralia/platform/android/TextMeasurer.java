package net.belralia.platform.android;

import android.graphics.Paint;

import net.belralia.client.ITextMeasurer;

/**
 * Adapter that measures text with the Paint passed in, so it reflects that Paint's font and size.
 */
public class TextMeasurer implements ITextMeasurer {
	
	private Paint textPaint;
	
	public TextMeasurer(Paint textPaint) {
		this.textPaint = textPaint;
	}
	
	/* Calculate the onscreen width of the string in the current font
	 * @see net.belralia.client.ITextMeasurer#getTextWidth(java.lang.String)
	 */	
	@Override
	public int getTextWidth(String s) {
		// The float width is truncated toward zero, not rounded.
		return (int)textPaint.measureText(s);
	}
}
