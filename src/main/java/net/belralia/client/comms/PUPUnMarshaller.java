/*
 * Decodes server packets from a ByteBuf into PUPCommsPacket objects taken from MainPool. Each
 * method first checks that the buffer holds the packet's full byte length, which is fixed or, for
 * impression pushes, taken from a peeked size field. If the buffer is short, the method reads
 * nothing and returns null. Otherwise it reads the 4 bit type and then the fields in wire order
 * into the packet's generic slots, sets iTypeCode to the type and iLen to the byte length, and
 * returns it. All methods are static synchronized and share the class lock.
 */
package net.belralia.client.comms;

import net.belralia.client.Utilities;
import net.belralia.client.caching.MainPool;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ErrorCodes;

public class PUPUnMarshaller
{
    private static final int ID_SIZE = 16;
    private static final int TYPE_SIZE = 4;

    private static final int PKT_LEN_SERVER_BANDWIDTH_PING = 5;
    private static final int PKT_LEN_COMPONENT_END = 3;
    private static final int PKT_MIN_LEN_IMPRESSION_PUSH = 3;
    private static final int PKT_MIN_LEN_PARAMETER_CMD = 2;
    private static final int PKT_LEN_STATS_CMD = 2;
    private static final int PKT_LEN_PING_REPLY = 2;
    private static final int PKT_LEN_RESET_CMD = 1;
    private static final int PKT_LEN_STATUS_REQUEST = 1;
    private static final int PKT_LEN_SET_PARAMETER_CMD = 4;
    private static final int PKT_LEN_LOGIN_REPLY = 15;
    private static final int PKT_LEN_LOCATION_REQUEST = 1;

    /**
     * Passes the packet to MainPool.returnCommsPacket under the same class lock as the unmarshal
     * methods.
     */
    public static synchronized void returnPacket(PUPCommsPacket packet)
    {        
        MainPool.returnCommsPacket(packet);
    }

    public static synchronized PUPCommsPacket unmarshalComponentEnd(ByteBuf src)
        throws BiNuException
    {
        PUPCommsPacket packet = null;
        // The packet is 24 bits: 4 type, 3 qos, 12 hash id and 5 cache seconds, exactly 3 bytes.
        if (src.bytes() >= PKT_LEN_COMPONENT_END)
        {
            packet = MainPool.getCommsPacket();
            packet.iType = src.readBits(4);
            packet.iTypeCode = packet.iType;
            packet.iLen = PKT_LEN_COMPONENT_END;
            packet.iInt0 = src.readBits(3);//qos
            packet.iInt1 = src.readBits(12);// hashId
            packet.iInt2 = src.readBits(5);// cacheTimeSec
        }
        return packet;
    }

    public static synchronized PUPCommsPacket unmarshalControlInstruction(ByteBuf ntwrkBuffer)
        throws BiNuException
    {
        PUPCommsPacket packet = null;

        int bytesLeft = ntwrkBuffer.bytes();
        // Peeks the 3 bits after the 4 bit type without consuming them, so each case below still
        // reads the type first. Subtypes 4 to 7 throw before any bit is read.
        int subType = ntwrkBuffer.peekBits(3, 4);
        switch (subType)
        {
            case 0:
                // 4 type + 3 subtype + 9 bits for iInt0 make 16 bits, so 2 bytes.
                if (bytesLeft >= 2)
                {
                    packet = MainPool.getCommsPacket();
                    packet.iType = ntwrkBuffer.readBits(4);
                    packet.iSubType = ntwrkBuffer.readBits(3);
                    packet.iTypeCode = packet.iType;
                    packet.iLen = 2;
                    packet.iInt0 = ntwrkBuffer.readBits(9);
                }
                break;
            case 1:
                if (bytesLeft >= 1)
                {
                    packet = MainPool.getCommsPacket();
                    packet.iType = ntwrkBuffer.readBits(4);
                    packet.iSubType = ntwrkBuffer.readBits(3);
                    packet.iTypeCode = packet.iType;
                    // Skips the padding bit that completes the one byte packet.
                    ntwrkBuffer.readBits(1);
                    packet.iLen = 1;
                }
                break;
            case 2:
                if (bytesLeft >= 1)
                {
                    packet = MainPool.getCommsPacket();
                    packet.iType = ntwrkBuffer.readBits(4);
                    packet.iSubType = ntwrkBuffer.readBits(3);
                    packet.iTypeCode = packet.iType;
                    ntwrkBuffer.readBits(1);
                    packet.iLen = 1;
                }
                break;
            case 3:
                // 4 type + 3 subtype + 1 padding + 32 value bits make 40 bits, so 5 bytes.
                if (bytesLeft >= 5)
                {
                    packet = MainPool.getCommsPacket();
                    packet.iType = ntwrkBuffer.readBits(4);
                    packet.iSubType = ntwrkBuffer.readBits(3);
                    packet.iTypeCode = packet.iType;
                    ntwrkBuffer.readBits(1);
                    packet.iLen = 5;
                    packet.iInt0 = ntwrkBuffer.readBits(32);
                }
                break;
            default:
                throw new BiNuException(ErrorCodes.ERROR_INVALID_CONTROL_PACKET);
        }
        return packet;
    }

