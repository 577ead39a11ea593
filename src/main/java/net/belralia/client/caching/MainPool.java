/*
 * Holds the client's static object pools and a few shared single-instance packets, so callers can
 * borrow and give back objects instead of allocating new ones. initialise builds ten ObjectPools,
 * each from a size, a class name and the value 2, and creates the four public shared objects. Each
 * pooled type then has a get method that casts ObjectPool.getObject's result, a return method that
 * hands the object back, and in-use and peak in-use counters. Every method except initialise is
 * synchronized on the class, so all pools share one lock.
 */
package net.belralia.client.caching;

import net.belralia.client.AppParameters;
import net.belralia.client.Area;
import net.belralia.client.Glyph;
import net.belralia.client.NavigationEvent;
import net.belralia.client.ObjectPool;
import net.belralia.client.Rectangle;
import net.belralia.client.comms.PUPCommsPacket;
import net.belralia.client.comms.protocol.pup.BackstackPacket;
import net.belralia.client.comms.protocol.pup.PUPImgSeqPacket;
import net.belralia.client.comms.protocol.pup.PUPRectPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtImgPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtSeqPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

public class MainPool {
    /**
     * Shared instances are created once by initialise and used directly rather than borrowed.
     * reset resets backStack, rectPacket and imageSeqPacket but never biNuException.
     */
    public static BackstackPacket backStack;
    public static BiNuException biNuException;
    /**
     * Each pool stays null until initialise creates it, so any get, return or count call made
     * earlier throws NullPointerException.
     */
    private static ObjectPool areaPool;
    private static ObjectPool byteArrayPool;
    private static ObjectPool byteBufPool;
    private static ObjectPool commsPacketPool;
    private static ObjectPool glyphPool;
    public static PUPImgSeqPacket imageSeqPacket;
    private static ObjectPool navEventPool;
    public static PUPRectPacket rectPacket;
    private static ObjectPool rectPool;
    private static ObjectPool txtImgPktPool;
    private static ObjectPool txtSeqPktPool;
    private static ObjectPool uberIntArrayPool;

    private MainPool() {
    }

    /**
     * A borrowed Area must come back through returnArea. The cast assumes the pool yields objects
     * of the requested type; otherwise it throws ClassCastException.
     */
    public static synchronized Area getArea() throws BiNuException {
        return (Area) areaPool.getObject();
    }

    /**
     * In-use and max-in-use counts come straight from the pool and can be compared with the size
     * given in initialise, which is 10 for areas.
     */
    public static synchronized int getAreaPoolInUseCount() {
        return areaPool.getInUseCount();
    }

    public static synchronized int getAreaPoolMaxInUseCount() {
        return areaPool.getMaxInUseCount();
    }

    public static synchronized ByteArray getByteArray() throws BiNuException {
        return (ByteArray) byteArrayPool.getObject();
    }

    public static synchronized int getByteArrayPoolInUseCount() {
        return byteArrayPool.getInUseCount();
    }

    public static synchronized int getByteArrayPoolMaxInUseCount() {
        return byteArrayPool.getMaxInUseCount();
    }

    public static synchronized int getByteBufPoolInUseCount() {
        return byteBufPool.getInUseCount();
    }

    public static synchronized int getByteBufPoolMaxInUseCount() {
        return byteBufPool.getMaxInUseCount();
    }

    public static synchronized ByteBuf getByteBuffer() throws BiNuException {
        return (ByteBuf) byteBufPool.getObject();
    }

    /**
     * The comms packet pool is given a size of 1 in initialise, the smallest of all the pools.
     */
    public static synchronized PUPCommsPacket getCommsPacket() throws BiNuException {
        return (PUPCommsPacket) commsPacketPool.getObject();
    }

    public static synchronized int getCommsPacketPoolInUseCount() {
        return commsPacketPool.getInUseCount();
    }

    public static synchronized int getCommsPacketPoolMaxInUseCount() {
        return commsPacketPool.getMaxInUseCount();
    }

    public static synchronized Glyph getGlyph() throws BiNuException {
        return (Glyph) glyphPool.getObject();
    }

    public static synchronized int getGlyphPoolInUseCount() {
        return glyphPool.getInUseCount();
    }

    public static synchronized int getGlyphPoolMaxInUseCount() {
        return glyphPool.getMaxInUseCount();
    }

    public static synchronized NavigationEvent getNavEvent() throws BiNuException {
        return (NavigationEvent) navEventPool.getObject();
    }

    public static synchronized int getNavEventPoolInUseCount() {
        return navEventPool.getInUseCount();
    }

    public static synchronized int getNavEventPoolMaxInUseCount() {
        return navEventPool.getMaxInUseCount();
    }

    public static synchronized Rectangle getRectangle() throws BiNuException {
        return (Rectangle) rectPool.getObject();
    }

    public static synchronized int getRectanglePoolInUseCount() {
        return rectPool.getInUseCount();
    }

    public static synchronized int getRectanglePoolMaxInUseCount() {
        return rectPool.getMaxInUseCount();
    }

    public static synchronized PUPTxtImgPacket getTxtImgPacket() throws BiNuException {
        return (PUPTxtImgPacket) txtImgPktPool.getObject();
    }

    public static synchronized int getTxtImgPacketPoolInUseCount() {
        return txtImgPktPool.getInUseCount();
    }

