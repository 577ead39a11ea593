package net.belralia.shared;

public class ByteBuf implements IPoolable
{
	private int		iBitPos;			// Bit accurate reading
	private byte[]	iBuf;
	private int		iGetPos;			// Byte position in buf
	private int		iLen;				// Length of valid data in buf

// PRIVATE METHODS

	private int peekBits(int requestedBits,int readOffsetInBits,boolean throwExceptionIfAtEndofStream) throws BiNuException
	{
		int byteCounter;
		int bytePosBuf;
		int bitPos;
		int result;
		long temp;
		boolean isSigned;

		// If they've asked for zero bits, return zero.

		if(requestedBits == 0)
			return(0);

		// If they've asked for more than 32 bits, throw the "too much data requested" error.

		if(requestedBits > 32)
			throw new BiNuException(ErrorCodes.ERROR_MAX_PEEK_EXCEEDED);

		// A negative bit count means a signed read.
		
		isSigned = requestedBits < 0 ? true : false;

		if(requestedBits < 0)
			requestedBits = -requestedBits;

		// If they've asked to go past the end of the buffer, throw the "at end of stream" error.

		if((throwExceptionIfAtEndofStream == true) && ((requestedBits + readOffsetInBits) > ((bytes() - 1) << 3) + (8 - iBitPos)))
			throw new BiNuException(ErrorCodes.ERROR_BUFFER_UNDERFLOW);

		// Get as many bytes as we need to read to get all the requested data. We
		// might not need a complete one of them:

		byteCounter = ((((iBitPos + readOffsetInBits) & 7) + requestedBits + 7) >>> 3);

		// Get the byte in the buffer at which to start the shifting.

		bytePosBuf = (iBitPos + readOffsetInBits) >>> 3;

		// Pick up as many bytes as we'll need to read to get the data we need.

		temp = 0;

		while(byteCounter > 0)
		{
			temp <<= 8;
			// The index wraps modulo the array length, so a read can run past the end and continue
			// from index 0.
			temp |= (iBuf[(iGetPos + bytePosBuf) % iBuf .length]) & 0xFF;
			bytePosBuf++;
			byteCounter--;
		}

	    // Now how much do we right shift to get the data we need at the bottom of the
		// long. We're looking to see if the last byte collected has any data tacked onto the
		// end.
		
		bitPos = (iBitPos + readOffsetInBits + requestedBits) & 7;

		if(bitPos != 0)
			temp >>= (8 - bitPos);

		// Mask off any bits above the ones requested.

		result = (int)(temp & ((1L << requestedBits) - 1));

		if(isSigned == true)
		{
			int sign;

			// Sign extend the value from its top requested bit.

			sign = 1 << (requestedBits - 1);

			// Sign-extends the value. For 4 bits, 0b1110 gives (14^8)-8 = -2.
			result = (result ^ sign) - sign;
		}

		return(result);
	}

// PUBLIC METHODS
	
	public ByteBuf()
	{
	}

	public ByteBuf(byte[] buf)
	{
		initialise(buf);
	}

	public int bytes()
	{
		return(iLen - iGetPos);
	}

	public void initialise(byte[] buf)
	{
		iBuf = buf;

		if(iBuf == null)
			reset(0);
		else
			reset(buf.length);
	}

	public void initialise(byte[] buf,int length)
	{
		iBuf = buf;
		reset(length);
	}

	public int peekBits(int requestedBits, int readOffsetInBits) throws BiNuException
	{
		return(peekBits(requestedBits,readOffsetInBits,true));
	}

	public int readBits(int requestedBits) throws BiNuException
	{
		int value;

		// A read past the valid data throws the end of stream error (-3).
		value = peekBits(requestedBits,0,true);

		if(requestedBits < 0)
			requestedBits = -requestedBits;

		iGetPos += (iBitPos + requestedBits) >>> 3;
		iBitPos = (iBitPos + requestedBits) & 0x07;

		return(value);
	}

	public byte readBitsAsByte(int requestedBits) throws BiNuException
	{
		return((byte)readBits(requestedBits));
	}

	public void readBytes(byte[] dest,int len) throws BiNuException
	{
		skipPadBits();

		// This check uses the array length, while the next check uses the bytes still unread.
		if(len > iBuf.length)
			throw new BiNuException(ErrorCodes.ERROR_BUFFER_TOO_SMALL);

		if(len > bytes())
			throw new BiNuException(ErrorCodes.ERROR_BUFFER_UNDERFLOW);

		System.arraycopy(iBuf,iGetPos,dest,0,len);

		iGetPos += len;
	}

	public long readLong() throws BiNuException
	{
		long value;
		int counter;
		byte bytes[];

		bytes = new byte[8];
		value = 0;

		readBytes(bytes,8);

		for(counter = 0;counter < 8;counter++)
			value = (value << 8) | (((int)bytes[counter]) & 0xFF);

		return(value);
	}
	
	public void reset()
	{
		reset(0);
	}
	
	public void reset(int length)
	{
		iBitPos = 0;
		iGetPos = 0;
		iLen = length;
	}

	public void skipPadBits()
	{
		// Skip the rest of a partly read byte so the next read is byte aligned.

		if(iBitPos != 0)
		{
			iGetPos++;
			iBitPos = 0;
		}
	}
}
