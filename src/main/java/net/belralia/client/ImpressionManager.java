/*
 * Keeps track of the segments, dictionaries, payloads and glyphs that the current impression
 * needs, caching those the engine can supply and queueing the ids of those it cannot.
 * onNewImpression clears all state and walks the impression's segment set through prepareComponent
 * and prepareSegment, which fetch each segment and then its scroll-area children, payloads and
 * dictionary. Ids that could not be fetched are kept in missing lists, and the get*Requests
 * methods drain those lists in batches. The on*Received callbacks clear a missing entry and
 * prepare the resource again once it arrives. Every public method is synchronized on the manager,
 * so the shared arrays are changed by one thread at a time.
 */
package net.belralia.client;

import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPDictPacket;
import net.belralia.client.comms.protocol.pup.PUPImgSeqPacket;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPRawTextPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;

public class ImpressionManager
{
	private IEngine engine;
	private UIEngine uiEngine;
	private Impression currentImpression;
	/**
	 * Cache slot arrays in which a null element is a free slot; each id should occupy at most one
	 * slot, because the add methods replace an existing entry before they use a free one.
	 */
	private SegmentBase[] segments;
	private PUPDictPacket[] dictionaries;
	private PUPPayloadPacket[] payloads;

	/**
	 * Ids the current impression has asked for, whether or not they are cached; FREE_VALUE marks
	 * an unused slot.
	 */
	private int[] requiredSegmentIds;
	private int[] requiredDictionaryIds;
	private int[] requiredPayloadIds;
	private int[] requiredGlyphIds;
	/**
	 * Ids that the engine could not supply, waiting to be requested; addMissingResource narrows
	 * each id to a short before storing it.
	 */
	private short[] missingSegments;
	private short[] missingPayloads;
	private short[] missingDictionaries;
	private short[] missingGlyphs;
	/**
	 * Reusable output buffers filled by getRequests; only the first requestCount[0] entries of a
	 * call are meaningful, and the rest keep values from earlier calls.
	 */
	private short[] payloadRequestIds;
	private short[] segmentRequestIds;
	private short[] glyphRequestIds;
	private short[] dictionaryRequestIds;

	/**
	 * The number of segments associated with the current impression without
	 * taking into account those contained by scroll areas.
	 */
	private int cntImpressionSegments;

	/**
	 * The number of segments associated with the current scroll area.
	 */
	private int cntScrollAreaSegments;

	/**
	 * Sentinel for empty slots in the int and short id lists, so an id equal to -1 cannot be told
	 * apart from a free slot.
	 */
	final private int FREE_VALUE = -1;
	final private int MAX_PAYLOADS = AppParameters.IMPRESSION_MGR_MAX_PAYLOADS;
	final private int MAX_MISSING_GLYPHS = AppParameters.IMPRESSION_MGR_MAX_MISSING_GLYPHS;
	final private int MAX_SEGMENTS = AppParameters.IMPRESSION_MGR_MAX_SEGMENTS;
	final private int MAX_DICTIONARIES = AppParameters.IMPRESSION_MGR_MAX_DICTIONARIES;

	/**
	 * Request buffer lengths, fixed at construction, which cap how many ids a single get*Requests
	 * call can return.
	 */
	final private int MAX_PAYLOAD_REQUESTS;
	final private int MAX_SEGMENT_REQUESTS;
	final private int MAX_GLYPH_REQUESTS;
	final private int MAX_DICTIONARY_REQUESTS;

	public ImpressionManager(IEngine engine, UIEngine uiEngine)
	{
		MAX_PAYLOAD_REQUESTS = AppParameters.PAYLOAD_REQUESTS_QUEUE_SIZE;
		MAX_SEGMENT_REQUESTS = AppParameters.SEGMENT_REQUESTS_QUEUE_SIZE;
		MAX_GLYPH_REQUESTS = AppParameters.GLYPH_REQUESTS_QUEUE_SIZE;
		MAX_DICTIONARY_REQUESTS = AppParameters.DICTIONARY_REQUESTS_QUEUE_SIZE;

		this.engine = engine;

		this.uiEngine = uiEngine;

		// Each required list starts with the same length as its cache, and the resize methods keep
		// the two lengths equal for segments and dictionaries.
		this.requiredSegmentIds = makeArray(MAX_SEGMENTS);

		this.requiredDictionaryIds = makeArray(MAX_DICTIONARIES);

		this.requiredPayloadIds = makeArray(MAX_PAYLOADS);

		this.requiredGlyphIds = makeArray(MAX_MISSING_GLYPHS);

		this.segments = new SegmentBase[MAX_SEGMENTS];

		this.dictionaries = new PUPDictPacket[MAX_DICTIONARIES];

		this.payloads = new PUPPayloadPacket[MAX_PAYLOADS];

		this.missingSegments = makeMissingList(MAX_SEGMENTS);

		this.missingPayloads = makeMissingList(MAX_PAYLOADS);

		this.missingDictionaries = makeMissingList(MAX_DICTIONARIES);

		this.missingGlyphs = makeMissingList(MAX_MISSING_GLYPHS);

		this.payloadRequestIds = new short[MAX_PAYLOAD_REQUESTS];

		this.segmentRequestIds = new short[MAX_SEGMENT_REQUESTS];

		this.glyphRequestIds = new short[MAX_GLYPH_REQUESTS];

		this.dictionaryRequestIds = new short[MAX_DICTIONARY_REQUESTS];
	} // Constructor

