/*
 * Describes one input field: its label, maximum length, default text, mandatory flag, input type
 * and whether T9 is suppressed. The four factories differ only in the isSecure and isFullScreen
 * values they fix, and all of them pass through the private constructor, which turns a null
 * default text into an empty string.
 */
package net.belralia.client;

public class TextEntryItem
{

	public String label;
	public int maxLength;
	public String defaultText;
	public boolean isMandatory;
	public boolean isSecure;
	public boolean isFullScreen;
	public int inputType;
	public boolean suppressT9;

	/**
	 * Leaves every field at its Java default, so defaultText is null here, unlike in items built
	 * by the factories.
	 */
	public TextEntryItem()
	{

	}

	private TextEntryItem(String label, int maxLength, String defaultText,
		boolean isMandatory, boolean isSecure, boolean isFullScreen,
		int inputType, boolean suppressT9)
	{
		this.label = label;
		this.maxLength = maxLength;
		// Callers can rely on non-null default text for items built by the factories.
		this.defaultText = defaultText != null ? defaultText : "";
		this.isMandatory = isMandatory;
		this.isSecure = isSecure;
		this.isFullScreen = isFullScreen;
		this.inputType = inputType;
		this.suppressT9 = suppressT9;
	}

	public static TextEntryItem getFullScreenSecureTextBox(String label, int maxLength,
		String defaultText, boolean isMandatory, int inputType, boolean suppressT9)
	{
		// Secure and full screen.
		return new TextEntryItem(label, maxLength, defaultText, isMandatory, true, true, inputType, suppressT9);
	}

	public static TextEntryItem getFullScreenTextBox(String label, int maxLength,
		String defaultText, boolean isMandatory, int inputType, boolean suppressT9)
	{
		// Full screen, not secure.
		return new TextEntryItem(label, maxLength, defaultText, isMandatory, false, true, inputType, suppressT9);
	}

	public static TextEntryItem getSecureStandardTextBox(String label, int maxLength,
		String defaultText, boolean isMandatory, int inputType, boolean suppressT9)
	{
		// Secure, not full screen.
		return new TextEntryItem(label, maxLength, defaultText, isMandatory, true, false, inputType, suppressT9);
	}

	public static TextEntryItem getStandardTextBox(String label, int maxLength,
		String defaultText, boolean isMandatory, int inputType, boolean suppressT9)
	{
		// Neither secure nor full screen.
		return new TextEntryItem(label, maxLength, defaultText, isMandatory, false, false, inputType, suppressT9);
	}

	public boolean hasLabel()
	{
		// An empty string still counts as a label.
		return label != null;
	}

}
