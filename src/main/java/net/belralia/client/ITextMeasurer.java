package net.belralia.client;

/**
 * Measures the on-screen width of a string in the platform's current font.
 */
public interface ITextMeasurer {
	/**
	 * The result depends on whichever font is current at the call.
	 */
	public int getTextWidth(String s);
}