	/**
	 * One pass finds both the first free slot and any cached dictionary with the same id.
	 * Replacing the match is preferred, so a re-received dictionary never takes a second slot. The
	 * method returns false only when there is no match and no free slot, and the dictionary is
	 * then dropped.
	 */
	private synchronized boolean addDictionary(PUPDictPacket dictionaryData)
	{
		int foundIndex = -1;
		int freeIndex = -1;

		for(int i = 0; i < this.dictionaries.length; ++i)
		{
			PUPDictPacket dictionary = this.dictionaries[i];

			if(dictionary == null)
			{
				if(freeIndex == -1)
					freeIndex = i;
			}
			else
			{
				if(dictionary.iId == dictionaryData.iId)
					foundIndex = i;
			}

			// The scan stops early only once both a free slot and a match have been seen;
			// otherwise it runs to the end.
			if(freeIndex != -1 && foundIndex != -1)
				break;
		}

		boolean isAdded;

		if(foundIndex != -1)
		{
			this.dictionaries[foundIndex] = dictionaryData;

			isAdded = true;
		}
		else
		{
			if(freeIndex != -1)
			{
				this.dictionaries[freeIndex] = dictionaryData;

				isAdded = true;
			}
			else
				isAdded = false;
		} // if

		return isAdded;
	} // addDictionary

	/**
	 * Appends the id only if it is not already listed and a free slot exists, so each missing id
	 * is requested once. A full list drops the id without any signal. The UI engine is notified
	 * only when an id is actually added.
	 */
	private synchronized void addMissingResource(int id, short[] ids) throws BiNuException
	{
		int foundIndex = -1;
		int freeIndex = -1;

		for(int i = 0; i < ids.length; ++i)
		{
			short currentId = ids[i];

			if(currentId == FREE_VALUE)
			{
				if(freeIndex == -1)
					freeIndex = i;
			}
			else
			{
				if(currentId == id)
					foundIndex = i;
			} // if

			if(freeIndex != -1 && foundIndex != -1)
				break;
		} // for

		if(foundIndex == -1 && freeIndex != -1)
		{
			// The narrowing cast keeps only the low 16 bits of the id.
			ids[freeIndex] = (short)id;

			this.uiEngine.onResourceRequestAdded();
		} // if
	} // addMissingResource

	/**
	 * Same slot search as addDictionary: an existing payload with the same id is overwritten,
	 * otherwise the first null slot is used, and false means the cache is full.
	 */
	private synchronized boolean addPayload(PUPPayloadPacket payload)
	{
		int foundIndex = -1;
		int freeIndex = -1;

		for(int i = 0; i < this.payloads.length; ++i)
		{
			PUPPayloadPacket currentPayload = this.payloads[i];

			if(currentPayload == null)
			{
				if(freeIndex == -1)
					freeIndex = i;
			}
			else
			{
				if(currentPayload.iId == payload.iId)
					foundIndex = i;
			}

			if(freeIndex != -1 && foundIndex != -1)
				break;
		} // for

		boolean isAdded;

		if(foundIndex != -1)
		{
			this.payloads[foundIndex] = payload;

			isAdded = true;
		}
		else
		{
			if(freeIndex != -1)
			{
				this.payloads[freeIndex] = payload;

				isAdded = true;
			}
			else
				isAdded = false;
		} // if

		return isAdded;
	} // addPayload

