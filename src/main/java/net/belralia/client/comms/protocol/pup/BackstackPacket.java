/*
 * Decodes a back-stack packet: a 4-bit type code, a 4-bit stack size, a 12-bit impression id, then
 * one 12-bit entry per stack slot. make peeks the size to check that the whole packet has arrived.
 * It then refills one shared pooled instance under that instance's lock and returns it, so every
 * caller gets the same object.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.ADTStack;
import net.belralia.client.caching.MainPool;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

public class BackstackPacket extends PUPPacket {
    private static final int STACK_SIZE_BITS = 4;

    public ADTStack iBackStack;
    public int iImpressionId;
    public boolean isValid;

    public BackstackPacket() {
        this.iBackStack = new ADTStack(1 << STACK_SIZE_BITS << 1);
    }

    /**
     * Length in bytes, rounding the bit count up: 20 header bits plus 12 bits per entry, so a
     * stack of 3 gives (7 + 56) >> 3 = 7 bytes.
     */
    private static int calcLen(int mStackSize) {
        return (7 + (20 + (mStackSize * 12))) >> 3;
    }

    public static BackstackPacket make(ByteBuf source, int mDataAvail) throws BiNuException {
        if (mDataAvail > 2) {
            int mDataLen = calcLen(source.peekBits(STACK_SIZE_BITS, 4));

            if (mDataAvail >= mDataLen) {
                synchronized(MainPool.backStack) {
                    MainPool.backStack.initialise(source);
                }
                return MainPool.backStack;
            }
        }

        return null;
    }

    public void initialise(ByteBuf source) throws BiNuException {
        iTypeCode = source.readBits(4);
        int mStackSize = source.readBits(STACK_SIZE_BITS);
        iImpressionId = source.readBits(12);
        iBackStack.reset();
        if (mStackSize > (iBackStack.getCapacity()))
        {
            mStackSize = (iBackStack.getCapacity());
        }
        for (int i = 0; i < mStackSize; i++ )
        {
            int mStackEntry = source.readBits(12);
            iBackStack.push(mStackEntry);
        }                    
        iLen = calcLen(mStackSize);
    }

    public void reset()
    {
        iBackStack.reset();
    }
}
