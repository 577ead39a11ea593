/*
 * Draws an impression's segments onto a graphics context, and leaves the drawing primitives
 * (images, rectangles, raw text, RGB glyph data, scroll thumbs, broken-image placeholders) to
 * subclasses. drawMain walks the impression's segment info five ints at a time and places each
 * segment either from the view port origin or after the previous one. It then hands each segment
 * to drawSegment, drawScrollArea or drawScrollBar, and drawSegment switches on each raw packet's
 * subtype. Nested clips go through pushAndSetClip and popClip on one shared clip stack, and pooled
 * rectangles and packets from MainPool are returned or reset in finally blocks. A small
 * round-robin cache of decoded images sits in front of the controller's model lookups, and draw
 * methods return false when a dictionary, glyph, image, payload or child segment is not yet
 * available.
 */
package net.belralia.client;

import net.belralia.client.caching.MainCache;
import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPDictPacket;
import net.belralia.client.comms.protocol.pup.PUPImgSeqPacket;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPRawTextPacket;
import net.belralia.client.comms.protocol.pup.PUPRectPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtSeqAttrsPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtSeqPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;

/**
 * Most methods are synchronized on the renderer, so drawing, image-cache updates and pop-up
 * changes made through them do not interleave.
 */
public abstract class BaseRenderer {
	protected static final int RAW_TEXT_HORIZONTAL_MARGIN = 0;
	/**
	 * Both margins are zero, so raw text sits exactly at the packet's offset.
	 */
	protected static final int RAW_TEXT_MAX_CACHE_SIZE = 5;
	/**
	 * Vertical space kept for a raw-text payload that is not yet in the model, so the payloads
	 * after it still move down.
	 */
	protected static final int RAW_TEXT_MISSING_GAP = 10;
	protected static final int RAW_TEXT_VERTICAL_MARGIN = 0;

	/**
	 * Space an image sequence advances past a missing image, horizontally or vertically; no code
	 * in this class sets these, so they stay zero unless a subclass assigns them.
	 */
	protected int brokenImageHeight;

	protected int brokenImageWidth;
	/**
	 * While this is null, drawMain draws nothing and returns false, and the public drawGeometry
	 * skips highlighting.
	 */
	protected Impression currentImpression;
	/**
	 * Set by openPopUp and cleared by closePopUp or baseReset; drawGeometry uses it to find the
	 * pop-up's highlight bounds.
	 */
	protected SegmentBase popUpSegment;

	/**
	 * Every clip change made by pushAndSetClip, popClip and setupViewPort goes to this context,
	 * not to the one passed into drawGeometry.
	 */
	protected IGraphicsContext graphicsContext;

	// For caching inflated encoded images
	protected int imageCacheInsertionPointer = -1;

	protected BaseScrollManager baseScrollManager;

	// Misc
	protected Controller controller;
	protected ImpressionManager impressionManager;
	protected IMainCanvas mainCanvas;
	protected IEngine engine;
	protected EventMapper eventMapper;
	protected UIEngine uiEngine;
	/**
	 * Holds the clips saved by pushAndSetClip, each in a rectangle taken from MainPool and given
	 * back by popClip; each push must be paired with a pop, and the finally blocks in the draw
	 * methods do this.
	 */
	protected ADTStack clipStack;
	/**
	 * Fixed-size ring of recently used decoded images, filled round-robin by addImageToLocalCache,
	 * so once it is full the next insert overwrites the oldest slot.
	 */
	protected Img[] localImageCache;
	/**
	 * Screen area the main impression draws into; it starts as the full canvas and onSizeChanged
	 * re-initialises it.
	 */
	protected Rectangle impressionViewPort;

	/**
	 * Reads the canvas size once for the first view port; later size changes arrive through
	 * onSizeChanged.
	 */
	public BaseRenderer(Controller controller, ImpressionManager impressionManager, IMainCanvas mainCanvas,
		IEngine engine, EventMapper eventMapper, UIEngine uiEngine) {

		this.controller = controller;
		this.impressionManager = impressionManager;
		this.mainCanvas = mainCanvas;
		this.engine = engine;
		this.eventMapper = eventMapper;
		this.uiEngine = uiEngine;
		clipStack = new ADTStack(10);
		localImageCache = new Img[AppParameters.LOCAL_IMAGE_CACHE_SIZE];
		int lWidth = mainCanvas.getWidth();
		int lHeight = mainCanvas.getHeight();
		impressionViewPort = new Rectangle();
		impressionViewPort.initialise(0, 0, lWidth, lHeight);
	}

	/**
	 * Adds the image to the local cache unless it is already there
	 */
	private synchronized void addImageToLocalCache(Img img) {
		boolean lInserted = false;
		// Images are matched by iId only, so a second image with an id already cached is never
		// stored.
		if (indexOfImage(img.iId) == -1) {
			imageCacheInsertionPointer++;
			// With a cache of length 4 and the pointer at 3, the increment gives 4 and the modulo
			// wraps it to 0, which overwrites slot 0.
			imageCacheInsertionPointer = imageCacheInsertionPointer %
				localImageCache.length;
			localImageCache[imageCacheInsertionPointer] = img;
			lInserted = true;
		}
	}

	private synchronized boolean drawGeometry(int aX, int aY, Rectangle clipBounds,
		InteractionModel iModel, IGraphicsContext g) {

		// The clip is set without saving the old one, so the caller gets the context back clipped
		// to clipBounds.
		g.setClip(clipBounds.iX, clipBounds.iY, clipBounds.iWidth,
			clipBounds.iHeight);

		Area lActiveArea = iModel.getActiveArea(); // warning !! may be null
		if(lActiveArea != null) {
			int lPrevColor = g.getColor();
			g.setColor(lActiveArea.highlightColour);
			// drawPolygon also sets the highlight colour itself; saving and restoring the colour
			// here gives the caller back its own colour after each area.
			drawPolygon(aX, aY, lActiveArea, g);
			g.setColor(lPrevColor);
		}

		lActiveArea = iModel.getActiveCommandArea(); // warning !! may be null
		if(lActiveArea != null) {
			int lPrevColor = g.getColor();
			g.setColor(lActiveArea.highlightColour);
			drawPolygon(aX, aY, lActiveArea, g);
			g.setColor(lPrevColor);
		}

		return true;
	}