    public static synchronized PUPCommsPacket unmarshalImpressionPush(ByteBuf buffer)
        throws BiNuException
    {
        PUPCommsPacket packet = null;

        int bytesLeft = buffer.bytes();
        if (bytesLeft >= PKT_MIN_LEN_IMPRESSION_PUSH)
        {
            // The 8 bit text size sits at bit 16, after the 4 bit type and 12 bit id. The whole
            // packet is that size plus 3 header bytes; for example, size 10 needs 13 bytes, and
            // until all of them are present nothing is read.
            int len = buffer.peekBits(8, 16);
            len += PKT_MIN_LEN_IMPRESSION_PUSH;
            if (bytesLeft >= len)
            {
                packet = MainPool.getCommsPacket();
                packet.iType = buffer.readBits(TYPE_SIZE);
                packet.iTypeCode = packet.iType;
                packet.iLen = len;
                packet.iInt0 = buffer.readBits(12);
                int size = buffer.readBits(8);
                packet.iInt1 = size;
                // With size 0 no string is built and iStrings keeps whatever value the packet
                // already had.
                if (size > 0)
                {
                    byte[] bytes = new byte[size];
                    buffer.readBytes(bytes, size);
                    packet.iStrings = new String[1];
                    packet.iStrings[0] = Utilities.stringFromUTF8(bytes);
                }
            }
        }
        return packet;
    }

    public static synchronized PUPCommsPacket unmarshalLoginReply(ByteBuf ntwrkBuffer)
        throws BiNuException
    {
        PUPCommsPacket packet = null;

        // 15 bytes are 4 type + 4 + 4 + 4 skipped bits, a 64 bit long, then 16, 8 and 16 bits, for
        // 120 bits in all.
        if (ntwrkBuffer.bytes() >= PKT_LEN_LOGIN_REPLY)
        {
            packet = MainPool.getCommsPacket();
            packet.iType = ntwrkBuffer.readBits(TYPE_SIZE);
            packet.iTypeCode = packet.iType;
            packet.iLen = PKT_LEN_LOGIN_REPLY;
            packet.iInt0 = ntwrkBuffer.readBits(4);
            packet.iInt1 = ntwrkBuffer.readBits(4);
            ntwrkBuffer.readBits(4);
            packet.iLong0 = ntwrkBuffer.readLong();
            packet.iInt5 = ntwrkBuffer.readBits(16);
            // The casts keep the low bits as signed values, so a byte above 127 or a short above
            // 32767 is stored negative.
            packet.iByte0 = (byte) ntwrkBuffer.readBits(8);
            packet.iShort0 = (short) ntwrkBuffer.readBits(16);
        }
        return packet;
    }

    public static synchronized PUPCommsPacket unmarshalParameterCommand(ByteBuf src)
        throws BiNuException
    {
        PUPCommsPacket packet = null;

        int bytesLeft = src.bytes();
        if (bytesLeft >= PKT_MIN_LEN_PARAMETER_CMD)
        {
            int length;
            // This 3 bit field, read below into iInt0, picks the length. A value of 0 adds a 17
            // bit value, giving 4+3+7+1+17 = 32 bits or 4 bytes; any other value gives 15 bits,
            // padded to 2 bytes.
            int key = src.peekBits(3, 4);
            // sub type 0 carries a 17 bit parameter value
            if (key == 0)
            {
                length = PKT_LEN_SET_PARAMETER_CMD;
            }
            else
            {
                length = PKT_MIN_LEN_PARAMETER_CMD;
            }
            if (bytesLeft >= length)
            {
                packet = MainPool.getCommsPacket();
                packet.iType = src.readBits(4);//type
                packet.iTypeCode = packet.iType;
                packet.iLen = length;
                packet.iInt0 = src.readBits(3);//priority
                packet.iInt1 = src.readBits(7);//key
                packet.iInt2 = src.readBits(1);//success
                if (key == 0)
                {
                    packet.iInt3 = src.readBits(17);//parameter value
                }
            }
        }
        return packet;
    }

    public static synchronized PUPCommsPacket unmarshalResetCommand(ByteBuf ntwrkBuffer)
        throws BiNuException
    {
        PUPCommsPacket packet = null;

        // 4 type + 1 flag + 3 bits make one byte.
        if (ntwrkBuffer.bytes() >= PKT_LEN_RESET_CMD)
        {
            packet = MainPool.getCommsPacket();
            packet.iType = ntwrkBuffer.readBits(4);
            packet.iTypeCode = packet.iType;
            packet.iLen = PKT_LEN_RESET_CMD;
            // The flag is inverted: a 0 bit stores true.
            packet.iBool0 = ntwrkBuffer.readBits(1) == 0;
            packet.iInt0 = ntwrkBuffer.readBits(3);
        }
        return packet;
    }

    public static synchronized PUPCommsPacket unmarshalStatsQuery(ByteBuf src)
        throws BiNuException
    {
        PUPCommsPacket packet = null;

        if (src.bytes() >= PKT_LEN_STATS_CMD)
        {
            packet = MainPool.getCommsPacket();
            packet.iType = src.readBits(TYPE_SIZE);
            packet.iTypeCode = packet.iType;
            packet.iLen = PKT_LEN_STATS_CMD;
            // Only 11 of the 2 bytes' 16 bits are read here (4 type, 7 value), while iLen records
            // 2 bytes.
            packet.iInt0 = src.readBits(7);
        }
        return packet;
    }
}
