package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ErrorCodes;

/**
 * A single static queue. addBytes appends incoming bytes, and getPacket parses from the oldest
 * unconsumed byte. Bytes are consumed only once a whole packet is made.
 */
public class PacketQueue {
    /**
     * The circular store holds 32768 bytes. The linear copy holds 16384, which is the largest
     * packet that can be parsed.
     */
    private static CircularBuf iCircularBuf = new CircularBuf(0x1 << 15);
    private static byte[] iLinearBuf = new byte[0x1 << 14];
    private static int iLinearBufPutPos;
    private static ByteBuf iByteBuf = new ByteBuf(iLinearBuf);

    public static void addBytes(byte[] aBuf, int aLen) throws BiNuException, OutOfMemoryError {
        iCircularBuf.append(aBuf, aLen);
    }

    public static PUPPacket getPacket() throws BiNuException, OutOfMemoryError {
        PUPPacket packet = null;
        // Copies afresh from the get position on every call. If a packet never completes within
        // 16384 bytes, the next call throws.
        iLinearBufPutPos = iCircularBuf.peekBytes(iLinearBuf, iLinearBufPutPos);

        if (iLinearBufPutPos == 0) {
            return null;
        }

        // We have bytes in iLinearBuf.
        iByteBuf.reset(iLinearBufPutPos);
        packet = PUPPacket.make(iByteBuf);

        // Deal with a full packet being made.
        if (packet != null) {
            // Consumes exactly iLen bytes, so iLen must equal the bytes the packet read, or the
            // stream falls out of step.
            iCircularBuf.incrGetPos(packet.iLen);
            iLinearBufPutPos = 0;
        }

        return packet;
    }

    public static void reset() {
        iLinearBufPutPos = 0;
        iCircularBuf.reset();
    }

    private static class CircularBuf {
        private byte[] iBuf;
        private int iGetPos;
        private int iPutPos;

        public CircularBuf(int aSize) {
            iBuf = new byte[aSize];
            reset();
        }

        private int bytes() {
            int ret = iPutPos - iGetPos;

            if (ret < 0) {
                // With 32768 slots, put at 10 and get at 32760 give 10 - 32760 + 32768 = 18 bytes.
                ret += iBuf.length;
            }

            return ret;
        }

        public void append(byte[] aData, int aSize) throws BiNuException {
            // Null data is ignored without an error.
            if (aData == null) {
                return;
            }

            // Verify that the data will fit, leaving one byte free: a full buffer would have equal
            // put and get positions and read as empty.
            if (aSize >= iBuf.length - bytes()) {
                throw new BiNuException(ErrorCodes.ERROR_BUFFER_OVERFLOW);
            }

            try {
                // Insert the new byte data.
                if (iPutPos + aSize <= iBuf.length) {
                    // Can do it all at once.
                    System.arraycopy(aData, 0, iBuf, iPutPos, aSize);
                } else {
                    // Need to do it in 2 sections.
                    int firstSection = iBuf.length - iPutPos;
                    // With put at 32760 and 20 bytes, 8 go at the end and 12 at the start, and put
                    // moves to 12.
                    System.arraycopy(aData, 0, iBuf, iPutPos, firstSection);
                    System.arraycopy(aData, firstSection, iBuf, 0, aSize - firstSection);
                }

                // Shift along the put position.
                iPutPos = (iPutPos + aSize) % iBuf.length;
            } catch (OutOfMemoryError e) {
                throw e;
            }
        }

        public void incrGetPos(int aByteCount) {
            // The count is not checked against the bytes held, so the caller must not pass more
            // than were peeked.
            iGetPos = (iGetPos + aByteCount) % iBuf.length;
        }

        public int peekBytes(byte[] aBuf, int aBufPutPos) throws BiNuException {
            // Get as many bytes as possible.
            int maxLen = bytes();

            if (maxLen <= 0) {
                return 0;
            }

            int bytesWanted = aBuf.length - aBufPutPos;

            if (bytesWanted <= 0) {
                throw new BiNuException(ErrorCodes.ERROR_LINEAR_BUFFER_TOO_SMALL);
            }
            // Each peek copies again from the get position to the start of the target, so it may
            // fill the whole target.
            bytesWanted = aBuf.length;

            int bytesToGet = ((maxLen >= bytesWanted) ? bytesWanted : maxLen);

            try {
            // Insert the new byte data into the target buffer.
            if (iGetPos + bytesToGet <= iBuf.length) {
                // Can do it all at once.
                System.arraycopy(iBuf, iGetPos, aBuf, 0, bytesToGet);
            } else {
                // Need to do it in 2 sections.
                int firstSection = iBuf.length - iGetPos;
                System.arraycopy(iBuf, iGetPos, aBuf, 0, firstSection);
                System.arraycopy(iBuf, 0, aBuf, firstSection, bytesToGet - firstSection);
            }
            } catch (OutOfMemoryError e) {
                throw e;
            }

            return bytesToGet;
        }

        public void reset() {
            iGetPos = iPutPos = 0;
        }
    }

}
