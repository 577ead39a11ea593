package net.belralia.client;

import java.util.zip.GZIPInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

public class Utilities
{
	private static final char CR = (char)0x0A;
	private static final char SPC = (char)0x20;
	private static final char NULL_CHAR = (char)0x00;

	/**
	 * Maps a 2-bit alpha value (0-3) to the top byte of an ARGB value.
	 */
	public static final int[] cAlphaMap = { 0x00000000, 0x56000000, 0xAC000000, 0xFF000000 };
	/**
	 * Maps a 3-bit component value (0-7) to 8 bits. For example, 3 maps to 0x6D, which is 109.
	 */
	public static final int[] cColorMap = { 0x00, 0x24, 0x49, 0x6D, 0x92, 0xB6, 0xDB, 0xFF };

	/**
	 * Private default constructor - all access to static methods is via the class name
	 */
	private Utilities()
	{
		super();
	}

	/**
	 * Counts the set bits in the lower 24 bits of the navigation map.
	 * 
	 * @param map
	 * @return
	 */
	public static int bitsInNavigationMap(int map)
	{
		int count = 0;
		int m = 1;
		
		// Only bits 0-23 are counted, so the top byte of map is ignored.
		for (int i = 0; i < 24; i++)
		{
			if ((map & m) != 0)
			{
				count++;
			}
			m = m << 1;
		}
		return count;
		
	}
	
	/**
	 * Throws an OutOfMemoryError when free memory is at or below the threshold and a
	 * test allocation fails.
	 * 
	 * @throws OutOfMemoryError
	 */
	public static void checkForOOM() throws OutOfMemoryError
	{
		int threshold = AppParameters.OOM_THRESHOLD;

		// Free memory at or below the threshold alone is not treated as out of memory. A test
		// allocation of twice the threshold decides.
		if (Statistics.sampleMemory() <= threshold)
		{
			// Check if we can allocate twice the threshold. If not then OOM else back to caller
			boolean oom = true;
			try
			{
				byte[] buf = new byte[threshold * 2];
				buf = null;
				oom = false;
			}
			catch (OutOfMemoryError e)
			{
				// Ignored. Handled below
			}
			if (oom)
			{
				throw new OutOfMemoryError();			
			}
		}
	}

	/**
	 * Creates the segment matching the packet's sub type.
	 * 
	 * @param payload
	 * @return
	 * @throws BiNuException
	 */
	public static SegmentBase createSegment(PUPRawPacket payload) throws BiNuException
	{
		SegmentBase segment = null;

		// Each component sub type selects a segment class. Any other value throws
		// ERROR_INVALID_SEGMENT_SUB_TYPE.
		switch (payload.iSubType)
		{
			case ClientEnumerations.COMPONENT_DISPLAY_SEG:
			{
				segment = new DisplaySegment(payload);
				break;
			}
			case ClientEnumerations.COMPONENT_MENU_SEG:
			{
				segment = new MenuSegment(payload);
				break;
			}
			case ClientEnumerations.COMPONENT_TXTENTRY_SEG:
			{
				segment = new TextEntrySegment(payload);
				break;
			}
			case ClientEnumerations.COMPONENT_SCROLL_AREA:
			{
				segment = new ScrollArea(payload);
				break;
			}
			case ClientEnumerations.COMPONENT_SCROLL_BAR:
			{
				segment = new ScrollBar(payload);
				break;
			}
			case ClientEnumerations.COMPONENT_EXTERNAL:
			{
				segment = new ExternalAppSegment(payload);
				break;
			}
			case ClientEnumerations.COMPONENT_REPLACEMENT:
			{
				segment = new ReplaceableSegment(payload);
				break;	
			}
			default:
			{
				throw new BiNuException(ErrorCodes.ERROR_INVALID_SEGMENT_SUB_TYPE);
			}
		}
		return segment;
	}

