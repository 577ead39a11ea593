/*
 * Holds one decoded packet in generic slots that each unmarshaller fills with its own fields;
 * PUPUnMarshaller, for example, puts a login reply's long in iLong0 and its trailing byte in
 * iByte0. reset clears every slot declared here so a pooled instance can be reused.
 */
package net.belralia.client.comms;

import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.shared.IPoolable;

/**
 * Container for network data
 */
public class PUPCommsPacket extends PUPPacket implements IPoolable {

    // General fields
    public int iType;
    public int iSubType;
    public int iAuxType;
    public int iId;

    // Integer fields, -1 after reset
    public int iInt0;
    public int iInt1;
    public int iInt2;
    public int iInt3;
    public int iInt4;
    public int iInt5;
    public int iInt6;

    // Boolean fields
    public boolean iBool0;
    public boolean iBool1;
    public boolean iBool2;
    public boolean iBool3;

    // Short field, -1 after reset
    public short iShort0;

    // Long field, -1 after reset
    public long iLong0;

    // Data fields
    public short[] iShorts;
    public int[] iInts;
    public String[] iStrings;
    public int[][] iIntSet;
    public byte iByte0;

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {

        // reset leaves the inherited iTypeCode and iLen as they were. Each PUPUnMarshaller method
        // sets both when it fills a packet.
        iType = -1;
        iSubType = -1;
        iAuxType = -1;
        iId = -1;

        iInt0 = -1;
        iInt1 = -1;
        iInt2 = -1;
        iInt3 = -1;
        iInt4 = -1;
        iInt5 = -1;
        iInt6 = -1;

        iBool0 = false;
        iBool1 = false;
        iBool2 = false;
        iBool3 = false;

        iShort0 = -1;

        iLong0 = -1;

        iShorts = null;
        iInts = null;
        iStrings = null;
        iIntSet = null;
        // iByte0 clears to 0, not to -1 like the other numbers.
        iByte0 = 0;
    }
}
