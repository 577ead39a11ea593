/*
 * Packs values most significant bit first into a growing byte stream. writeBits keeps leftover
 * bits in a partial byte, byteAlign flushes it padded with zeros, and writeInt and writeLong align
 * first, then write big-endian. getInstance returns one shared writer reset on every call, so each
 * user must take getBytes before the next getInstance.
 */
package net.belralia.shared;

import java.io.ByteArrayOutputStream;

public class ByteBufferWriter
{
	private static ByteBufferWriter instance;
	
	/**
	 * iBitOffs counts the bits held in iIncomplteByte, which keeps them in its top bits; both are
	 * 0 when aligned.
	 */
	private int	 					iBitOffs;			// Bit offset of next write
	private int						iIncomplteByte;
	private ByteArrayOutputStream 	iBuf;
	private byte[]					longBytes;
	private byte[]					intBytes;

// PRIVATE METHODS

	private void reset()
	{
		iBitOffs = 0;
		iIncomplteByte = 0;
		iBuf.reset();
	}

// PUBLIC METHODS

	public static ByteBufferWriter getInstance()
	{
		if(instance == null)
			instance = new ByteBufferWriter();
		
		instance.reset();

		return(instance);
	}
	
	public ByteBufferWriter()
	{
		iBuf = new ByteArrayOutputStream();

		longBytes = new byte[8];
		intBytes = new byte[4];
	}

	public void byteAlign()
	{
		if(iBitOffs != 0)
		{
			iBuf.write(iIncomplteByte);
			iIncomplteByte = 0;
			iBitOffs = 0;
		}
	}

	public byte[] getBytes()
	{
		return(iBuf.toByteArray());
	}

	public void writeBits(int data,int requestedBits)
	{
		long v;
		int incompleteBits;
		int completeBytes;
		int counter;

		// Moves the pending bits of the partial byte back down and places the new data below them,
		// both taken unsigned and shifted as a long so that 32 bits and a top bit set keep them.
		v = (((long)(iIncomplteByte & 0xFF) >> (8 - iBitOffs)) << requestedBits) | (data & 0xFFFFFFFFL);
		// data must fit in requestedBits, since higher bits are not masked. Example: with 101
		// pending (0xA0, offset 3) and 7 bits 0x7F, v is 1011111111; offset becomes 2, partial
		// byte 0xC0, and 0xBF is written.
		incompleteBits = iBitOffs + requestedBits;
		iBitOffs = incompleteBits % 8;

		if(iBitOffs > 0)
		{
			iIncomplteByte = (byte)(((1 << iBitOffs) - 1) & v);
			iIncomplteByte <<= (8 - iBitOffs );
			v >>= iBitOffs;
			incompleteBits -= iBitOffs;
		}

		completeBytes = (incompleteBits >> 3);

		if(completeBytes > 0)
		{
			byte[] temp;
			
			temp = new byte[completeBytes];

			for(counter = completeBytes - 1;counter >= 0;counter--)
			{
				temp[counter] = (byte)(0xffL & v);
				v >>= 8;
			}

			iBuf.write(temp,0,temp.length);
		}
	}

	public void writeBytes(byte[] bytes,int length)
	{
		int counter;

		// When unaligned, each byte goes through writeBits as 8 bits so the pending bits stay in
		// front of it.
		if(iBitOffs == 0)
			iBuf.write(bytes,0,length);
		else
			for(counter = 0;counter < length;counter++)
				writeBits(bytes[counter] & 0xFF,8);
	}
	
	public void writeInt(int value)
	{
		int counter;
		
		byteAlign();

		for(counter = 3;counter >= 0;counter--)
		{
			intBytes[counter] = (byte)(value & 0xFF);
			value >>= 8;
		}

		iBuf.write(intBytes,0,intBytes.length);
	}

	public void writeLong(long value)
	{
		int counter;

		byteAlign();

		for(counter = 7;counter >= 0;counter--)
		{
			longBytes[counter] = (byte)(0xffL & value);
			value >>= 8;
		}

		iBuf.write(longBytes,0,longBytes.length);
	}
}