	/**
	 * Same slot search as addDictionary, keyed on the segment id.
	 */
	private synchronized boolean addSegment(SegmentBase segment)
	{
		int foundIndex = -1;
		int freeIndex = -1;

		for(int i = 0; i < this.segments.length; ++i)
		{
			SegmentBase currentSegment = this.segments[i];

			if(currentSegment == null)
			{
				if(freeIndex == -1)
					freeIndex = i;
			}
			else
			{
				if(currentSegment.iId == segment.iId)
					foundIndex = i;
			}

			if(freeIndex != -1 && foundIndex != -1)
				break;
		} // for

		boolean isAdded;

		if(foundIndex != -1)
		{
			this.segments[foundIndex] = segment;

			isAdded = true;
		}
		else
		{
			if(freeIndex != -1)
			{
				this.segments[freeIndex] = segment;

				isAdded = true;
			}
			else
				isAdded = false;
		}

		return isAdded;
	} // addSegment

	/**
	 * Returns true only when the id is newly recorded; false means it was already present or the
	 * list is full. It takes no lock itself, and every caller shown is synchronized.
	 */
	private boolean addToRequired(int id, int[] ids)
	{
		int foundIndex = -1;
		int freeIndex = -1;

		for(int i = 0; i < ids.length; ++i)
		{
			int currentId = ids[i];

			if(currentId == FREE_VALUE)
			{
				if(freeIndex == -1)
					freeIndex = i;
			}
			else
			{
				if(currentId == id)
					foundIndex = i;
			}

			if(freeIndex != -1 && foundIndex != -1)
				break;
		} // for

		boolean isAdded;

		if(foundIndex == -1 && freeIndex != -1)
		{
			ids[freeIndex] = id;

			isAdded = true;
		}
		else
			isAdded = false;

		return isAdded;
	} // addToRequired

	/**
	 * Looks for and returns the dictionary associated with the given dictionary
	 * id.
	 * @param dictionaryId
	 *            The dictionary id.
	 * @return The found dictionary or null if not found.
	 */
	private synchronized PUPDictPacket findDictionary(int dictionaryId)
	{
		PUPDictPacket dictionary = null;

		for(int i = 0; i < this.dictionaries.length; ++i)
		{
			PUPDictPacket possibleDictionary = this.dictionaries[i];

			if(possibleDictionary != null)
			{
				if(possibleDictionary.iId == dictionaryId)
				{
					dictionary = possibleDictionary;

					break;
				} // if
			} // if
		} // for

		return dictionary;
	} // findDictionary

	/**
	 * Linear scan of the payload cache that returns the first payload with the id, or null.
	 */
	private synchronized PUPPayloadPacket findPayload(int payloadId)
	{
		PUPPayloadPacket payload = null;

		for(int i = 0; i < this.payloads.length; ++i)
		{
			PUPPayloadPacket possiblePayload = this.payloads[i];

			if(possiblePayload != null)
			{
				if(possiblePayload.iId == payloadId)
				{
					payload = possiblePayload;

					break;
				} // if
			} // if
		} // for

		return payload;
	} // findPayload

	/**
	 * Looks for and returns the segment associated with the given segment id.
	 * @param segmentId
	 *            The segment id.
	 * @return The segment with the given segment id or null if not found.
	 */
	private synchronized SegmentBase findSegment(int segmentId)
	{
		SegmentBase segment = null;

		for(int i = 0; i < this.segments.length; ++i)
		{
			SegmentBase possibleSegment = this.segments[i];

			if(possibleSegment != null)
			{
				if(possibleSegment.iId == segmentId)
				{
					segment = possibleSegment;

					break;
				} // if
			} // if
		} // for

		return segment;
	} // findSegment

	/**
	 * Gets a set of ids from the resources required by the UI framework but not
	 * in memory currently. The returned ids are freed in the given list.
	 * @param requests
	 *            The array into which the ids are to be placed.
	 * @param requestCount
	 *            On return this array will contain a single value giving the
	 *            number of requests returned.
	 * @param requiredResourceIds
	 *            An array of ids representing the resources that are currently
	 *            missing.
	 */
	private synchronized void getRequests(short[] requests, int[] requestCount, short[] requiredResourceIds)
	{
		int requestIndex = 0;

		for(int i = 0; i < requiredResourceIds.length; ++i)
		{
			short requiredResourceId = requiredResourceIds[i];

			if(requiredResourceId != FREE_VALUE)
			{
				requests[requestIndex] = requiredResourceId;

				requiredResourceIds[i] = FREE_VALUE;

				if(++requestIndex == requests.length)
					break;
			} // if
		} // for

		requestCount[0] = requestIndex;
	} // getRequests

	/**
	 * Returns the index of the first slot equal to id, or -1.
	 */
	private int indexOfRequired(int id, int[] ids)
	{
		int index = -1;

		for(int i = 0; i < ids.length; ++i)
		{
			if(ids[i] == id)
			{
				index = i;

				break;
			} // if
		} // for

		return index;
	} // indexOfRequired