	/**
	 * TODO: If inflation is in progress multiple times, just call draw when all
	 * inflations are complete
	 */
	private synchronized boolean drawImageSequence(int anX, int anY, SegmentBase aSegBase,
		PUPRawPacket aRawPayload) throws Exception {

		boolean lResult = true;
		PUPImgSeqPacket lIDesc;
		try {
			// The cast depends on subtype 0 packets inflating to an image sequence, which is how
			// drawSegment dispatches them.
			lIDesc = (PUPImgSeqPacket)aRawPayload.inflate();
			int lX = anX + lIDesc.iX;
			int lY = anY + lIDesc.iY;
			int lId;
			Img lImg;

			// i counts images while j walks the index bytes, three per image; the two ++j steps in
			// the body plus the loop's j++ move j on by three, so image 2 starts at byte 6.
			for(int i = 0, j = 0; i < lIDesc.iNum; i++, j++) {
				// each entry is three bytes; the image id is in the last two
				lId = lIDesc.iImageIndices[j] & 0xFF;
				// For entry bytes 0x00, 0x01, 0x2C the id is 0x012C, that is 300.
				lId = (lIDesc.iImageIndices[++j] << 8) & 0xFF00;
				lId |= lIDesc.iImageIndices[++j] & 0xFF;

				lImg = getImage(lId);
				if(lImg != null) {
					drawImage(lImg, lX, lY);

					// Images are laid end to end along one axis; when horizontal, a 20-wide image
					// drawn at x=5 puts the next one at x=25.
					if(lIDesc.iIsHorizontal) {
						lX += lImg.iWidth;
					} else {
						lY += lImg.iHeight;
					}

				} else {
					// A missing image still takes broken-image space so later images keep their
					// places, and its id is queued with the impression manager; the returned
					// result becomes false.
					lResult = false;
					drawBrokenImage(lX, lY);

					if(lIDesc.iIsHorizontal) {
						lX += brokenImageWidth;
					} else {
						lY += brokenImageHeight;
					}

					impressionManager.addMissingPayloadId(lId);
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			// The pooled image-sequence packet is reset after each call, whether drawing succeeded
			// or threw.
			MainPool.imageSeqPacket.reset();
		}

		return lResult;
	}

	/**
	 * Draws one single-pixel line; the width-aware overload calls this for each stroke.
	 */
	private void drawLine(int anX1, int anY1, int anX2, int anY2, IGraphicsContext g) {
		g.drawLine(anX1, anY1, anX2, anY2);
	}

	private synchronized boolean drawLine(int anX1, int anY1, int anX2, int anY2,
		int aWidth, IGraphicsContext g) {

		drawLine(anX1, anY1, anX2, anY2, g);

		// Width is built by repeating the line shifted by 1 up to aWidth pixels, so a width of 3
		// draws four lines (the original plus three offsets) and a width of 1 draws only the
		// original.
		if(aWidth > 1) {
			// Vertical lines are shifted right when drawn bottom up and left when drawn top down;
			// any other line, diagonals included, is thickened vertically, upward when it runs
			// right to left and downward otherwise.
			if(anX1 == anX2) {
				// must be drawing vertical line
				if(anY1 > anY2) {
					// drawing from bottom up, so draw slight offset
					for(int i = 1; i <= aWidth; i++) {
						drawLine(anX1 + i, anY1, anX2 + i, anY2, g);
					}
				} else {
					// drawing from top down, so draw slight offset
					for(int i = 1; i <= aWidth; i++) {
						drawLine(anX1 - i, anY1, anX2 - i, anY2, g);
					}
				}

			} else if(anX1 > anX2) {
				// drawing from right to left, so draw slight offset
				for(int i = 1; i <= aWidth; i++) {
					drawLine(anX1, anY1 - i, anX2, anY2 - i, g);
				}
			} else {
				// drawing from left to right
				// must be drawing horizontal line
				for(int i = 1; i <= aWidth; i++) {
					drawLine(anX1, anY1 + i, anX2, anY2 + i, g);
				}
			}
		}

		return true;
	}

	private synchronized void drawPolygon(int anXOffset, int anYOffset, Area anArea,
		IGraphicsContext g) {

		// Do ANOTHER internal clip because this is Area specific.
		// MUST return original context clip.

		Rectangle lPrevClip = null;

		try {
			// The current clip is copied into a pooled rectangle so it can be put back after the
			// area-specific clip below.
			lPrevClip = MainPool.getRectangle();
			lPrevClip.initialise(g.getClipX(), g.getClipY(), g.getClipWidth(),
				g.getClipHeight());

			Rectangle lBounds = anArea.getBounds();
			// The clip is the area's bounds widened by one pixel on each side: bounds at (10,10),
			// size 30x20, with zero offsets clip to (9,9), size 32x22.
			g.setClip(lBounds.iX + anXOffset - 1, lBounds.iY + anYOffset - 1,
				lBounds.iWidth + 2, lBounds.iHeight + 2);

			int[] lXPoints = anArea.xpoints;
			int[] lYPoints = anArea.ypoints;
			// The point count comes from xpoints, so ypoints must hold at least as many entries;
			// an empty xpoints throws at the first index, the catch below ends the drawing without
			// rethrowing, and the finally still returns the pooled rectangle.
			int aLength = anArea.xpoints.length;

			// remember to offset for first point
			int lXRecall = anXOffset + lXPoints[0];
			int lYRecall = anYOffset + lYPoints[0];
			int lXOld = 0;
			int lYOld = 0;

			g.setColor(anArea.highlightColour);

			// Each point after the first is joined to the one before it; for a triangle A, B, C
			// this draws B-A and C-B, and the call after the loop adds A-C.
			for(int i = 0; i < aLength; i++) {
				if(i == 0) {
					lXOld = lXRecall;
					lYOld = lYRecall;
				} else {
					final int lX = anXOffset + lXPoints[i];
					final int lY = anYOffset + lYPoints[i];
					drawLine(lX, lY, lXOld, lYOld, anArea.borderWidth, g);
					// draw line from old to new
					lXOld = lX;
					lYOld = lY;
				}
			}

			// draw line from old to initial (to close polygon)
			drawLine(lXRecall, lYRecall, lXOld, lYOld, anArea.borderWidth, g);

			// return to old clip
			g.setClip(lPrevClip.iX, lPrevClip.iY, lPrevClip.iWidth, lPrevClip.iHeight);

		} catch (Exception e) {
			// ignore
		} finally {
			// lPrevClip is still null if getRectangle itself threw, and then nothing is returned
			// to the pool.
			if(lPrevClip != null) {
				MainPool.returnRectangle(lPrevClip);
			}
		}
	}

	private synchronized boolean drawRawTextSequence(int anXOffset, int aYOffset,
		SegmentBase aSegBase, int[] anOutHeightWidth, PUPRawTextPacket aRawPayload)
		throws Exception {

		// The payloads are stacked vertically; the total height is returned in
		// anOutHeightWidth[0].

		try {
			PUPRawTextPacket lRawData = aRawPayload;
			int lId;
			int lX = anXOffset + lRawData.iX + RAW_TEXT_HORIZONTAL_MARGIN;
			int lY = aYOffset + lRawData.iY + RAW_TEXT_VERTICAL_MARGIN;
			boolean lOverallResult = true;
			boolean lResult = true;
			PUPPayloadPacket lPayload;
			int lWidth = 0;
			for(int i = 0; i < lRawData.iPayloadCount; i++) {
				lId = lRawData.iPayloadIds[i];

				// Each payload id is looked up in the controller's model; an id not yet held
				// leaves a fixed gap and makes the whole sequence report false.
				lPayload = controller.getPayloadFromModel(lId);

				if(lPayload == null) {
					lOverallResult = false;

					lY += RAW_TEXT_MISSING_GAP;
					lWidth += RAW_TEXT_MISSING_GAP;

				} else {
					// drawRawText writes the drawn height into element 0, which moves lY down for
					// the next payload and is added to the running total.
					int[] lOutWidthHeight = new int[1];
					lResult = drawRawText(lX, lY, aSegBase, aRawPayload, lPayload,
						lOutWidthHeight);
					lY += lOutWidthHeight[0]; // height
					// lWidth therefore sums heights: payloads of heights 12 and 15 with a missing
					// one between them give 12 + 10 + 15 = 37.
					lWidth += lOutWidthHeight[0]; // height
					// After any payload fails, the overall result stays false.
					lOverallResult = !lResult ? false : lOverallResult;
				}
			}

			// The segment's height is marked final only when every payload was present and drawn;
			// drawScrollArea checks iHeightFinalised to decide whether the page size is settled.
			aSegBase.iHeightFinalised = lOverallResult;
			anOutHeightWidth[0] = lWidth + RAW_TEXT_HORIZONTAL_MARGIN;

			return lOverallResult;

		} catch (Exception e) {
			throw e;
		}
	}

	private synchronized boolean drawRectangle(int anX, int anY, SegmentBase aSegBase,
		PUPRawPacket aRawData) throws Exception {

		// Note: A segment may be composed of multiple rectangles

		// 'aRawData' is treated as a PUPRawPacket for compliance with the
		// drawSegment() method, but inflated automatically into a
		// PUPRectPacket.

		boolean lResult = true;

		try {
			PUPRectPacket lRectDesc;
			lRectDesc = (PUPRectPacket)aRawData.inflate();
			Rectangle lRect;

			for(int i = 0, j = lRectDesc.iRects.length; i < j; i++) {
				lRect = lRectDesc.iRects[i];
				// Each rectangle's own x and y are offsets from the segment origin; every
				// rectangle is drawn even after one fails, and any failure makes the result false.
				if(!drawRect(lRect.iX + anX, lRect.iY + anY, lRect) ) {
					lResult = false;
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			// The pooled rectangle packet is reset on success and on failure.
			MainPool.rectPacket.reset();
		}

		return lResult;
	}

	private synchronized boolean drawScrollArea(int aX, int aY, ScrollArea aScrollArea)
		throws BiNuException, Exception, OutOfMemoryError {

		// Load scrolling data

		boolean lResult = true;
		boolean lScrollAreaUninitialised;

		try {
			// The scroll manager is initialised from the first scroll area drawn while it is
			// uninitialised; later calls reuse its view port and virtual page offsets.
			lScrollAreaUninitialised = baseScrollManager.scrollAreaIsUninitialised();
			if(lScrollAreaUninitialised) {
				baseScrollManager.onScrollArea(aX, aY, aScrollArea);
			}

			Rectangle lVP = baseScrollManager.getViewPort();
			// Children are clipped to the scroll manager's view port, and the finally block pops
			// this clip even when a child throws.
			pushAndSetClip(lVP);

			// Page size is recomputed only when some children have variable height and the area's
			// height is not yet final.
			boolean lBumpPageSize = aScrollArea.iHasVariableHeightChildren &&
				!aScrollArea.iHeightFinalised;

			// Extract rendering info
			final int[] lSegs = aScrollArea.iSegs;
			int i = 0;
			int lSegmentId;
			int lX;
			int lY;
			SegmentBase lChildSegBase;
			boolean lAbsolute;
			int lContextType;

			int lOldX = aX;
			int lOldY = aY;

			int lPageHeight = 0;

			// iSegs holds five ints per child: context type, segment id, placement flag, x and y.
			for(i = 0; i < lSegs.length; i += 5) {
				lContextType = lSegs[i];
				lSegmentId = lSegs[i + 1];
				lAbsolute = lSegs[i + 2] == 1 ? true : false;
				lX = lSegs[i + 3];
				lY = lSegs[i + 4];

				lChildSegBase = impressionManager.getSegment(lSegmentId);
				if(lChildSegBase != null) {
					lChildSegBase.iContextType = lContextType;

					boolean lSegmentOK = false;

					// A flag of 1 places the child relative to where the previous content child
					// ended, and the first child starts from the area's origin; a flag of 0 places
					// it relative to the area's origin.
					if(lAbsolute) {
						lY += lOldY;
						lX += lOldX;
					} else {
						lY += aY;
						lX += aX;
					}

					if(lContextType == ClientEnumerations.SEGMENT_DISPLAY) {
						if(lChildSegBase instanceof ScrollBar) {
							ScrollBar lScrollBar = (ScrollBar)lChildSegBase;
							int lThumbSize = baseScrollManager.calculateScrollAreaThumbSize(
								lScrollBar, aScrollArea);

							// Scroll bars are drawn at their layout position; only content
							// segments get the virtual page offset added.
							lSegmentOK = drawScrollBar(lX, lY, lThumbSize, lScrollBar);
						} else {
							int lXOffset = lX + baseScrollManager.getVirtualPageX();
							int lYOffset = lY + baseScrollManager.getVirtualPageY();

							int[] lHeightWidth = new int[1];
							boolean lOutIsHorizontal = false;
							// Passing false means drawSegment pushes no clip of its own here, so
							// the view-port clip pushed above bounds these children.
							lSegmentOK = drawSegment(lXOffset, lYOffset, lChildSegBase,
								lHeightWidth, lVP, lOutIsHorizontal);

							// Calculate page height
							lOldY = lHeightWidth[0] + lY;
							lPageHeight += lHeightWidth[0];
							lOldX = lX;
						}
					}

					// A child counts as done only when it drew and its height is final; anything
					// else keeps the area pending.
					if(lSegmentOK && lChildSegBase.iHeightFinalised) {
						// do nothing
					} else {
						lResult = false;
					}
				} else {
					// so does a child not held yet, whose height the page would otherwise miss
					lResult = false;
				}
			}

			// The virtual page is resized to the sum of the content children's heights only after
			// every child drew with a final height, and then a repaint is requested.
			if(lResult && lBumpPageSize) {
				baseScrollManager.resizeVirtualPage(lPageHeight);
				mainCanvas.updateScreen();
			}

		} catch (OutOfMemoryError e) {
			throw e;
		} catch (BiNuException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		} finally {
			// need to pop this at the end, else rect of scroll area will
			// persist
			popClip();
		}

		return lResult;
	}

	private synchronized boolean drawScrollBar(int aX, int aY, int aThumbSize, ScrollBar aBar)
		throws BiNuException, Exception {

		Rectangle lRect = null;
		try {
			// Pooled rectangle that bounds the bar; popClip and returnRectangle in the finally
			// block undo the clip and hand the rectangle back.
			lRect = MainPool.getRectangle();
			lRect.initialise(aX, aY, aBar.iWidth, aBar.iHeight);

			pushAndSetClip(lRect);

			if(baseScrollManager.scrollBarIsUninitialised()) {
				baseScrollManager.onScrollBar(aX, aY, aBar);
			}

			// DRAW BACK (groove)
			// Scroll bar groove
			PUPRawPacket[] lRawPackets = aBar.getRawPackets();
			// Only the first rectangle of the first raw packet is drawn, as the groove, and the
			// pooled rectangle packet is reset right after.
			PUPRectPacket lRecPack = (PUPRectPacket)lRawPackets[0].inflate();
			Rectangle lCurrentRect = lRecPack.iRects[0];
			boolean lResult = drawRect(lCurrentRect.iX + aX, lCurrentRect.iY + aY,
				lCurrentRect);
			MainPool.rectPacket.reset();

			// DRAW THUMB
			drawThumb(aThumbSize, aBar);

			// The result reflects the groove only, because drawThumb returns nothing and can only
			// signal failure by throwing.
			return lResult;
		} finally {
			popClip();
			MainPool.returnRectangle(lRect);
		}
	}

	/**
	 * Draws the raw packets of a segment, clipped to the segment's height when
	 * isHorizontal is set and the segment has a height.
	 */
	private synchronized boolean drawSegment(int anXOffset, int aYOffset,
		SegmentBase aSegBase, int[] aHeightWidth, Rectangle aViewPort,
		boolean isHorizontal) throws Exception, OutOfMemoryError {

		boolean lResult = true;

		// Retrieve the dictionary used by this segment, if it uses one.
		PUPDictPacket lDictPacket = null;
		// Without its dictionary the segment is skipped before any clip is pushed, so there is
		// nothing to pop, and the height output is left unchanged.
		if(aSegBase.usesDictionary()) {
			int lDictionaryId;
			lDictionaryId = aSegBase.getDictionaryId();

			lDictPacket = impressionManager.getDictionary(lDictionaryId);
			if(lDictPacket == null) {
				lResult = false; // -- simply don't draw this segment
				return lResult; // abandon this segment but others may
				// proceed
			}
		}

		// Put the segment's height into the output array
		aHeightWidth[0] = aSegBase.iHeight;

		// This parses as (iHeight != 0 && isHorizontal) ? true : false, so a segment with zero
		// height is never clipped to its height.
		boolean lOutIsHorizontal = aSegBase.iHeight != 0 &&
			isHorizontal ? true : false;

		Rectangle lPrevClipRect = null;

		try {
			if(lOutIsHorizontal) {
				lPrevClipRect = MainPool.getRectangle();
				// The clip spans the full canvas width and the segment's height, starting at its
				// origin.
				lPrevClipRect.initialise(anXOffset, aYOffset, mainCanvas.getWidth(),
					aSegBase.iHeight);
				pushAndSetClip(lPrevClipRect);
			}

			// Obtain raw data packets
			PUPRawPacket[] lRawDataPackets = aSegBase.getRawPackets();

			// The 'current' text attributes
			PUPTxtSeqAttrsPacket lCurrentTextAttrsPacket = null;

			// lResult is reassigned for each handled packet, so the value returned is that of the
			// last packet with a handled subtype; any other subtype leaves it unchanged.
			for(int i = 0; i < lRawDataPackets.length; i++) {

				PUPRawPacket lCurrentRawPacket = lRawDataPackets[i];

				switch (lCurrentRawPacket.iSubType) {
					case 0: // image sequence
						// missing images do not fail the segment
						drawImageSequence(anXOffset, aYOffset, aSegBase,
							lCurrentRawPacket);
						lResult = true;
						break;
					case 1: // rectangles
						lResult = drawRectangle(anXOffset, aYOffset, aSegBase,
							lCurrentRawPacket);
						break;
					case 2: // text sequence
						// Expects current text attrs packet
						lResult = drawTextSequence(anXOffset, aYOffset, aSegBase,
							lCurrentRawPacket, lCurrentTextAttrsPacket, lDictPacket);
						break;
					case 3: // text sequence attributes
						// These attributes stay in force for the later text packets of this
						// segment, and drawTextSequence advances them after each one.
						lCurrentTextAttrsPacket = (PUPTxtSeqAttrsPacket)(lCurrentRawPacket.inflate());
						lResult = true;
						break;
					case 5: // raw text
						PUPRawTextPacket lRawPacket = null;
						int[] lOutWidthHeight;
						lOutWidthHeight = new int[1];

						lRawPacket = (PUPRawTextPacket)(lCurrentRawPacket.inflate());
						lResult = drawRawTextSequence(anXOffset, aYOffset, aSegBase,
							lOutWidthHeight, lRawPacket);

						final int lCalculatedHeight = lOutWidthHeight[0];

						if(lCalculatedHeight != 0) {
							// A non-zero drawn height replaces the height reported to the caller
							// and is measured from the packet's y offset: iY 4 and drawn height 37
							// report 41.
							aHeightWidth[0] = lRawPacket.iY + lCalculatedHeight;
						}

						break;
				}
			}

			return lResult;

		} catch (Exception e) {
			throw e;
		} finally {
			if(lOutIsHorizontal) {
				popClip();
				MainPool.returnRectangle(lPrevClipRect);
			}
		}
	}

	/**
	 * NEEDS TO BE DUMBED DOWN TO MAKE ITS CALLER SMARTER, and stuff (clipping
	 * etc.) should work out when to call this etc.
	 */
	private synchronized boolean drawTextSequence(int aX, int aY, SegmentBase aSegBase,
		PUPRawPacket aRawPayload, PUPTxtSeqAttrsPacket aCurrentTextAttrsPacket,
		PUPDictPacket aDict) throws Exception, OutOfMemoryError {
		PUPTxtSeqPacket lTxtSeq = null;

		if(aDict == null) {
			return false;
		}
		if(aCurrentTextAttrsPacket == null) {
			return false; // cannot determine draw colour
		}

		boolean lResult = false;

		Glyph lGlyph = null;
		Glyph lColouredGlyph = null;
		int lGlyphId;

		int lGX = 0;
		int lGY = 0;
		int lXOffset = 0;

		try {
			lTxtSeq = (PUPTxtSeqPacket)aRawPayload.inflate();
			// Text starts at the attribute packet's offset; the packet is then moved on by iIncr,
			// down when iIsHorizontal is set and across otherwise, so the next text packet starts
			// one step further on.
			int lX = aCurrentTextAttrsPacket.iX + aX;
			int lY = aCurrentTextAttrsPacket.iY + aY;

			// To burrow down one Y incrementation on to the next packet
			if(aCurrentTextAttrsPacket.iIsHorizontal) {
				aCurrentTextAttrsPacket.iY += aCurrentTextAttrsPacket.iIncr;
			} else {
				aCurrentTextAttrsPacket.iX += aCurrentTextAttrsPacket.iIncr;
			}

			lResult = true;
			int lGlyphDataPointer = 0;
			byte lRef;
			byte[] lGlyphsRef = lTxtSeq.iGlyphIndicesBuff.iBytes;

			// Indices vary in length: a 0xFF byte is followed by a two-byte big-endian glyph id,
			// and any other byte indexes the dictionary's image ids, with out-of-range indexes
			// giving glyph id 0. Bytes 0x03, 0xFF, 0x01, 0x00 give the dictionary's fourth id,
			// then glyph 256.
			for(int i = 0; i < lTxtSeq.iNum; i++) {
				lRef = lGlyphsRef[lGlyphDataPointer];
				if((lRef & 0xFF) == 0xFF) {
					// extended index: the glyph id follows in the next two bytes
					lGlyphDataPointer++;
					lGlyphId = (lGlyphsRef[lGlyphDataPointer] << 8) & 0xFF00;
					lGlyphDataPointer++;
					lGlyphId |= lGlyphsRef[lGlyphDataPointer] & 0xFF;
				} else if((lRef & 0xFF) == -1) {
					lGlyphDataPointer++;
					lGlyphId = (lGlyphsRef[lGlyphDataPointer] << 8) & 0xFF00;
					lGlyphDataPointer++;
					lGlyphId |= lGlyphsRef[lGlyphDataPointer] & 0xFF;
				} else {
					int lEquivIndexInDict = lRef & 0xFF;
					if(lEquivIndexInDict < aDict.iImgIds.length) {
						lGlyphId = aDict.iImgIds[lEquivIndexInDict];
					} else {
						lGlyphId = 0;
					}
				}

				// A missing glyph is queued for fetching and makes the result false, but the rest
				// of the sequence still draws.
				lGlyph = MainCache.retrieveGlyph(lGlyphId);
				if(lGlyph == null) {
					impressionManager.addMissingGlyphId(lGlyphId);
				}

				// TODO ALTER minimalDraw TO SKIP THIS 2ND COLOURED GLYPH BIT
				if(aCurrentTextAttrsPacket.iColor != 0 && lGlyph != null) {
					// A non-zero colour swaps in a coloured copy of the glyph, and the inner
					// finally returns that copy to the pool after drawing.
					lColouredGlyph = MainCache.retrieveColouredGlyph(lGlyph,
						aCurrentTextAttrsPacket.iColor);
					lGlyph = lColouredGlyph;
				}

				try {
					if(lGlyph != null) {
						// calcKern(i) plus the running offset gives this glyph's x shift; the
						// offset then moves past the glyph's width, so after a 7-wide glyph at
						// kern 0 the next glyph sits at 7 plus its own kern.
						int lKern = lXOffset + lTxtSeq.calcKern(i);
						lGX = lGlyph.iInnerX + (lX + lKern);
						lGY = lGlyph.iInnerY + lY; // TODO allow for text size for y

						final int lTransparentPos = 0;
						drawRGB(lGlyph.iData.getInternal(), lTransparentPos,
							lGlyph.iInnerWidth, lGX, lGY, lGlyph.iInnerWidth,
							lGlyph.iInnerHeight, true);

						lXOffset = lKern + lGlyph.getWidth();
					} else {
						lResult = false;
					}
				} finally {
					if(lColouredGlyph != null) {
						MainPool.returnGlyph(lColouredGlyph);
					}
					lColouredGlyph = null;
				}

				// The pointer rests on the last byte the entry used, so this single step moves to
				// the next entry, whether the entry was one byte or three.
				lGlyphDataPointer++;
			}

			return lResult;

		} catch (Exception e) {
			throw e;
		} finally {
			// The inflated text packet goes back to the pool even when drawing throws.
			if(lTxtSeq != null) {
				MainPool.returnTxtSeqPacket(lTxtSeq);
			}
		}
	}

	private synchronized Img findImage(int anId) {
		Img oImage = null;
		int lIIndex = indexOfImage(anId);
		if(lIIndex != -1) {
			oImage = localImageCache[lIIndex];
		}
		return oImage;
	}

	// HELPER
	private synchronized Img getImage(int anId) {
		// Looks in the local cache first and then in the model; an encoded image that is not yet
		// inflated is returned as it is and queued for inflation, while a usable image fetched
		// from the model is added to the local cache.
		Img oImg = null;
		boolean lFromLocalCache = false;

		try {
			// 1. Look in local cache
			// this is an optimisation if image inflation is needed
			// i.e. not found in main cache, but has been inflated by a previous
			// request
			oImg = findImage(anId);
			if(oImg != null) {
				lFromLocalCache = true;
			}

			// 2. Look in main cache otherwise
			if(oImg == null) {
				oImg = controller.getImageFromModel(anId);
			}

			if(oImg != null) {
				// Queued images are not cached here; imageInflationCompleted is where inflated
				// images are added to the local cache.
				if(oImg.isBiNuEncoded() && !oImg.isInflated()) {
					// TODO: what if already exists in inflation queue...?
					controller.addInflationRequest(anId, oImg);
				} else {
					// add image to local cache for faster access
					if(!lFromLocalCache) {
						addImageToLocalCache(oImg);
					}

				}
			}
		} catch (BiNuException e) {
			// Ignore
		}

		// If a BiNuException was raised, whatever image had been found before it is returned,
		// possibly null.
		return oImg;
	}

	// HELPER
	private synchronized int indexOfImage(int anId) {
		// Scans every slot, skips empty ones and returns the first slot whose id matches, or -1.
		int oImageIndex = -1;
		Img lImg;
		for(int i = 0; i < localImageCache.length; i++) {
			lImg = localImageCache[i];
			if(lImg != null) {
				if(lImg.iId == anId) {
					oImageIndex = i;
					break;
				}
			}
		}

		return oImageIndex;
	}

	protected synchronized void baseReset() {
		Utilities.resetArray(localImageCache);
		// With the pointer back at -1, the next insert fills slot 0.
		imageCacheInsertionPointer = -1;

		currentImpression = null;
		popUpSegment = null;

		clipStack.reset();
	}

	public synchronized void closePopUp() {
		popUpSegment = null;
	}

	/**
	 * Called for each image in a sequence that is not available, at the position that image would
	 * have taken.
	 */
	protected abstract void drawBrokenImage(int x, int y);

	/**
	 * Highlights the active areas of the current interaction model.
	 */
	public synchronized boolean drawGeometry(IGraphicsContext aGraphicsContext)
		throws OutOfMemoryError, BiNuException {

		// Pop-up models highlight inside the pop-up's bounds, taken from the current impression's
		// segment info; other models highlight only when their component id matches the current
		// impression, and then over the whole view port.
		Rectangle lPopUpBounds = null;

		try {
			// 1. Current impression
			if(currentImpression != null) {

				// see if one or more areas need to be highlighted
				InteractionModel lIModel = eventMapper.getCurrentInteractionModel();
				if(lIModel.isPopUpModel()) {
					if(lIModel.hasGeometry()) {
						lPopUpBounds = getPopupMenuBounds(popUpSegment,
							currentImpression.getSegmentInfo());
						if(lPopUpBounds != null) {
							drawGeometry(lPopUpBounds.iX, lPopUpBounds.iY,
								lPopUpBounds, lIModel, aGraphicsContext);
						}
					}
				} else if(currentImpression.iId == lIModel.getComponentId()) {
					if(lIModel.hasGeometry()) {
						drawGeometry(impressionViewPort.iX, impressionViewPort.iY,
							impressionViewPort, lIModel, aGraphicsContext);
					}
				}
			}

		} catch (BiNuException e) {
			throw e;
		} catch (OutOfMemoryError e) {
			throw e;
		} finally {
			// The bounds came from MainPool through getPopupMenuBounds and are handed back here;
			// the value is still null when no pop-up was measured.
			MainPool.returnRectangle(lPopUpBounds);
		}

		return true;
	}

	/**
	 * Called with the top-left corner of each available image in a sequence.
	 */
	protected abstract void drawImage(Img img, int x, int y) throws Exception;

	protected synchronized boolean drawMain() throws BiNuException, Exception,
		OutOfMemoryError {

		boolean lResult;

		// MAIN IMPRESSION ****************************************************

		if(currentImpression != null) {
			// The shared view port is used directly, and setupViewPort clears it before any
			// segment is drawn.
			Rectangle lRect = impressionViewPort;

			setupViewPort(lRect);

			// Segment info is read five ints per segment, in the same order as a scroll area's
			// iSegs: context type, segment id, placement flag, x and y.
			int[] lSegInfo = currentImpression.getSegmentInfo();
			int lYRecall = lRect.iY;
			int lXRecall = lRect.iX;
			int lXOffset;
			int lYOffset;

			int lContextType;
			int lSegmentId;
			int lX;
			boolean lUseOldCoordinates;
			SegmentBase lSegBase;

			lResult = true;
			boolean lSegmentResult;
			ScrollArea lCurrentScrollArea;
			int[] lHeightWidth = new int[1];
			int i = 0;

			int lOldX = 0;
			int lOldY = 0;
			int lY;

			while(i < lSegInfo.length) {

				lContextType = lSegInfo[i++];
				lSegmentId = lSegInfo[i++];
				lUseOldCoordinates = lSegInfo[i++] == 1 ? true : false;
				lX = lSegInfo[i++];
				lY = lSegInfo[i++];

				if(lUseOldCoordinates) {
					// relative to the end of the previous segment
					lXOffset = lOldX + lX;
					lYOffset = lOldY + lY;
				} else {
					lXOffset = lXRecall + lX;
					lYOffset = lYRecall + lY;
				}

				lSegBase = impressionManager.getSegment(lSegmentId);
				if(lSegBase != null) {
					lSegBase.iContextType = lContextType;

					lSegmentResult = true;

					switch (lContextType) {
						case ClientEnumerations.SEGMENT_DISPLAY:

							switch (lSegBase.iType) {
								case ClientEnumerations.COMPONENT_DISPLAY_SEG:
									lSegmentResult = drawSegment(lXOffset, lYOffset, lSegBase,
										lHeightWidth, impressionViewPort, true);
									// A display segment moves lOldX and lOldY to its bottom-left
									// corner: a segment at y=30 with height 50 sets lOldY to 80,
									// so a following relative segment with y=0 starts directly
									// below it.
									lYOffset += lHeightWidth[0];
									lOldX = lXOffset;
									lOldY = lYOffset;
									break;
								case ClientEnumerations.COMPONENT_MENU_SEG:
									break;
								case ClientEnumerations.COMPONENT_SCROLL_AREA:
									lCurrentScrollArea = (ScrollArea)lSegBase;
									// Scroll areas and scroll bars leave lOldX and lOldY
									// unchanged, so a relative segment after them follows the last
									// display segment.
									lSegmentResult = drawScrollArea(lXOffset, lYOffset,
										lCurrentScrollArea);
									break;
								case ClientEnumerations.COMPONENT_SCROLL_BAR:
									ScrollBar lScrollBar = (ScrollBar)lSegBase;
									lSegmentResult = drawScrollBar(lXOffset, lYOffset,
										lScrollBar.iThumbSize, lScrollBar);
									break;
							}

							break;
						case ClientEnumerations.SEGMENT_DISPLAY_POPUP:
							break;
						case ClientEnumerations.SEGMENT_REPLACEABLE:
							// TODO allow only ONE to be present
							ReplaceableSegment repSeg;

							switch (lSegBase.iType) {
								case ClientEnumerations.COMPONENT_REPLACEMENT:

									repSeg = (ReplaceableSegment)lSegBase;
									// An invalid replaceable segment requests itself again; a
									// valid one draws its replacement, or requests the
									// replacement's id if it is not held yet.
									if(!repSeg.isValid) {
										impressionManager.requestReplaceableSegment(repSeg.iId);
									} else {
										int lReplacementSegmentId = ((ReplaceableSegment)lSegBase).iReplacementSegId;

										SegmentBase lReplacementSeg = impressionManager.getSegment(lReplacementSegmentId);

										if(lReplacementSeg != null) {
											lSegmentResult = drawSegment(lXOffset,
												lYOffset, lReplacementSeg, lHeightWidth,
												impressionViewPort, true);
											lOldY = lHeightWidth[0] + lYOffset;
											lOldX = lXOffset;
										} else {
											impressionManager.requestReplaceableSegment(lReplacementSegmentId);
										}
									}
									break;
								default:
									// pass
							}

							break;
					}
					// Only display-context segments affect the result, so pop-ups and replaceable
					// segments never make drawMain return false, and a segment id that is not
					// found is skipped without failing.
					if(lContextType == ClientEnumerations.SEGMENT_DISPLAY) {
						if(!lSegmentResult) {
							lResult = false;
						}
					}
				}
			}

			// True only when a current impression exists and every display segment drew.
			if(lResult) {
				return true;
			}
		}

		// Impression not valid
		return false;
	}

	protected void drawPopup(SegmentBase aSegBase, int[] aSegInfo)
		throws Exception, OutOfMemoryError {

		Rectangle lPopUpBounds = null;

		try {
			// The pop-up's position is read from the entries two and three places after the index
			// found for its id; a pop-up that is not in the segment info draws nothing.
			int lIndex = Utilities.findSegmentIndex(aSegBase.iId, aSegInfo);
			if(lIndex != -1) {
				int lX = aSegInfo[lIndex + 2];
				int lY = aSegInfo[lIndex + 3];

				lPopUpBounds = MainPool.getRectangle();
				lPopUpBounds.initialise(lX, lY, aSegBase.iWidth, aSegBase.iHeight);

				int[] lHeightWidth = new int[1];
				// The segment drawn is the popUpSegment field; aSegBase supplies only the lookup
				// id and the size of the bounds.
				drawSegment(lX, lY, popUpSegment, lHeightWidth, lPopUpBounds, true);
			}
		} catch (OutOfMemoryError e) {
			throw e;
		} catch (Exception e) {
			throw e;
		} finally {
			MainPool.returnRectangle(lPopUpBounds);
		}
	}

	/**
	 * Used for glyph pixel data, with offset 0 and a scan length equal to the glyph's inner width.
	 */
	protected abstract void drawRGB(int[] rgbData, int offset, int scanlength,
		int x, int y, int width, int height, boolean processAlpha);

	/**
	 * Implementation needs to draw using IMainCanvas
	 * 
	 * @param gX
	 *            x coordinate on the canvas
	 * @param gY
	 *            y coordinate on the canvas
	 * @param aPUP
	 *            raw text packet
	 * @param outWidthHeight
	 *            receives the drawn height in element 0
	 */
	protected abstract boolean drawRawText(int gX, int gY, SegmentBase aSegBase,
		PUPRawTextPacket aPUP, PUPPayloadPacket aPayload, int[] outWidthHeight)
		throws Exception;

	/**
	 * Receives the absolute position and the rectangle from the packet; a false result makes the
	 * owning segment report failure.
	 */
	protected abstract boolean drawRect(int lX, int lY, Rectangle lCurrentRect);

	/**
	 * Gets no position, and draws under the clip that drawScrollBar pushes for the bar.
	 */
	protected abstract void drawThumb(int aThumbSize, ScrollBar aBar) throws Exception;

	public BaseScrollManager getBaseScrollManager() {
		return baseScrollManager;
	}

	protected Rectangle getPopupMenuBounds(SegmentBase aPopupSegment, int[] aSegmentInfo)
		throws BiNuException, OutOfMemoryError {

		Rectangle aRect = null;

		try {
			// Returns a pooled rectangle that the caller must hand back to MainPool, or null when
			// the pop-up is not in the segment info.
			int lIndex = Utilities.findSegmentIndex(aPopupSegment.iId, aSegmentInfo);
			if(lIndex != -1) {
				int lX = aSegmentInfo[lIndex + 2];
				int lY = aSegmentInfo[lIndex + 3];

				aRect = MainPool.getRectangle();
				aRect.initialise(lX, lY, aPopupSegment.iWidth, aPopupSegment.iHeight);
			}
		} catch (OutOfMemoryError e) {
			throw e;
		} catch (BiNuException e) {
			throw e;
		}

		return aRect;
	}

	public synchronized void imageInflationCompleted(Img[] someInflatedImages) {
		// Each inflated image is added unless an image with the same id is already cached.
		for(int i = 0; i < someInflatedImages.length; i++) {
			addImageToLocalCache(someInflatedImages[i]);
		}
	}

	public synchronized void onNewImpression(Impression aNewImpression) {
		// reset is called before the new impression is assigned, so nothing it clears can include
		// the new impression; a garbage collection is then requested.
		reset();
		currentImpression = aNewImpression;
		System.gc();
	}

	/**
	 * Return false if nothing happened.
	 */
	public boolean onScrollDown() {
		boolean lResult = false;
		// Acts only under client-side scrolling; the one-pass loop calls the scroll manager once
		// and returns its answer.
		if(baseScrollManager.usingClientSideScrolling()) {
			for(int i = 0; i < 1; i++) {
				lResult = baseScrollManager.onScrollDown();
			}
		}
		return lResult;
	}

	/**
	 * Return false if nothing happened.
	 */
	public boolean onScrollUp() {
		boolean lResult = false;
		// Mirrors onScrollDown in the upward direction.
		if(baseScrollManager.usingClientSideScrolling()) {
			for(int i = 0; i < 1; i++) {
				lResult = baseScrollManager.onScrollUp();
			}
		}
		return lResult;
	}

	public void onSizeChanged(int aNewW, int aNewH) {
		// Only the view port is resized here; the scroll manager is left unchanged.
		impressionViewPort.initialise(0, 0, aNewW, aNewH);
	}

	public synchronized void openPopUp(SegmentBase aSegment) {
		popUpSegment = aSegment;
	}

	/**
	 * Restores the previously pushed clip rectangle.
	 */
	protected synchronized void popClip() {
		// An empty stack yields null, and then the stack is reset and the current clip is left as
		// it is.
		Rectangle lRect = (Rectangle)clipStack.popObject();
		if(lRect != null) {
			graphicsContext.setClip(lRect.iX, lRect.iY, lRect.iWidth,
				lRect.iHeight);
		} else {
			// Always drawing + clipping on same thread, so can reset stack
			clipStack.reset();
		}

		// The popped rectangle goes back to the pool after its bounds are applied.
		MainPool.returnRectangle(lRect);
	}

	protected synchronized void pushAndSetClip(Rectangle aRectangle) throws BiNuException {
		// Obtain the current clip rectangle
		Rectangle lClipRectangle = MainPool.getRectangle();
		lClipRectangle.initialise(graphicsContext.getClipX(),
			graphicsContext.getClipY(), graphicsContext.getClipWidth(),
			graphicsContext.getClipHeight());
		// Each push needs a matching popClip, which restores this saved clip and returns its
		// rectangle to the pool.
		clipStack.push(lClipRectangle);

		// Set the clip to the new clip rectangle
		graphicsContext.setClip(aRectangle.iX, aRectangle.iY, aRectangle.iWidth,
			aRectangle.iHeight);
	}

	/**
	 * Called by onNewImpression before the new impression is stored.
	 */
	public abstract void reset();

	protected synchronized void setupViewPort(Rectangle aRect) {
		// Clears the view port area before the segments are drawn over it.
		graphicsContext.clearRectangle(aRect);
	}

}
