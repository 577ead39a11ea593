package net.belralia.client.comms;

import net.belralia.client.ADTStack;
import net.belralia.client.AppParameters;
import net.belralia.client.Impression;
import net.belralia.client.SegmentBase;
import net.belralia.client.Utilities;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ErrorCodes;

/**
 * Responsible for assembling the received stream of data back into the
 * appropriate constructs.
 */
public class StreamAssembler {
    /**
     * State tells geometry and nav map packets whether they go to the top impression or the top
     * segment; any other state drops them.
     */
    private static final int IDLE = 0;
    private static final int ASSEMBLING_IMPRESSION = 1;
    private static final int ASSEMBLING_SEGMENT = 2;

    private CommsSys commsSys;
    private ADTStack impressionConstructionStack;
    private ADTStack segmentConstructionStack;
    private PUPPayloadPacket constructionPacket;
    private volatile int currentState;
    /**
     * Saved by each start so that segmentCompleted can restore the state that was active before
     * the segment began, such as a segment nested in an impression.
     */
    private volatile int lastState;

    /**
     * Public constructor
     * @param commsSys
     *            The CommsSys instance using this class.
     */
    public StreamAssembler(CommsSys commsSys) {
        super();
        this.commsSys = commsSys;
        // Create reusable stacks for impressions and segments.
        this.impressionConstructionStack = new ADTStack(AppParameters.PAGE_CONSTRUCTION_STACK_MAX_SIZE);
        this.segmentConstructionStack = new ADTStack(AppParameters.SEGMENT_CONSTRUCTION_STACK_MAX_SIZE);
        this.lastState = IDLE;
        this.currentState = IDLE;
    }

    /**
     * If this method returns it guarantees that the packet is now in the
     * appropriate bucket.
     */
    private synchronized void inflatePacketPayload(PUPPayloadPacket packet) throws BiNuException {
        // Inflated bytes are fed back through commsSys as a fresh packet stream, so one payload
        // can carry several packets; null from unzip is skipped silently.
        byte[] data = Utilities.unzip(packet.iPayloadData);

        /* Plugin the new packet. */
        if (data != null) {
            commsSys.processBytes(data, data.length);
        }
    }

    /**
     * Responsible for processing the specified payload packet.
     */
    private synchronized void raisePayloadEvent(PUPPayloadPacket packet) throws BiNuException {
        // Reset the construction packet.
        this.constructionPacket = null;

        if (packet.isImage()) {
            commsSys.imageReceived(packet);
        } else if (packet.isText()) {
            commsSys.textPayloadReceived(packet);
        } else if (packet.isCompressedPackets()) {
            inflatePacketPayload(packet);
        } else if (packet.isAudio()) {
            commsSys.audioPayloadReceived(packet);
        } else {
            // Unknown payload type.
            throw new BiNuException(ErrorCodes.ERROR_INVALID_PAYLOAD_TYPE);
        }
    }

    /**
     * Adds the specified geometry definition to the correct structure.
     */
    public synchronized void geometryDefinitionReceived(PUPRawPacket packet) {

        switch (this.currentState) {
        case ASSEMBLING_IMPRESSION: {
            // Get the impression from the stack.
            Impression impression = (Impression) this.impressionConstructionStack.peek();

            // Returns null if empty.
            if (impression != null) {
                impression.addGeometryDefinition(packet);
            }
            break;
        }
        case ASSEMBLING_SEGMENT: {
            // Get the segment from the stack.
            SegmentBase segment = (SegmentBase) this.segmentConstructionStack.peek();

            // Returns null if empty.
            if (segment != null) {
                segment.addGeometryDefinition(packet);
            }
            break;
        }
        default: {
            // Ignore ....
            break;
        }
        }
    }

    /**
     * Impression completed notification. Dump into the appropriate structure
     * and raise the impression completed event.
     */
    public synchronized void impressionCompleted(int impressionId, int impressionType) throws BiNuException {
        // Retrieve the impression.
        Impression impression = null;
        Object obj = this.impressionConstructionStack.popObject();
        while (obj != null) {
            impression = (Impression) obj;
            // Entries above the matching id are discarded, so a completion for an older impression
            // also drops any newer unfinished ones. With no match the stack ends empty and nothing
            // is raised.
            if (impression.iId != impressionId) {
                obj = this.impressionConstructionStack.popObject();
                impression = null;
            } else {
                break;
            }
        }

        if (impression != null) {
            /* Set the impression type bit. */
            boolean masterImpression = ((impressionType & 0x10) != 0);
            if (masterImpression) {
                impression.iImpressionSubType = 1;
            } else {
                impression.iImpressionSubType = 0;
            }

            // Reset the processing state.
            this.lastState = this.currentState;
            // State must be IDLE before impressionReceived runs, because the handler may start the
            // next impression and that must not be overwritten afterwards.
            this.currentState = IDLE;
            // Success - raise the event after changing the state so that serial
            // composition in the renderer can be performed.
            this.commsSys.impressionReceived(impression);
        }
    }

    /**
     * Impression started notification.
     */
    public synchronized void impressionStarted(PUPRawPacket packet) throws BiNuException {
        // Create and setup the impression.
        if (!impressionConstructionStack.isFull()) {
            Impression impression = new Impression(packet);
            // If the stack is full the start is dropped and the state stays as it was, so later
            // geometry goes to whatever is already on top.
            impressionConstructionStack.push(packet.iId, impression);

            // Update the processing state.
            this.lastState = this.currentState;
            this.currentState = ASSEMBLING_IMPRESSION;
        }
    }

