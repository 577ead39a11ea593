/*
 * Reads and writes big-endian primitives and length-prefixed UTF strings on a caller-supplied byte
 * array, using separate read and write cursors over the same buffer. Writes append at writePos and
 * reads consume from readPos, so data can be read back in the order it was written. There is no
 * bounds checking, so running past the array end throws Java's ArrayIndexOutOfBoundsException.
 * reset rewinds both cursors without clearing the bytes.
 */
package net.belralia.client;

public class ByteArrayReadWriter {
	private byte[] buf;
	
	private int writePos, readPos;
	
	public ByteArrayReadWriter(byte[] b) {
    	buf = b;
    	
    	writePos = readPos = 0;
	}

	/**
	 * Bytes written so far, not bytes left to read.
	 */
	public int count() {
		return writePos;
	}

    public int read(byte[] p, int off, int len) {
    	System.arraycopy(buf, readPos, p, off, len);
    	readPos += len;
    	
    	return len;
	}

    public boolean readBoolean() {
	    return (buf[readPos++] != 0);
    }

    public byte readByte() {
	    return (byte)buf[readPos++];
    }

    public char readChar() {
	    // Two bytes, high byte first; each is masked so a negative byte does not sign-extend into
	    // the result.
	    return (char)( ((0xFF & (buf[readPos++]))<<8) + (((0xFF & buf[readPos++])<<0)));
    }

    public int readInt() {
	    return ( ((0xFF & (buf[readPos++]))<<24) + (((0xFF & buf[readPos++])<<16)) +
	    		 ( ((0xFF & (buf[readPos++]))<<8) + (((0xFF & buf[readPos++])<<0))));
    }

    public long readLong() {
		// The first byte is left unmasked because its sign extension falls beyond bit 63 after the
		// 56-bit shift, so it sets the long's sign correctly.
		return ( ((long)buf[readPos++] << 56) + ((long)(0xFF & buf[readPos++]) << 48) +
				((long)(0xFF & buf[readPos++]) << 40) + ((long)(0xFF & buf[readPos++]) << 32) +
				((long)(0xFF & buf[readPos++]) << 24) + ((long)(0xFF & buf[readPos++]) << 16) +
				((long)(0xFF & buf[readPos++]) << 8) + ((long)(0xFF & buf[readPos++]) << 0));
    }

    public short readShort() {
	    return (short)(((0xFF & buf[readPos++])<<8) + (((0xFF & buf[readPos++])<<0)));
    }

    public String readUTF() {
    	String theUTF;
    	char[] chars;
    	// The prefix counts bytes, not chars, unsigned. Each char takes at least one byte, so a char
    	// array of that length is always large enough.
    	int length = readShort() & 0xFFFF;
    	byte[] byteArray = new byte[length];
    	chars = new char[length];
    	
    	read(byteArray, 0, length);
    	
		int byteNo = 0;
		int charNo = 0;

		// Copies plain ASCII straight through until the first byte above 127, then hands over to
		// the full decoder.
		while(byteNo < length) {
			/* ASCII Shortcut */
			int c = byteArray[byteNo] & 0xFF;
			if(c <= 127) {
				byteNo++;
				chars[charNo++] = (char)c;
			} else {
				break; /* no shortcut - use loop and decide char counts */
			}
		}

		while(byteNo < length) {
			int c = byteArray[byteNo] & 0xFF;
			switch (c >> 4) {
				case 0: case 1: case 2: case 3:
				case 4: case 5: case 6: case 7:
					/* 0xxxxxxx*/
					byteNo++;
					chars[charNo++] = (char)c;
					break;
				case 12: case 13:
					/* 110x xxxx   10xx xxxx*/
					byteNo += 2;
					// Two-byte form: 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9 ('é').
					chars[charNo++] = (char)(((c & 0x1F) << 6) | (byteArray[byteNo-1] & 0x3F));
					break;
				case 14:
					/* 1110 xxxx  10xx xxxx  10xx xxxx */
					byteNo += 3;
					chars[charNo++] = (char)(((c & 0x0F) << 12) | ((byteArray[byteNo-2] & 0x3F) << 6) | ((byteArray[byteNo-1] & 0x3F) << 0));
					break;
				// Bytes whose high nibble is 8–11 or 15 are not valid lead bytes here; each is
				// skipped one at a time and produces no char.
				default:
					byteNo++;
					break;
			}
		}

		theUTF = new String(chars, 0, charNo);
		
		return theUTF;
    }

