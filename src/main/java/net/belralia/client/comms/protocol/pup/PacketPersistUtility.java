/*
 * Converts dictionary packets, impressions, payload packets and segments to and from a flat byte
 * layout held in a ByteArrayReadWriter. Each xToBytes writer pairs with a bytesToX reader that
 * reads the same fields in the same order, so a change to one side needs the same change to the
 * other. Every method resets the read-writer first, so its layout starts at the beginning. Writers
 * return the byte count, or 0 when the object is over a size limit and nothing is written.
 * Variable-length packets are stored as an int length followed by their bytes, and the impression
 * and segment readers rebuild each one through a pooled ByteBuf that is returned in finally.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.ByteArrayReadWriter;
import net.belralia.client.Impression;
import net.belralia.client.SegmentBase;
import net.belralia.client.Utilities;
import net.belralia.client.caching.MainPool;
import net.belralia.shared.ByteBuf;

public class PacketPersistUtility {

    /**
     * Reads the layout written by dictionaryToBytes: id, start index, an int count, then that many
     * shorts, which are widened into a new int array that replaces iImgIds. Returns true whenever
     * it completes, because exceptions from the read-writer are not caught here.
     */
    public static boolean bytesToDictionary(ByteArrayReadWriter aBar, PUPDictPacket aPacket) {
        aBar.reset();
        aPacket.iId = aBar.readInt();
        aPacket.iStartIndx = aBar.readInt();
        int len = aBar.readInt();
        // len comes straight from the stored data, and a negative value throws
        // NegativeArraySizeException.
        int[] tmp = new int[len];

        for (int i = 0; i < len; i++) {
            int val = aBar.readShort();
            tmp[i] = val;
        }

        aPacket.iImgIds = tmp;

        return true;
    }

    /**
     * Mirrors impressionToBytes. Any exception makes it return false, but fields already assigned
     * to aImpression, such as the logical index, stay set.
     */
    public static boolean bytesToImpression(ByteArrayReadWriter aBar, Impression aImpression) {
        aBar.reset();
        ByteBuf buf = null;

        try {
            // Taken inside the try so that the finally block returns it to the pool even when
            // decoding fails.
            buf = MainPool.getByteBuffer();
            aImpression.iLogicalIndex = aBar.readInt();
            aImpression.iHasExpired = aBar.readBoolean();

            // The start packet.
            int len = aBar.readInt();
            byte[] tmp = new byte[len];
            aBar.read(tmp, 0, tmp.length);
            buf.initialise(tmp);
            PUPRawPacket startPacket = PUPRawPacket.make(buf, len);
            buf.reset();

            // The optional key map packet.
            boolean containsKeyMap = aBar.readBoolean();
            PUPRawPacket navMapPacket = null;

            if (containsKeyMap) {
                len = aBar.readInt();
                tmp = new byte[len];
                aBar.read(tmp, 0, tmp.length);
                buf.initialise(tmp);
                navMapPacket = PUPRawPacket.make(buf, len);
            }

            // The optional geometry definition packet.
            boolean containsGeometryDefinition = aBar.readBoolean();
            PUPRawPacket geometryPacket = null;

            if (containsGeometryDefinition) {
                len = aBar.readInt();
                tmp = new byte[len];
                aBar.read(tmp, 0, tmp.length);
                buf.initialise(tmp);
                geometryPacket = PUPRawPacket.make(buf, len);
            }

            // The subtype byte comes last, after the optional packets, matching the write order.
            aImpression.iImpressionSubType = aBar.readByte();
            // The impression receives its packets only after all three have decoded.
            aImpression.setAndPrepare(startPacket, navMapPacket, geometryPacket);
        } catch (Exception e) {
            return false;
        } finally {
            MainPool.returnByteBuffer(buf);
        }

        return true;
    }

    /**
     * Mirrors payloadToBytes. Width, height and the colour flags are present only when
     * requiresPayloadDetails holds for the payload type, so reader and writer must agree on that
     * test. Nothing is caught here.
     */
    public static boolean bytesToPayload(ByteArrayReadWriter aBar, PUPPayloadPacket aPacket) {
        aBar.reset();
        aPacket.iId = aBar.readShort();
        aPacket.iTypeCode = aBar.readByte();
        aPacket.iPayloadType = aBar.readByte();
        aPacket.iPayloadLength = aBar.readShort();

        if (PUPPayloadPacket.requiresPayloadDetails(aPacket.iPayloadType)) {
            aPacket.iWidth = aBar.readShort();
            aPacket.iHeight = aBar.readShort();
            aPacket.iIsHighColor = aBar.readBoolean();
            aPacket.iUsesAlpha = aBar.readBoolean();
        }

        // The stored iPayloadLength sets how many bytes are read, so it must equal the length of
        // the data array that was written.
        byte[] tmp = new byte[aPacket.iPayloadLength];
        aBar.read(tmp, 0, tmp.length);
        aPacket.iPayloadData = tmp;

        return true;
    }

    /**
     * Mirrors segmentToBytes: start packet, optional key map and geometry packets, then an int
     * count and that many length-prefixed packets. Returns the new segment, or null on any
     * exception.
     */
    public static SegmentBase bytesToSegment(ByteArrayReadWriter aBar) {
        aBar.reset();
        ByteBuf buf = null;
        SegmentBase segment = null;

        try {
            buf = MainPool.getByteBuffer();

            // The start packet.
            int len = aBar.readInt();
            byte[] tmp = new byte[len];
            aBar.read(tmp, 0, tmp.length);
            buf.initialise(tmp);
            PUPRawPacket startPacket = PUPRawPacket.make(buf, len);
            buf.reset();

            // The optional key map packet.
            boolean containsKeyMap = aBar.readBoolean();
            PUPRawPacket navMapPacket = null;

            if (containsKeyMap) {
                len = aBar.readInt();
                tmp = new byte[len];
                aBar.read(tmp, 0, tmp.length);
                buf.initialise(tmp);
                navMapPacket = PUPRawPacket.make(buf, len);
            }

            // The optional geometry definition packet.
            boolean containsGeometryDefinition = aBar.readBoolean();
            PUPRawPacket geometryPacket = null;

            if (containsGeometryDefinition) {
                len = aBar.readInt();
                tmp = new byte[len];
                aBar.read(tmp, 0, tmp.length);
                buf.initialise(tmp);
                geometryPacket = PUPRawPacket.make(buf, len);
            }

            // Utilities.createSegment picks the segment from the start packet before the optional
            // packets are attached.
            segment = Utilities.createSegment(startPacket);

            if (containsKeyMap) {
                segment.iNavMapPacketRaw = navMapPacket;
            }

            if (containsGeometryDefinition) {
                segment.iGeometryPacketRaw = geometryPacket;
            }

            // The packets.
            int count = aBar.readInt();
            // This must come before the loop, which stores into the array from getRawPackets at
            // each index up to count-1.
            segment.setPacketCount(count);

            for (int i = 0; i < count; i++) {
                len = aBar.readInt();
                tmp = new byte[len];
                aBar.read(tmp, 0, tmp.length);
                buf.initialise(tmp);
                PUPRawPacket rp = PUPRawPacket.make(buf, len);
                segment.getRawPackets()[i] = rp;
                buf.reset();
            }
        } catch (Exception e) {
            // A segment that fails to decode is not handed on half filled.
            return null;
        } finally {
            MainPool.returnByteBuffer(buf);
        }

        return segment;
    }

    /**
     * Returns aBar.count() after writing, or 0 with nothing written when totalSizeInBytes is over
     * 2048.
     */
    public static int dictionaryToBytes(ByteArrayReadWriter aBar, PUPDictPacket aPacket) {
        aBar.reset();
        int size = 0;

        // Write the data if the size is reasonable.
        if (aPacket.totalSizeInBytes() <= 2048) {
            aBar.writeInt(aPacket.iId);
            aBar.writeInt(aPacket.iStartIndx);
            int len = aPacket.iImgIds.length;
            aBar.writeInt(len);

            for (int i = 0; i < len; i++) {
                aBar.writeShort(aPacket.iImgIds[i]);
            }

            // Get the real size.
            size = aBar.count();
        }

        return size;
    }

    /**
     * Layout: logical index, expired flag, start packet, a flag and length-prefixed bytes for each
     * of the key map and geometry packets, then the subtype byte. Returns the byte count, or 0
     * above 2048 bytes.
     */
    public static int impressionToBytes(ByteArrayReadWriter aBar, Impression aImpression) {
        aBar.reset();
        int size = 0;

        // Only write the data if it's a reasonable size.
        if (aImpression.totalSizeInBytes() <= 2048) {
            aBar.writeInt(aImpression.iLogicalIndex);
            aBar.writeBoolean(aImpression.iHasExpired);

            // The start packet.
            byte[] tmp = aImpression.iStartPacketRaw.getBytes();
            aBar.writeInt(tmp.length);
            aBar.write(tmp, 0, tmp.length);

            // The optional key map packet.
            boolean containsKeyMap = aImpression.hasKeyMap();
            aBar.writeBoolean(containsKeyMap);

            if (containsKeyMap) {
                tmp = aImpression.iNavMapPacketRaw.getBytes();
                aBar.writeInt(tmp.length);
                aBar.write(tmp, 0, tmp.length);
            }

            // The optional geometry definition packet.
            boolean containsGeometryDefinition = aImpression.hasGeometryDefinition();
            aBar.writeBoolean(containsGeometryDefinition);

            if (containsGeometryDefinition) {
                tmp = aImpression.iGeometryPacketRaw.getBytes();
                aBar.writeInt(tmp.length);
                aBar.write(tmp, 0, tmp.length);
            }

            // The cast keeps only the low 8 bits; bytesToImpression reads the value back with
            // readByte.
            aBar.writeByte((byte) aImpression.iImpressionSubType);

            // Get the real size.
            size = aBar.count();
        }

        return size;
    }

    /**
     * Follows the same pattern as the other writers, with a larger ceiling of 128 * 200 = 25600
     * bytes.
     */
    public static int payloadToBytes(ByteArrayReadWriter aBar, PUPPayloadPacket aPacket) {
        aBar.reset();
        int size = 0;

        // Write the data if the size is reasonable.
        if (aPacket.totalSizeInBytes() <= (128 * 200)) {
            aBar.writeShort(aPacket.iId);
            // Type codes are narrowed to one byte each, matching the readByte calls in
            // bytesToPayload.
            aBar.writeByte((byte) aPacket.iTypeCode);
            aBar.writeByte((byte) aPacket.iPayloadType);
            aBar.writeShort(aPacket.iPayloadLength);

            if (PUPPayloadPacket.requiresPayloadDetails(aPacket.iPayloadType)) {
                aBar.writeShort(aPacket.iWidth);
                aBar.writeShort(aPacket.iHeight);
                aBar.writeBoolean(aPacket.iIsHighColor);
                aBar.writeBoolean(aPacket.iUsesAlpha);
            }

            byte[] tmp = aPacket.iPayloadData;
            aBar.write(tmp, 0, tmp.length);

            // Get the real size.
            size = aBar.count();
        }

        return size;
    }

    /**
     * Like impressionToBytes but without the index, expired flag or subtype, and it ends with an
     * int count and each raw packet length-prefixed. Returns 0, writing nothing, above 2048 bytes.
     */
    public static int segmentToBytes(ByteArrayReadWriter aBar, SegmentBase aSegment) {
        aBar.reset();
        int size = 0;

        // Only write the data if it's a reasonable size.
        if (aSegment.totalSizeInBytes() <= 2048) {
            // The start packet.
            byte[] tmp = aSegment.getRawPacketData();
            // These start-packet bytes are the ones bytesToSegment hands to
            // Utilities.createSegment.
            aBar.writeInt(tmp.length);
            aBar.write(tmp, 0, tmp.length);

            // The optional key map packet.
            boolean containsKeyMap = aSegment.hasKeyMap();
            aBar.writeBoolean(containsKeyMap);

            if (containsKeyMap) {
                tmp = aSegment.iNavMapPacketRaw.getBytes();
                aBar.writeInt(tmp.length);
                aBar.write(tmp, 0, tmp.length);
            }

            // The optional geometry definition packet.
            boolean containsGeometryDefinition = aSegment.hasGeometryDefinition();
            aBar.writeBoolean(containsGeometryDefinition);

            if (containsGeometryDefinition) {
                tmp = aSegment.iGeometryPacketRaw.getBytes();
                aBar.writeInt(tmp.length);
                aBar.write(tmp, 0, tmp.length);
            }

            // The packets.
            PUPRawPacket[] pk = aSegment.getRawPackets();
            // The count is the array length, which bytesToSegment passes to setPacketCount.
            aBar.writeInt(pk.length);

            for (int i = 0; i < pk.length; i++) {
                tmp = pk[i].getBytes();
                aBar.writeInt(tmp.length);
                aBar.write(tmp, 0, tmp.length);
            }

            // Get the real size.
            size = aBar.count();
        }

        return size;
    }

}
