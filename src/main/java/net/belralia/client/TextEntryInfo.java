/*
 * Holds a text-entry form: a title, two soft-key labels, an optional error message and an array of
 * entry fields. buildInstance inflates each raw packet of a TextEntrySegment. For each
 * text-entry-field packet it picks one of four TextEntryItem factories, based on the packet's
 * full-screen and hide-value flags, and appends the result through addItem. A single full-screen
 * field marks the whole form as full screen.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtEntryFldPacket;

public class TextEntryInfo
{

	public TextEntryInfo(String title, String actionSoftKeylabel, String navSoftKeylabel, int numberOfEntries)
	{
		this(title, actionSoftKeylabel, navSoftKeylabel, numberOfEntries, null);
	}

	public TextEntryInfo(String title, String actionSoftKeylabel, String navSoftKeylabel,
		int numberOfEntries, String displayErrorMsg)
	{
		this.title = title;
		this.navSoftKeylabel = navSoftKeylabel;
		this.actionSoftKeylabel = actionSoftKeylabel;
		this.numberOfEntries = numberOfEntries;
		this.displayErrorMsg = displayErrorMsg;
		textEntryItems = new TextEntryItem[numberOfEntries];
		isFullScreen = false;
	}

	public static TextEntryInfo buildInstance(TextEntrySegment textEntrySegment) throws Exception
	{

		// The item array gets one slot per raw packet, including packets that are not entry
		// fields, so those slots stay null at the end of the array.
		TextEntryInfo textEntryInfo = new TextEntryInfo(textEntrySegment.iTitle, textEntrySegment.iActionLabel,
			textEntrySegment.iNavigationLabel, textEntrySegment.getRawPackets().length, textEntrySegment.iMsg);

		PUPRawPacket[] rawPackets = textEntrySegment.getRawPackets();

		int messageSeq = 0;

		//--Build the PUP relative display items
		while (messageSeq < rawPackets.length)
		{
			try {

				// Exceptions from inflate are rethrown unchanged by the catch below, so the form
				// being built is discarded.
				PUPPacket packet = rawPackets[messageSeq].inflate();

				// A packet that inflates to null, or to any other packet type, is skipped and
				// takes no slot.
				if (packet != null)
				{

					if (packet instanceof PUPTxtEntryFldPacket)
					{
						PUPTxtEntryFldPacket entryFldPacket = (PUPTxtEntryFldPacket) packet;

						if (entryFldPacket.iIsFullScrn)
						{
							// Once set, this flag stays true even if later fields are not full
							// screen.
							textEntryInfo.isFullScreen = true;

							if (entryFldPacket.iIsHideValue)
							{
								textEntryInfo.addItem(TextEntryItem.getFullScreenSecureTextBox(entryFldPacket.iName,
									entryFldPacket.iMaxLen, entryFldPacket.iValue, entryFldPacket.iIsMandatory,
									entryFldPacket.iInputType, entryFldPacket.iSuppressT9));
							}
							else {
								textEntryInfo.addItem(TextEntryItem.getFullScreenTextBox(entryFldPacket.iName,
									entryFldPacket.iMaxLen, entryFldPacket.iValue, entryFldPacket.iIsMandatory,
									entryFldPacket.iInputType, entryFldPacket.iSuppressT9));
							}
						}
						else {

							if (entryFldPacket.iIsHideValue)
							{

								textEntryInfo.addItem(TextEntryItem.getSecureStandardTextBox(entryFldPacket.iName,
									entryFldPacket.iMaxLen, entryFldPacket.iValue, entryFldPacket.iIsMandatory,
									entryFldPacket.iInputType, entryFldPacket.iSuppressT9));
							}
							else {

								textEntryInfo.addItem(TextEntryItem.getStandardTextBox(entryFldPacket.iName,
									entryFldPacket.iMaxLen, entryFldPacket.iValue, entryFldPacket.iIsMandatory,
									entryFldPacket.iInputType, entryFldPacket.iSuppressT9));
							}

						}

					}

				}

				messageSeq++;
			}
			catch (Exception ex) {
				throw ex;
			}
		}
		return textEntryInfo;

	}

	public boolean addItem(TextEntryItem item)
	{
		boolean isAdded = false;
		// currentLength starts at -1 and is raised before the bounds check, so the first item
		// lands in slot 0. With numberOfEntries 2, calls three and later return false without
		// storing, yet they still raise currentLength.
		currentLength++;
		if (currentLength < numberOfEntries)
		{
			textEntryItems[currentLength] = item;
			isAdded = true;
		}
		return isAdded;
	}

	public boolean showErrorMessage()
	{
		// True whenever a message was supplied, even an empty one.
		return displayErrorMsg != null;
	}

	/**
	 * Index of the last filled slot; -1 means the array is empty.
	 */
	private int currentLength = -1;
	public String title;
	public String navSoftKeylabel;
	public String actionSoftKeylabel;
	public int numberOfEntries;
	public String displayErrorMsg;
	public TextEntryItem[] textEntryItems;
	public boolean isFullScreen;

}
