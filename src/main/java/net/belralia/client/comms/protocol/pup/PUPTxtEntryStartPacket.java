/*
 * Decodes the start of a text entry screen: field count, id, and four UTF-8 strings (title,
 * message, navigation label and action label). Their byte lengths sit in the 7-byte fixed part and
 * the strings follow in that order. The static length getters peek these fields in place, so a
 * caller can size the whole packet before consuming any of it. Empty labels fall back to default
 * text, while an empty title or message becomes null.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.Utilities;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

public class PUPTxtEntryStartPacket extends PUPPacket {
	public static final int MIN_LENGTH = 7;
	public final String iActionLabel;
	public final String iMsg;
	public final String iNavigationLabel;
	public final int iNumFlds;
	public final String iTitle;

	private PUPTxtEntryStartPacket(final ByteBuf bb) throws BiNuException {
		try {
			this.iTypeCode = bb.readBits(4);
			this.iSubType = bb.readBits(3);
			this.iNumFlds = bb.readBits(3);
			this.iId = bb.readBits(12);
			final int titleLen = bb.readBits(8);
			final int msgLen = bb.readBits(8);
			final int navLabelLen = bb.readBits(8);
			final int actionLabelLen = bb.readBits(8);
			// Two spare bits bring the fixed part to 56 bits, so the strings start on the eighth
			// byte.
			bb.readBits(2);
			if (titleLen > 0) {
				final byte[] titleBytes = new byte[titleLen];
				bb.readBytes(titleBytes, titleLen);
				this.iTitle = Utilities.stringFromUTF8(titleBytes);
			} else {
				this.iTitle = null;
			}
			if (msgLen > 0) {
				final byte[] msgBytes = new byte[msgLen];
				bb.readBytes(msgBytes, msgLen);
				this.iMsg = Utilities.stringFromUTF8(msgBytes);
			} else {
				this.iMsg = null;
			}
			if (navLabelLen > 0) {
				final byte[] navLabelBytes = new byte[navLabelLen];
				bb.readBytes(navLabelBytes, navLabelLen);
				this.iNavigationLabel = Utilities.stringFromUTF8(navLabelBytes);
			} else {
				// With no label sent, the navigation action still gets a usable caption.
				this.iNavigationLabel = "Back";
			}
			if (actionLabelLen > 0) {
				final byte[] actionLabelBytes = new byte[actionLabelLen];
				bb.readBytes(actionLabelBytes, actionLabelLen);
				this.iActionLabel = Utilities.stringFromUTF8(actionLabelBytes);
			} else {
				// Same fallback for the confirming action.
				this.iActionLabel = "Ok";
			}
			// The stored length matches what `calcLen` predicts from the peeked lengths, so it
			// equals the bytes actually consumed.
			this.iLen = calcLen(titleLen, msgLen, navLabelLen, actionLabelLen);
		} catch (BiNuException ex) {
			throw ex;
		} catch (OutOfMemoryError outOfMemoryError) {
			throw outOfMemoryError;
		}
	}

	public static int calcLen(final int titleLen, final int msgLen, final int navLabelLen, final int actionLabelLen) {
		// For example lengths 5, 10, 0 and 2 give 7 + 17 = 24 bytes. A zero-length label adds
		// nothing even though it later gets default text.
		return 7 + titleLen + msgLen + navLabelLen + actionLabelLen;
	}

	public static int getActionLabelLength(final ByteBuf byteBuf) throws BiNuException {
		// Each length follows the previous one by 8 bits, starting after the 22 bits of type,
		// subtype, field count and id.
		return byteBuf.peekBits(8, 46);
	}

	public static int getMessageLength(final ByteBuf byteBuf) throws BiNuException {
		return byteBuf.peekBits(8, 30);
	}

	public static int getNavLabelLength(final ByteBuf byteBuf) throws BiNuException {
		return byteBuf.peekBits(8, 38);
	}

	public static int getTitleLength(final ByteBuf byteBuf) throws BiNuException {
		return byteBuf.peekBits(8, 22);
	}

	/**
	 * Returns null without consuming anything until the fixed part and all four strings are
	 * available.
	 */
	public static PUPTxtEntryStartPacket make(final ByteBuf byteBuf, final int available) throws BiNuException {
		int canMake = 0;
		if (available < 7) {
			canMake = 0;
		} else {
			if (available < calcLen(getTitleLength(byteBuf), getMessageLength(byteBuf), getNavLabelLength(byteBuf),
					getActionLabelLength(byteBuf))) {
				canMake = 0;
			} else {
				canMake = 1;
			}
		}
		PUPTxtEntryStartPacket packet = null;
		if (canMake != 0) {
			packet = new PUPTxtEntryStartPacket(byteBuf);
		}
		return packet;
	}

	public static PUPTxtEntryStartPacket makeNoPeek(final ByteBuf byteBuf) throws BiNuException {
		return new PUPTxtEntryStartPacket(byteBuf);
	}
}