    public static synchronized int getTxtImgPacketPoolMaxInUseCount() {
        return txtImgPktPool.getMaxInUseCount();
    }

    public static synchronized PUPTxtSeqPacket getTxtSeqPacket() throws BiNuException {
        return (PUPTxtSeqPacket) txtSeqPktPool.getObject();
    }

    public static synchronized int getTxtSeqPacketPoolInUseCount() {
        return txtSeqPktPool.getInUseCount();
    }

    public static synchronized int getTxtSeqPacketPoolMaxInUseCount() {
        return txtSeqPktPool.getMaxInUseCount();
    }

    public static synchronized UberIntArray getUberIntArray() throws BiNuException {
        return (UberIntArray) uberIntArrayPool.getObject();
    }

    public static synchronized int getUberIntArrayPoolInUseCount() {
        return uberIntArrayPool.getInUseCount();
    }

    public static synchronized int getUberIntArrayPoolMaxInUseCount() {
        return uberIntArrayPool.getMaxInUseCount();
    }

    /**
     * This method is not synchronized. Calling it again replaces every pool and shared object, so
     * objects borrowed from the old pools would be returned into the new ones.
     */
    public static void initialise() {
        // Objects
        glyphPool = new ObjectPool(AppParameters.GLYPH_POOL_SIZE,
                "net.belralia.client.Glyph",
                2);

        // In every ObjectPool call here, the second argument names the class the pool serves and
        // must match the type its get method casts to. The first six pools take their sizes from
        // AppParameters; the last four use fixed sizes.
        uberIntArrayPool = new ObjectPool(AppParameters.UBER_INT_ARRAY_POOL_SIZE,
                "net.belralia.client.caching.UberIntArray",
                2);

        byteBufPool = new ObjectPool(AppParameters.BYTE_BUF_POOL_SIZE,
                "net.belralia.shared.ByteBuf",
                2);

        txtImgPktPool = new ObjectPool(AppParameters.TXT_IMG_PKT_POOL_SIZE,
                "net.belralia.client.comms.protocol.pup.PUPTxtImgPacket",
                2);

        txtSeqPktPool = new ObjectPool(AppParameters.TXT_SEQ_PKT_POOL_SIZE,
                "net.belralia.client.comms.protocol.pup.PUPTxtSeqPacket",
                2);

        byteArrayPool = new ObjectPool(AppParameters.BYTE_ARRAY_POOL_SIZE,
                "net.belralia.client.caching.ByteArray",
                2);

        rectPool = new ObjectPool(5,
                "net.belralia.client.Rectangle",
                2);

        commsPacketPool = new ObjectPool(1,
                "net.belralia.client.comms.PUPCommsPacket",
                2);

        navEventPool = new ObjectPool(2,
                "net.belralia.client.NavigationEvent",
                2);

        areaPool = new ObjectPool(10,
                "net.belralia.client.Area",
                2);

        // Single instance objects
        rectPacket = new PUPRectPacket();
        // One object of each of these serves every caller, so code that holds one shares its state
        // with every other user of the same field.
        imageSeqPacket = new PUPImgSeqPacket();
        backStack = new BackstackPacket();
        biNuException = new BiNuException();
    }

    /**
     * Resets all ten pools and three of the shared packets while holding the MainPool class lock,
     * so no get or return through this class interleaves. biNuException is left as it is.
     */
    public static final synchronized void reset() {
        glyphPool.reset();
        uberIntArrayPool.reset();
        byteBufPool.reset();
        txtImgPktPool.reset();
        txtSeqPktPool.reset();
        rectPacket.reset();
        imageSeqPacket.reset();
        byteArrayPool.reset();
        rectPool.reset();
        commsPacketPool.reset();
        backStack.reset();
        areaPool.reset();
        navEventPool.reset();
    }

    /**
     * Hands aArea back to areaPool. The caller should stop using it afterwards, since the pool may
     * give the same object out again.
     */
    public static synchronized void returnArea(Area aArea) {
        areaPool.returnObject(aArea);
    }

    public static synchronized void returnByteArray(ByteArray aBA) {
        byteArrayPool.returnObject(aBA);
    }

    public static synchronized void returnByteBuffer(ByteBuf aByteBuffer) {
        byteBufPool.returnObject(aByteBuffer);
    }

    public static synchronized void returnCommsPacket(PUPCommsPacket aPacket) {
        commsPacketPool.returnObject(aPacket);
    }

    public static synchronized void returnGlyph(Glyph aGlyph) {
        glyphPool.returnObject(aGlyph);
    }

    public static synchronized void returnNavEvent(NavigationEvent aNavEvent) {
        navEventPool.returnObject(aNavEvent);
    }

    public static synchronized void returnRectangle(Rectangle aRect) {
        rectPool.returnObject(aRect);
    }

    public static synchronized void returnTxtImgPacket(PUPTxtImgPacket aTxtPkt) {
        txtImgPktPool.returnObject(aTxtPkt);
    }

    public static synchronized void returnTxtSeqPacket(PUPTxtSeqPacket aTxtPkt) {
        txtSeqPktPool.returnObject(aTxtPkt);
    }

    public static synchronized void returnUberIntArray(UberIntArray aUIA) {
        uberIntArrayPool.returnObject(aUIA);
    }
}