	private int[] makeArray(int size)
	{
		int[] ids = new int[size];

		for(int i = 0; i < ids.length; ++i)
			ids[i] = FREE_VALUE;

		return ids;
	} // makeArray

	private short[] makeMissingList(int length)
	{
		short[] ids = new short[length];

		for(int i = 0; i < ids.length; ++i)
			ids[i] = FREE_VALUE;

		return ids;
	} // makeMissingList

	/**
	 * Walks a flat set in groups of five ints: element i+1 is the segment id, and elements i+3 and
	 * i+4 are offsets added to (x, y). Any exception, including an index past the end when the
	 * length is not a multiple of five, ends the walk silently, and the remaining entries are left
	 * unprepared.
	 */
	private void prepareComponent(int x, int y, int[] components)
	{
		try
		{
			for(int i = 0; i < components.length; i += 5)
			{
				SegmentBase segment = prepareSegment(components[i + 1]);

				if(segment != null)
				{
					int realX = components[i + 3] + x;
					int realY = components[i + 4] + y;

					switch(segment.iType)
					{
						// Scroll areas lay out their child segments relative to the scroll
						// area's absolute position.
						case ClientEnumerations.COMPONENT_SCROLL_AREA:
						{
							// prepareSegment has already prepared this scroll area at (0, 0), so
							// it is prepared a second time here at its absolute position.
							prepareScrollArea(realX, realY, (ScrollArea)segment);
							break;
						}
					} // switch
				} // if
			} // for
		}
		catch(Exception ex)
		{
		}
	} // prepareComponent

	/**
	 * Records the id as required before asking the engine, so that onDictionaryReceived later
	 * treats it as required. An unavailable dictionary is queued as missing and null is returned.
	 * Exceptions are swallowed.
	 */
	private synchronized PUPDictPacket prepareDictionary(int dictionaryId)
	{
		PUPDictPacket dictionary = null;

		try
		{
			addToRequired(dictionaryId, this.requiredDictionaryIds);

			dictionary = this.engine.getDictionary(dictionaryId);

			if(dictionary != null)
				addDictionary(dictionary);
			else
				addMissingResource(dictionaryId, this.missingDictionaries);
		}
		catch(Exception ex)
		{
		} // try

		return dictionary;
	} // prepareDictionary

	/**
	 * Only records the image id in the shared required payload list. It neither fetches the image
	 * nor queues it as missing.
	 */
	private synchronized void prepareImage(int iImageId)
	{
		try
		{
			addToRequired(iImageId, this.requiredPayloadIds);
		}
		catch(Exception ex)
		{
		} // try
	} // prepareImage

	/**
	 * Records the id as required, then caches the payload if the engine has it or queues it
	 * through addMissingPayloadId if not. It returns null when the payload is absent or an
	 * exception was swallowed.
	 */
	private synchronized PUPPayloadPacket preparePayload(int payloadId)
	{
		PUPPayloadPacket payload = null;

		try
		{
			addToRequired(payloadId, this.requiredPayloadIds);

			payload = this.engine.getPayload(payloadId);

			if(payload != null)
				addPayload(payload);
			else
				addMissingPayloadId(payloadId);
		}
		catch(Exception ex)
		{
		} // try

		return payload;
	} // preparePayload

	/**
	 * Scans the segment's raw packets. Sub-type 5 packets are inflated as text packets and each
	 * listed payload id is prepared. Sub-type 0 packets are inflated as image sequences and each
	 * image id is recorded. Other sub-types are ignored. An inflation failure skips only that
	 * packet.
	 */
	private synchronized void preparePayloads(SegmentBase segment)
	{
		PUPRawPacket[] rawPackets = segment.getRawPackets();
		int rawPacketCount = rawPackets.length;

		for(int i = 0; i < rawPacketCount; ++i)
		{
			PUPRawPacket rawPacket = rawPackets[i];
			int rawPacketSubType = rawPacket.iSubType;

			switch(rawPacketSubType)
			{
				case 5:
				{
					try
					{
						// The height is marked not final before inflation, so it stays unfinalised
						// even if inflation fails.
						segment.iHeightFinalised = false;

						PUPRawTextPacket textPacket = (PUPRawTextPacket)rawPacket.inflate();

						// Only the first iPayloadCount entries of iPayloadIds are used.
						for(int j = 0; j < textPacket.iPayloadCount; ++j)
							preparePayload(textPacket.iPayloadIds[j]);
					}
					catch(BiNuException ex)
					{
					} // try
					break;
				} // text
				case 0:
				{
					try
					{
						PUPImgSeqPacket imageSequence = (PUPImgSeqPacket)rawPacket.inflate();

						int imagesCount = imageSequence.iNum;
						byte[] imageIds = imageSequence.iImageIndices;

						int index = 0;

						for(int j = 0; j < imagesCount; ++j)
						{
							// Entries are three bytes apart; the image id is read from the two bytes after the current index.
							prepareImage(((imageIds[++index] << 8) & 0xff00) | (imageIds[++index] & 0xff));

							++index;
						} // for
					}
					catch(BiNuException ex)
					{
					} // try
					finally
					{
						// Runs on success and on failure, so MainPool.imageSeqPacket is reset
						// after every image-sequence packet.
						MainPool.imageSeqPacket.reset();
					} // finally
					break;
				} // image sequence
			} // switch
		} // for
	} // preparePayloads