    /**
     * This method stores the specified navigation map in the correct container.
     */
    public synchronized void navMapReceived(PUPRawPacket packet) {
        switch (this.currentState) {
        case ASSEMBLING_IMPRESSION: {
            // Get the impression from the stack.
            Impression impression = (Impression) this.impressionConstructionStack.peek();

            // Returns null if empty.
            if (impression != null) {
                impression.addNavMap(packet);
            }
            break;
        }
        case ASSEMBLING_SEGMENT: {
            // Get the segment from the stack.
            SegmentBase segment = (SegmentBase) this.segmentConstructionStack.peek();

            // Returns null if empty.
            if (segment != null) {
                segment.addNavMap(packet);
            }
            break;
        }
        default: {
            /* Do nothing. */
        }

        }
    }

    /**
     * Builds partitioned packets, raising an appropriate notification on all
     * completed packets.
     */
    public synchronized void payloadPacketReceived(PUPPayloadPacket packet) throws BiNuException {
        try {
            if (!packet.iIsPartitioned) {
                /* not a part of a multi-part payload. */
                raisePayloadEvent(packet);
            } else if (constructionPacket == null) {
                /* If this is the first in the sequence, then store for later use. */
                if (packet.iPartIndx == 0) {
                    // A sequence can only begin at part 0; later parts that arrive with nothing
                    // under construction are dropped.
                    constructionPacket = packet;
                }
            } else {
                /* Is this the next in the sequence? */
                if (packet.iId == ((PUPPayloadPacket) constructionPacket).iId) {
                    // Only the exact next index of the same id extends the build. A duplicate or
                    // skipped part is ignored, leaving the earlier parts waiting.
                    if (packet.iPartIndx == ((PUPPayloadPacket) constructionPacket).iPartIndx + 1) {
                        /* Build up the details. */
                        packet.iNumParts = constructionPacket.iNumParts;
                        packet.iWidth = constructionPacket.iWidth;
                        packet.iHeight = constructionPacket.iHeight;
                        packet.iIsHighColor = constructionPacket.iIsHighColor;
                        packet.iUsesAlpha = constructionPacket.iUsesAlpha;
                        packet.iPayloadType = constructionPacket.iPayloadType;
                        // After adding, the length covers every part so far; for example, parts of
                        // 100 and 60 bytes give 160, sized to hold both copies.
                        packet.iPayloadLength += constructionPacket.iPayloadLength;

                        /* Update the payload. */
                        byte[] payloadArray = new byte[(packet).iPayloadLength];
                        System.arraycopy(constructionPacket.iPayloadData, 0, payloadArray, 0,
                                constructionPacket.iPayloadData.length);
                        System.arraycopy(packet.iPayloadData, 0, payloadArray, constructionPacket.iPayloadData.length,
                                packet.iPayloadData.length);
                        packet.iPayloadData = payloadArray;

                        /* If last packet then raise the corresponding event. */
                        if (packet.iPartIndx == constructionPacket.iNumParts - 1) {
                            raisePayloadEvent(packet);
                        } else {
                            /* This packet becomes the construction packet. */
                            constructionPacket = packet;
                        }
                    }
                } // Is the index 0 - if it is then setup the new construction
                  // packet.
                else if (packet.iPartIndx == 0) {
                    // Part 0 of a different id drops the unfinished build and starts over with the
                    // new payload.
                    constructionPacket = packet;
                }
            }
        } catch (OutOfMemoryError exc) {
            throw exc;
        } catch (BiNuException exc) {
            throw exc;
        }
    }

    /**
     * Reset all processing.
     */
    public synchronized void reset() {
        impressionConstructionStack.reset();
        segmentConstructionStack.reset();
        constructionPacket = null;
        lastState = IDLE;
        currentState = IDLE;
    }

    /**
     * This method stores the segment artifact in the correct structure.
     */
    public synchronized void segmentArtifactReceived(PUPRawPacket packet) {
        // State is not checked here: artifacts go to the top segment even while an impression is
        // being assembled.
        SegmentBase segment = (SegmentBase) segmentConstructionStack.peek();
        if (segment != null) {
            segment.addRawPacket(packet);
        }
    }

    /**
     * This is called when a segment has been completely streamed, and is ready
     * for use.
     */
    public synchronized void segmentCompleted(int segmentId) throws BiNuException {
        // Get the segment from the stack.
        Object obj = segmentConstructionStack.popObject();
        SegmentBase segment = null;
        while (obj != null) {
            segment = (SegmentBase) obj;
            // As with impressions, segments above the match are discarded, and nothing is raised
            // if no id matches.
            if (segment.getId() == segmentId) {
                break;
            } else {
                obj = segmentConstructionStack.popObject();
                segment = null;
            }
        }

        if (segment != null) {
            // Restore the previous processing state.
            int state = this.lastState;
            // Swapping the states brings back the state from before the segment started, for
            // example ASSEMBLING_IMPRESSION when the segment was nested in an impression.
            this.lastState = this.currentState;
            this.currentState = state;
            // Success - raise the event.
            this.commsSys.segmentReceived(segment);
        }
    }

    /**
     * This is called to signal the beginning of streaming on the specified
     * segment.
     */
    public synchronized void segmentStarted(PUPRawPacket packet) throws BiNuException {
        try {
            // Create and map the segment.
            if (!segmentConstructionStack.isFull()) {
                // createSegment may return null, and then the start is ignored and the state left
                // unchanged.
                SegmentBase segment = Utilities.createSegment(packet);

                if (segment != null) {
                    segmentConstructionStack.push(packet.iId, segment);

                    // Update the processing state.
                    this.lastState = this.currentState;
                    this.currentState = ASSEMBLING_SEGMENT;
                }
            }
        } catch (BiNuException exc) {
            throw exc;
        }
    }
}