	public void reset() {
		writePos = readPos = 0;
	}

    public void write(byte[] p, int off, int len) {
		System.arraycopy(p, off, buf, writePos, len);
		writePos += len;
	}

    public void writeBoolean(boolean v) {
		buf[writePos++] = (byte)(v?1:0);
	}

    public void writeByte(byte v) {
		buf[writePos++] = v;
	}

    public void writeChar(int v) {
		/* 2 bytes */
		buf[writePos++] = (byte)((v >>> 8) & 0xFF);
		buf[writePos++] = (byte)((v >>> 0) & 0xFF);
	}

    public void writeInt(int v) {
		/* 4 bytes */
		buf[writePos++] = (byte)((v >>> 24) & 0xFF);
		buf[writePos++] = (byte)((v >>> 16) & 0xFF);
		buf[writePos++] = (byte)((v >>> 8) & 0xFF);
		buf[writePos++] = (byte)((v >>> 0) & 0xFF);
	}

    public void writeLong(long v) {
		/* 8 bytes */
		buf[writePos++] = (byte)((v >>> 56) & 0xFF);
		buf[writePos++] = (byte)((v >>> 48) & 0xFF);
		buf[writePos++] = (byte)((v >>> 40) & 0xFF);
		buf[writePos++] = (byte)((v >>> 32) & 0xFF);
		buf[writePos++] = (byte)((v >>> 24) & 0xFF);
		buf[writePos++] = (byte)((v >>> 16) & 0xFF);
		buf[writePos++] = (byte)((v >>> 8) & 0xFF);
		buf[writePos++] = (byte)((v >>> 0) & 0xFF);
	}

    public void writeShort(int v) {
		/* 2 bytes */
		buf[writePos++] = (byte)((v >>> 8) & 0xFF);
		buf[writePos++] = (byte)((v >>> 0) & 0xFF);
	}

	/**
	 * The encoder makes two passes over the string: the first counts encoded bytes for the 2-byte
	 * prefix, and the second writes them. The character 0 falls outside 0x0001–0x007F and so takes
	 * two bytes. For example, "aé" writes 00 03 61 C3 A9.
	 */
	public void writeUTF(String s) {
		int i, c;

		int len = s.length();
		int bLen = 0;

		/* Find UTF length */
		for(i = 0; i < len; i++) {
			c = s.charAt(i);
			if ((c >= 0x0001) && (c <= 0x007F)) {
				bLen++;
			} else if (c > 0x07FF) {
				bLen += 3;
			} else {
				bLen += 2;
			}
		}

		//write two bytes here as the length of the coming string
		buf[writePos++] = (byte)((bLen >>> 8) & 0xFF);
		buf[writePos++] = (byte)((bLen >>> 0) & 0xFF);

		// ASCII fast path; stops at the first char needing a multibyte form and the loop below
		// resumes from that index.
		for(i = 0; i < len; i++) {
			c = s.charAt(i);
			if((c >= 0x0001) && (c <= 0x007F)) {
				buf[writePos++] = (byte)c;
			} else {
				break;
			}
		}
		
		for(; i < len; i++) {
			c = s.charAt(i);
			if ((c >= 0x0001) && (c <= 0x007F)) {
				buf[writePos++] = (byte)c;
			} else if (c > 0x07FF) {
				buf[writePos++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
				buf[writePos++] = (byte)(0x80 | ((c >> 6) & 0x3F));
				buf[writePos++] = (byte)(0x80 | ((c >> 0) & 0x3F));
			} else {
				buf[writePos++] = (byte)(0xC0 | ((c >> 6) & 0x1F));
				buf[writePos++] = (byte)(0x80 | ((c >> 0) & 0x3F));
			}
		}
	}

}