	/**
	 * Grows the segment and dictionary arrays, keeping their contents, to hold the impression's
	 * segments plus this scroll area's. Example: 12 impression segments and an iSegs of 25 ints
	 * give 17 slots. The payload arrays are not grown. cntScrollAreaSegments holds only the latest
	 * scroll area's count, since each call overwrites it.
	 */
	private synchronized void prepareScrollArea(int x, int y, ScrollArea scrollArea)
	{
		this.cntScrollAreaSegments = scrollArea.iSegs.length / 5;
		int maxSegments = this.cntImpressionSegments + this.cntScrollAreaSegments;

		if(this.segments.length < maxSegments)
			resizeSegmentArrays(maxSegments, true);

		if(this.dictionaries.length < maxSegments)
			resizeDictionaryArrays(maxSegments, true);

		System.gc();

		prepareComponent(x, y, scrollArea.iSegs);
	} // prepareScrollArea

	/**
	 * Records the id as required first, so onSegmentReceived accepts it later even if the engine
	 * does not have it yet. A segment that is found is cached, its scroll-area children are
	 * prepared, then its payloads, then its dictionary. A segment that is absent is queued as
	 * missing.
	 */
	private synchronized SegmentBase prepareSegment(int segmentId)
	{
		SegmentBase segment = null;

		try
		{
			addToRequired(segmentId, this.requiredSegmentIds);

			segment = this.engine.getSegment(segmentId);

			if(segment != null)
			{
				// The result is not acted on: with a full cache the segment is still returned and
				// prepared, but findSegment will not find it afterwards.
				if(!addSegment(segment))
				{
				} // if

				if(segment.iType == ClientEnumerations.COMPONENT_SCROLL_AREA)
					prepareScrollArea(0, 0, (ScrollArea)segment);

				preparePayloads(segment);

				if(segment.usesDictionary())
					prepareDictionary(segment.getDictionaryId());
			}
			else
				addMissingResource(segmentId, this.missingSegments);
		}
		catch(Exception ex)
		{
		} // try

		return segment;
	} // prepareSegment

	/**
	 * Frees the first slot holding the id and reports whether it was there. addMissingResource
	 * avoids duplicates, so at most one slot matches.
	 */
	private synchronized boolean removeMissingResource(int id, short[] ids)
	{
		int index = -1;

		for(int i = 0; i < ids.length; ++i)
		{
			short currentId = ids[i];

			if(currentId == id)
			{
				index = i;

				break;
			} // if
		} // for

		boolean isPresent;

		if(index != -1)
		{
			ids[index] = FREE_VALUE;

			isPresent = true;
		}
		else
			isPresent = false;

		return isPresent;
	} // removeMissingResource

	/**
	 * Refills the whole list with FREE_VALUE without changing its length.
	 */
	private void resetArray(int[] array)
	{
		for(int i = 0; i < array.length; ++i)
			array[i] = FREE_VALUE;
	} // resetArray

	private void resetArray(short[] array)
	{
		for(int i = 0; i < array.length; ++i)
			array[i] = FREE_VALUE;
	} // resetArray

	/**
	 * With keepOldData, the old contents fill the front of new arrays and the tail stays free.
	 * size must be at least the current length, or System.arraycopy throws. Every caller shown
	 * resizes only when the length is smaller. Without keepOldData, fresh empty arrays replace the
	 * old ones.
	 */
	private synchronized void resizeDictionaryArrays(int size, boolean keepOldData)
	{
		if(keepOldData)
		{
			PUPDictPacket[] newDictionaries = new PUPDictPacket[size];

			System.arraycopy(this.dictionaries, 0, newDictionaries, 0, this.dictionaries.length);

			this.dictionaries = newDictionaries;

			int[] newRequiredDictionaryIds = makeArray(size);

			System.arraycopy(this.requiredDictionaryIds, 0, newRequiredDictionaryIds, 0, this.requiredDictionaryIds.length);

			this.requiredDictionaryIds = newRequiredDictionaryIds;

			short[] newMissingDictionaries = makeMissingList(size);

			System.arraycopy(this.missingDictionaries, 0, newMissingDictionaries, 0, this.missingDictionaries.length);

			this.missingDictionaries = newMissingDictionaries;
		}
		else
		{
			this.dictionaries = new PUPDictPacket[size];

			this.requiredDictionaryIds = makeArray(size);

			this.missingDictionaries = makeMissingList(size);
		} // if

		// Only a hint to the JVM to collect the old arrays; it does not block on them.
		System.gc();
	} // resizeDictionaryArrays