	/**
	 * Percent-encodes line breaks, '%', ',' and non-ASCII characters.
	 * 
	 * @param source
	 * @return
	 * @throws BiNuException
	 */
	public static String encode(String source) throws BiNuException
	{
		StringBuffer sb = new StringBuffer();
		if (source != null)
		{
			try
			{
				char[] chars = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
				// Surrounding whitespace is trimmed; every other character is kept.
				source = source.trim();
				int maxlen = source.length();
				for (int i = 0; i < maxlen; i++)
				{
					char next = source.charAt(i);

					// Characters outside 0x01-0x7F are written as percent-encoded UTF-8
					if (next < 0x01 || next > 0x7F)
					{
						byte[] bytes = new String(new char[]{next}).getBytes("UTF-8");
						for (int j = 0; j < bytes.length; j++)
						{
							sb.append('%');
							// The shift sign-extends negative bytes. The 0x0F mask keeps only the
							// high nibble.
							sb.append(chars[(bytes[j] >> 4) & 0x0F]);
							sb.append(chars[bytes[j] & 0x0F]);
						}
						continue;
					}

					// Write out characters
					switch (next)
					{
						case CR:
						{
							sb.append("%0A");
							break;
						}
						case ',':
						{
							sb.append("%2C");
							break;
						}
						case '\r':
						{
							sb.append("%0D");
							break;
						}
						case '%':
						{
							sb.append("%25");
							break;
						}
						default:
						{
							sb.append(next);
						}
					}
				}
			}
			catch (Exception e)
			{
				throw new BiNuException(ErrorCodes.ERROR_ENCODING_NOT_SUPPORTED);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Finds the next space or line break from startIndex, storing its kind in breakType[0].
	 * 
	 * @param text
	 * @param startIndex
	 * @param breakType
	 * @return the index of the break, or -1 if there is none
	 */
	private static int findNextWordBreak(String text, int startIndex, char[] breakType)
	{
		int wordBreak = text.indexOf(SPC, startIndex);
		int lineBreak = text.indexOf(CR, startIndex);

		// When a space and a line break both follow startIndex, the earlier of the two wins.
		if (wordBreak != -1)
		{
			breakType[0] = SPC;
			if ((lineBreak != -1) && (lineBreak < wordBreak))
			{
				breakType[0] = CR;
				wordBreak = lineBreak;
			}
		}
		else
		{
			if (lineBreak != -1)
			{
				breakType[0] = CR;
				wordBreak = lineBreak;
			}
			else
			{
				breakType[0] = NULL_CHAR;
				wordBreak = -1;
			}
		}
		return wordBreak;
	}

	/**
	 * Returns the context of the segment in the segment list, or -1 if not found.
	 * 
	 * @param segmentId
	 * @param segmentList
	 * @return
	 */
	public static int findSegmentContextType(int segmentId, int[] segmentList)
	{
		int segmentContext = -1;

		// The list is a flat array of 5-int entries, with the context at offset 0 and the segment
		// id at offset 1.
		for (int i = 0; i < segmentList.length; i += 5)
		{
			if (segmentList[i + 1] == segmentId)
			{
				segmentContext = segmentList[i];
				break;
			}
		}
		return segmentContext;
	}

	/**
	 * Returns the index of the segment id in the segment list, or -1 if not found.
	 * 
	 * @param segmentId
	 * @param segmentList
	 * @return
	 */
	public static int findSegmentIndex(int segmentId, int[] segmentList)
	{
		int segmentIndex = -1;

		for (int i = 0; i < segmentList.length; i += 5)
		{
			if (segmentList[i + 1] == segmentId)
			{
				// The returned index points at the id slot of the entry, not at the start of the
				// entry.
				segmentIndex = i + 1;
				break;
			}
		}
		return segmentIndex;
	}

	/**
	 * Creates an sRGB color value from three 3-bit components.
	 * 
	 * Colors <B>are</B> searched via a lookup table, but the
	 * table is calculated by the following logic ROUND(255/7) -
	 * which corresponds to one of the most accurate ways of mapping
	 * between 3 bit and 8 bit color for the red/green/blue bands
	 * 
	 * 
	 * @param red
	 * @param green
	 * @param blue
	 * @return
	 */
	public static int makeColor(int red,int green, int blue)
	{
		// Each component must be 0-7. Other values throw ArrayIndexOutOfBoundsException.
		return (cColorMap[red] << 16) | (cColorMap[green] << 8) | cColorMap[blue];
	}

	/**
	 * Takes a valid mask and returns the index in the compressed array of items
	 * for that key. If it cannot be found then -2 is returned
	 * 
	 * @param keyIndex
	 * @param map
	 * @return
	 */
	public static int mapKeyToIndex(int keyIndex, int map)
	{
		int index = -2;
		// Key 0 is bit 23, the highest of the 24 bits. The index counts the set bits for keys
		// before keyIndex. Example: with map 0xA00000 and keyIndex 2, the result is 1.
		if (((0x00800000 >> keyIndex) & map) == 0)
		{
			index = -2;
		}
		else
		{
			index = 0;
			for (int i = 0; i < keyIndex; i++)
			{
				if (((0x00800000 >> i) & map) != 0)
				{
					index++;
				}
			}	
		}
		return index;
	}

	/**
	 * For audio capture the subscriberinstruction may specify an encoding scheme. If this value
	 * exists then it shall be returned else we will return the default for tones and music
	 * 
	 * @param content
	 * @return
	 */
	public static String parseAudioEncodings(String content)
	{
		if (content != null)
		{
			boolean done = false;
			StringBuffer sb = new StringBuffer();
			int p = 0;
			while (!done)
			{
				// Collects every value between an '=' and the next space, or the end of the string.
				p = content.indexOf("=", p);
				if (p == -1)
				{
					done = true;
				}
				else
				{
					int q = content.indexOf(" ", p + 1);
					if (q == -1)
					{
						sb.append(content.substring(p + 1));
						done = true;
					}
					else
					{
						sb.append(content.substring(p + 1, q)).append(" ");
						p = q;
					}
				}
			}
			String encoding = sb.toString();
			System.out.println("Encodings = " + encoding);	
			return encoding;
		}
		return "audio/x-tone-seq audio/midi";  
	}

	/**
	 * Reads the segment information for the given number of segments.
	 * 
	 * @param numberSegments
	 * @param source
	 * @return
	 * @throws BiNuException
	 */
	public static int[] readSegmentList(int numberSegments, ByteBuf source) throws BiNuException
	{
		// Fields are packed as 2, 12 and 1 bits, then two 11-bit values read with a negative
		// width.
		int[] data = new int[numberSegments * 5];
		for (int i = 0; i < data.length; i += 5)
		{
			// Read segment information: [0]=Context, [1] = Segment Id, [2] = Pending Changes, [3] = X Origin, [4] = Y Origin
			data[i] = source.readBits(2);
			data[i + 1] = source.readBits(12);
			data[i + 2] = source.readBits(1);
			data[i + 3] = source.readBits(-11);
			data[i + 4] = source.readBits(-11);
		}
		return data;
	}
	
	/**
	 * Release references to objects where possible
	 * 
	 * @param array
	 */
	public static void resetArray(Object[] array)
	{
		for (int i = 0; i < array.length; i++)
		{
			array[i] = null;
		}
	}
	
	/**
	 * Split the phrase or word into pieces that will fit in the space available. This means we
	 * do not have to use a TextField but instead draw one line or word at a time in the requested
	 * font
	 * 
	 * @param phrase
	 * @param textMeasurer
	 * @param width
	 * @return
	 */
	private static Vector split(String phrase, ITextMeasurer textMeasurer, int width)
	{
		Vector pieces = new Vector();
		
		if (phrase != null)
		{
			String piece = "";
			boolean done = false;
			char[] breakType = new char[1];
			for (int i = 0; !done;)
			{
				int wordBreak = Utilities.findNextWordBreak(phrase, i, breakType);
				String sample = "";
				if (wordBreak == -1)
				{
					sample = phrase.substring(i);
					done = true;
				}
				else
				{
					sample = phrase.substring(i, wordBreak);
				}
				
				// The +1 leaves room for the space joining piece and sample. The fit test uses <
				// width, so a line exactly as wide as width still breaks.
				int pieceWidth = textMeasurer.getTextWidth(piece);
				int sampleWidth = textMeasurer.getTextWidth(sample);
				
				if ((pieceWidth + sampleWidth + 1) < width)
				{
					piece = piece + (piece.length() == 0 ? "" : " ") + sample;
				}
				else
				{
					// Current sample does not fit on the line. Write out current
					// piece, if any, and reset the sample
					if (piece.length() > 0)
					{
						pieces.addElement(piece);
					}
					piece = sample;
				}

				// If we have hit a new line character then write out the current
				// piece of text and reset
				if (breakType[0] == CR)
				{
					pieces.addElement(piece);
					piece = "";
				}
				
				// Pick up left over piece on the last pass
				if (done)
				{
					pieces.addElement(piece);				
				}
				// At the end wordBreak is -1, so i becomes 0. This is harmless because done ends
				// the loop.
				i = wordBreak + 1;
			}
		}
		return pieces;
	}
	
	public static String[] splitToArray(String phrase, ITextMeasurer textMeasurer, int width)
	{
		Vector v = Utilities.split(phrase, textMeasurer, width);
		String[] array = new String[v.size()];
		for (int i = 0; i < array.length; i++)
		{
			array[i] = (String)v.elementAt(i);
		}
		return array;
	}

	public static String stdDumpMemory()
	{
		return Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory();
	}
	
	public static String stringFromUTF8(byte[] array)
	{
		String rc = null;
		try
		{
			rc = new String(array, "UTF-8");
		}
		catch (OutOfMemoryError e)
		{
			// null result returned
		}
		catch (Exception e)
		{
			// null result returned
		}
		return rc;
	}

	/**
	 * Uncompresses the provided GZIP data.
	 *
	 * @param inputData  The input data.
	 * @return The uncompressed version of the provided data, or null if GZIP is unavailable.
	 *
	 * @exception BiNuException If an I/O Exception occurred during decompression.
	 */
	public static byte[] unzip(byte[] inputData) throws BiNuException, OutOfMemoryError 
	{
		GZIPInputStream gin = null;
		byte[] outputData = null;

		try
		{
			byte[] buf = new byte[512];
			ByteArrayInputStream in = new ByteArrayInputStream(inputData);
		    gin = new GZIPInputStream(in);
		    ByteArrayOutputStream out = new ByteArrayOutputStream();

		    int totalLength = 0;
			while (true)
			{
				int len = gin.read(buf);
				if(len == -1)
				{
					break;
				}
				out.write(buf, 0, len);
				totalLength += len;
			}
			outputData = out.toByteArray();
		    out.close();
		}
		catch (NoClassDefFoundError e)
		{
			// The GZIP class is not available on this device; null is returned
		}	
		catch (IOException e)
		{
			throw new BiNuException(ErrorCodes.ERROR_UNZIP_FAILED);
		}
		finally
		{
			if (gin != null)
			{
				try
				{
					gin.close();
				}
				catch (IOException e)
				{
					// Ignored
				}
			}
		}
		return outputData;
	}
	
	public long getFreeMemory()
	{
		return Runtime.getRuntime().freeMemory();
	}
}
