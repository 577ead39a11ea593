package net.belralia.stubs.server;

import net.belralia.shared.ByteBufferWriter;

/**
 * Part of the stand-in content server (stubs/): builds the server-to-client (PUP) packets with
 * the client's own bit writer, in the layouts that the client's parsers read
 * (client/comms/protocol/pup, client/comms/PUPUnMarshaller).
 */
class Pup {
	private final ByteBufferWriter w = new ByteBufferWriter();

	/** Writes the low n bits of v (the writer itself does not mask). */
	Pup bits(int v, int n) {
		w.writeBits(n == 32 ? v : v & ((1 << n) - 1), n);
		return this;
	}

	Pup bytes(byte[] b) {
		w.byteAlign();
		w.writeBytes(b, b.length);
		return this;
	}

	Pup longValue(long v) {
		w.writeLong(v);
		return this;
	}

	/** The packet, padded with zero bits to whole bytes. */
	byte[] done() {
		w.byteAlign();
		return w.getBytes();
	}

	/** A segment reference: context, segment id, relative flag, x, y. */
	Pup segRef(int context, int segmentId, boolean relative, int x, int y) {
		return bits(context, 2).bits(segmentId, 12).bits(relative ? 1 : 0, 1).bits(x, 11).bits(y, 11);
	}

	static byte[] loginReply(int result, long loadBalanceId, int firstPage, int ltsVersion, int ltsThreshold) {
		return new Pup().bits(9, 4).bits(result, 4).bits(0, 4).bits(0, 4).longValue(loadBalanceId)
				.bits(firstPage, 16).bits(ltsVersion, 8).bits(ltsThreshold, 16).done();
	}

	static byte[] end(int kind, int id, int flags) {
		return new Pup().bits(15, 4).bits(kind, 3).bits(id, 12).bits(flags, 5).done();
	}

	static byte[] dictionary(int id, int[] glyphIds) {
		Pup p = new Pup().bits(2, 4).bits(id, 12).bits(0, 8).bits(glyphIds.length, 8);
		for (int g : glyphIds) {
			p.bits(g, 16);
		}
		return p.done();
	}

	static byte[] glyph(int id, int advance, int width, int height, int offX, int offY, byte[] pixels) {
		return new Pup().bits(1, 4).bits(id, 16).bits(advance, 6).bits(width, 6).bits(height, 6)
				.bits(offX, 5).bits(offY, 5).bytes(pixels).done();
	}

	static byte[] reset(boolean ack, int code) {
		return new Pup().bits(10, 4).bits(ack ? 1 : 0, 1).bits(code, 3).done();
	}

	static byte[] push(int impressionId) {
		return new Pup().bits(11, 4).bits(impressionId, 12).bits(0, 8).done();
	}

	static byte[] pingReply(int pingId) {
		return new Pup().bits(5, 4).bits(0, 3).bits(pingId, 9).done();
	}

	/** The back stack for an impression: the last entry is the page to go back to first. */
	static byte[] backStack(int forImpression, int[] older) {
		Pup p = new Pup().bits(4, 4).bits(older.length, 4).bits(forImpression, 12);
		for (int id : older) {
			p.bits(id, 12);
		}
		return p.done();
	}

	/**
	 * A payload: one packet below 4096 bytes, else parts of up to 4095 bytes. Image types (0-2)
	 * carry their size; the others do not.
	 */
	static byte[][] payload(int id, int type, int width, int height, boolean highColour, boolean alpha, byte[] data) {
		boolean image = type <= 2;
		if (data.length <= 4095) {
			Pup p = new Pup().bits(0, 4).bits(data.length, 12).bits(id, 16).bits(0, 1).bits(type, 4);
			if (image) {
				p.bits(width, 9).bits(height, 9).bits(highColour ? 1 : 0, 1).bits(alpha ? 1 : 0, 1).bits(0, 7);
			} else {
				p.bits(0, 3);
			}
			return new byte[][] { p.bytes(data).done() };
		}
		int parts = (data.length + 4094) / 4095;
		byte[][] out = new byte[parts][];
		for (int i = 0; i < parts; i++) {
			int from = i * 4095;
			byte[] chunk = java.util.Arrays.copyOfRange(data, from, Math.min(data.length, from + 4095));
			Pup p = new Pup().bits(0, 4).bits(chunk.length, 12).bits(id, 16).bits(1, 1).bits(i, 7);
			if (i == 0) {
				p.bits(parts, 7).bits(type, 4);
				if (image) {
					p.bits(width, 9).bits(height, 9).bits(highColour ? 1 : 0, 1).bits(alpha ? 1 : 0, 1).bits(0, 1);
				} else {
					p.bits(0, 5);
				}
			}
			out[i] = p.bytes(chunk).done();
		}
		return out;
	}
}