	/**
	 * Same as resizeDictionaryArrays for the segment cache and its required and missing lists,
	 * which therefore stay the same length.
	 */
	private synchronized void resizeSegmentArrays(int size, boolean keepOldData)
	{
		if(keepOldData)
		{
			SegmentBase[] newSegments = new SegmentBase[size];

			System.arraycopy(this.segments, 0, newSegments, 0, this.segments.length);

			this.segments = newSegments;

			int[] newRequiredSegmentIds = makeArray(size);

			System.arraycopy(this.requiredSegmentIds, 0, newRequiredSegmentIds, 0, this.requiredSegmentIds.length);

			this.requiredSegmentIds = newRequiredSegmentIds;

			short[] newMissingSegments = makeMissingList(size);

			System.arraycopy(this.missingSegments, 0, newMissingSegments, 0, this.missingSegments.length);

			this.missingSegments = newMissingSegments;
		}
		else
		{
			this.segments = new SegmentBase[size];

			this.requiredSegmentIds = makeArray(size);

			this.missingSegments = makeMissingList(size);
		} // if

		System.gc();
	} // resizeSegmentArrays

	/**
	 * Checks only entries whose context is SEGMENT_DISPLAY. It uses getSegment, so a segment that
	 * is not cached is fetched, or queued as missing, as a side effect. It returns false at once
	 * on a missing segment or dictionary. Scroll areas are checked through their own iSegs rather
	 * than by dictionary. An empty set is renderable.
	 */
	private synchronized boolean segmentSetIsRenderable(int[] segmentSet) throws BiNuException
	{
		boolean isRenderable = true;

		for(int i = 0; i < segmentSet.length; i += 5)
		{
			int segmentContext = segmentSet[i];
			int segmentId = segmentSet[i + 1];

			if(segmentContext == ClientEnumerations.SEGMENT_DISPLAY)
			{
				SegmentBase segment = getSegment(segmentId);

				if(segment != null)
				{
					if(segment.iType == ClientEnumerations.COMPONENT_SCROLL_AREA)
						isRenderable = segmentSetIsRenderable(((ScrollArea)segment).iSegs) && isRenderable;
					else
					{
						if(segment.usesDictionary())
						{
							if(getDictionary(segment.getDictionaryId()) == null)
								return false;
						} // if
					} // if
				}
				else
					return false;
			} // if
		} // for

		return isRenderable;
	} // segmentSetIsRenderable

	/**
	 * Glyphs go into both lists: the required entry lets onGlyphReceived return true, and the
	 * missing entry puts the id into the next getGlyphRequests batch.
	 */
	public synchronized void addMissingGlyphId(int glyphId) throws BiNuException
	{
		addToRequired(glyphId, this.requiredGlyphIds);

		addMissingResource(glyphId, this.missingGlyphs);
	} // addMissingGlyphId

	/**
	 * Touches only the missing list; the required payload entry is added by preparePayload.
	 */
	public synchronized void addMissingPayloadId(int payloadId) throws BiNuException
	{
		addMissingResource(payloadId, this.missingPayloads);
	} // addMissingPayloadId

	public synchronized void addRequiredSegment(int segmentId)
	{
		try
		{
			addToRequired(segmentId, this.requiredSegmentIds);
		}
		catch(Exception ex)
		{
		}
	} // addRequiredSegment

	/**
	 * Returns -1 when there is no current impression; otherwise Utilities.findSegmentContextType
	 * computes the result from the impression's segment info.
	 */
	public synchronized int findSegmentContextType(int segmentId)
	{
		return this.currentImpression != null ? Utilities.findSegmentContextType(segmentId, this.currentImpression.getSegmentInfo()) : -1;
	} // findSegmentContextType

	/**
	 * Checks the cache first and only then asks the engine, which also queues the id when it is
	 * still unavailable.
	 */
	public synchronized PUPDictPacket getDictionary(int dictionaryId)
	{
		PUPDictPacket dictionary = findDictionary(dictionaryId);

		if(dictionary == null)
			dictionary = prepareDictionary(dictionaryId);

		return dictionary;
	} // getDictionary

	/**
	 * Returns the shared buffer, which the next call overwrites, so read requestCount[0] entries
	 * before calling again.
	 */
	public synchronized short[] getDictionaryRequests(int[] requestCount)
	{
		getRequests(this.dictionaryRequestIds, requestCount, missingDictionaries);

		return this.dictionaryRequestIds;
	} // getDictionaryRequests

	public synchronized short[] getGlyphRequests(int[] requestCount)
	{
		getRequests(this.glyphRequestIds, requestCount, missingGlyphs);

		return this.glyphRequestIds;
	} // getGlyphRequests

	/**
	 * Returns the first cached MenuSegment whose id is still required, or null when there is no
	 * impression or no such segment.
	 */
	public synchronized MenuSegment getMenuSegment()
	{
		MenuSegment menuSegment = null;

		if(this.currentImpression != null)
		{
			for(int i = 0; i < this.segments.length; ++i)
			{
				SegmentBase segment = this.segments[i];

				if(segment instanceof MenuSegment)
				{
					if(indexOfRequired(segment.iId, this.requiredSegmentIds) != -1)
					{
						menuSegment = (MenuSegment)segment;

						break;
					} // if
				} // if
			} // for
		} // if

		return menuSegment;
	} // getMenuSegment

	/**
	 * Cache first, then preparePayload, which queues the id as missing when the engine lacks it.
	 */
	public synchronized PUPPayloadPacket getPayload(int payloadId)
	{
		PUPPayloadPacket payload = findPayload(payloadId);

		if(payload == null)
			payload = preparePayload(payloadId);

		return payload;
	} // getPayload

	public synchronized short[] getPayloadRequests(int[] requestCount)
	{
		getRequests(this.payloadRequestIds, requestCount, missingPayloads);

		return this.payloadRequestIds;
	} // getPayloadRequests

	/**
	 * coords is written only when there is a current impression and the segment index is found;
	 * otherwise its existing values are kept, so callers should preset them.
	 */
	public synchronized void getPopupSegmentLocation(int segmentId, int[] coords)
	{
		if(this.currentImpression != null)
		{
			int[] contextAndSegmentIds = this.currentImpression.getSegmentInfo();
			int index = Utilities.findSegmentIndex(segmentId, contextAndSegmentIds);

			if(index != -1)
			{
				int x = contextAndSegmentIds[index + 2];
				int y = contextAndSegmentIds[index + 3];

				coords[0] = x;
				coords[1] = y;
			} // if
		} // if
	} // getPopupSegmentLocation

	/**
	 * Cache first, then prepareSegment, which may grow the arrays and prepare children, payloads
	 * and dictionary.
	 */
	public synchronized SegmentBase getSegment(int segmentId)
	{
		SegmentBase segment = findSegment(segmentId);

		if(segment == null)
			segment = prepareSegment(segmentId);

		return segment;
	} // getSegment

	public synchronized short[] getSegmentRequests(int[] requestCount)
	{
		getRequests(this.segmentRequestIds, requestCount, missingSegments);

		return this.segmentRequestIds;
	} // getSegmentRequests

	/**
	 * A required dictionary has its missing entry cleared. prepareDictionary then runs in every
	 * case, so even an unrequested dictionary is recorded as required and cached if the engine now
	 * returns it. The return value reflects the state before that call.
	 */
	public synchronized boolean onDictionaryReceived(int dictionaryId)
	{
		boolean isRequired = indexOfRequired(dictionaryId, this.requiredDictionaryIds) != -1;

		if(isRequired)
		{
			if(removeMissingResource(dictionaryId, this.missingDictionaries))
			{

			} // if
		} // if

		prepareDictionary(dictionaryId);

		return isRequired;
	} // onDictionaryReceived

	/**
	 * Only clears the missing entry; glyphs are not cached by this class.
	 */
	public synchronized boolean onGlyphReceived(int glyphId)
	{
		boolean isRequired = indexOfRequired(glyphId, this.requiredGlyphIds) != -1;

		if(isRequired)
		{
			if(removeMissingResource(glyphId, this.missingGlyphs))
			{

			} // if
		} // if

		return isRequired;
	} // onGlyphReceived

	/**
	 * The required check runs before prepareImage, which would add the id and make the check
	 * always true. The missing payload list is not touched.
	 */
	public synchronized boolean onImageReceived(int imageId)
	{
		boolean isRequired = indexOfRequired(imageId, this.requiredPayloadIds) != -1;

		prepareImage(imageId);

		return isRequired;
	} // onImageReceived

	/**
	 * Clears all per-impression state, then prepares the whole segment set at the impression's
	 * origin. Example: segment info of 40 ints gives 8 segments, and arrays shorter than 8 are
	 * replaced with empty ones of length 8. Payload and glyph lists keep their fixed lengths and
	 * are only cleared.
	 */
	public synchronized void onNewImpression(Impression impression) throws BiNuException
	{
		this.currentImpression = impression;

		int[] segmentSet = impression.getSegmentInfo();
		this.cntImpressionSegments = segmentSet.length / 5;

		// A resize without keepOldData yields empty arrays, so only the other branch needs a
		// reset.
		if(this.segments.length < this.cntImpressionSegments)
			resizeSegmentArrays(this.cntImpressionSegments, false);
		else
		{
			Utilities.resetArray(this.segments);

			resetArray(this.requiredSegmentIds);

			resetArray(this.missingSegments);
		} // if

		if(this.dictionaries.length < this.cntImpressionSegments)
			resizeDictionaryArrays(this.cntImpressionSegments, false);
		else
		{
			Utilities.resetArray(this.dictionaries);

			resetArray(this.requiredDictionaryIds);

			resetArray(this.missingDictionaries);
		} // if

		resetArray(this.requiredPayloadIds);

		Utilities.resetArray(this.payloads);

		resetArray(this.missingPayloads);

		resetArray(this.requiredGlyphIds);

		resetArray(this.missingGlyphs);

		System.gc();

		prepareComponent(impression.iX, impression.iY, segmentSet);

		SegmentBase segment;

		// After preparation, every cached replacement segment is marked invalid.
		for(int i = 0; i < this.segments.length; ++i)
		{
			segment = this.segments[i];

			if(segment != null)
			{
				if(segment.iType == ClientEnumerations.COMPONENT_REPLACEMENT)
					((ReplaceableSegment)segment).isValid = false;
			} // if
		} // for

	} // onNewImpression

	/**
	 * Clears the missing entry of a required payload, then prepares it again so it is cached if
	 * the engine now has it.
	 */
	public synchronized boolean onPayloadReceived(int payloadId)
	{
		boolean isRequired = indexOfRequired(payloadId, this.requiredPayloadIds) != -1;

		if(isRequired)
		{
			if(removeMissingResource(payloadId, this.missingPayloads))
			{

			} // if
		} // if

		preparePayload(payloadId);

		return isRequired;
	} // onPayloadReceived

	/**
	 * Returns false without an impression. Otherwise the renderability check may itself fetch or
	 * queue segments and dictionaries.
	 */
	public synchronized boolean onPreDraw() throws BiNuException
	{
		boolean segmentSetIsRenderable = this.currentImpression != null ? segmentSetIsRenderable(this.currentImpression.getSegmentInfo()) : false;

		return segmentSetIsRenderable;
	} // onPreDraw

	/**
	 * Ignored when there is no impression or the id was never required. The activity time is reset
	 * only when a segment with that id is already cached. prepareSegment then fetches it again,
	 * replacing the cached entry in its existing slot.
	 */
	public synchronized boolean onSegmentReceived(int segmentId)
	{
		boolean isRequired = this.currentImpression != null && indexOfRequired(segmentId, this.requiredSegmentIds) != -1;

		if(isRequired)
		{
			removeMissingResource(segmentId, this.missingSegments);

			if(findSegment(segmentId) != null)
				Statistics.resetActivityTime();

			prepareSegment(segmentId);
		} // if

		return isRequired;
	} // onSegmentReceived

	/**
	 * Queues the id directly without asking the engine, so it is requested even if a copy is
	 * cached.
	 */
	public synchronized void requestReplaceableSegment(int segmentId)
	{
		try
		{
			addToRequired(segmentId, this.requiredSegmentIds);

			addMissingResource(segmentId, this.missingSegments);
		}
		catch(Exception ex)
		{
		} // try
	} // requestReplaceableSegment

	/**
	 * Clears every list and cache and drops the impression, but keeps array lengths as they are,
	 * including any growth from earlier impressions.
	 */
	public synchronized void reset()
	{
		this.currentImpression = null;

		this.cntImpressionSegments = 0;

		this.cntScrollAreaSegments = 0;

		resetArray(this.requiredSegmentIds);

		Utilities.resetArray(this.segments);

		resetArray(this.missingSegments);

		resetArray(this.requiredDictionaryIds);

		Utilities.resetArray(this.dictionaries);

		resetArray(this.missingDictionaries);

		resetArray(this.requiredPayloadIds);

		Utilities.resetArray(this.payloads);

		resetArray(this.missingPayloads);

		resetArray(this.requiredGlyphIds);

		resetArray(this.missingGlyphs);
	} // reset
} // ImpressionManager
