/*
 * Provides the base for components that are built from raw protocol packets and held in a cache.
 * Each one carries an id, a type, a logical index and a size, and keeps references to its start,
 * geometry and navigation-map packets. Subclasses define how they serialise to bytes, load from
 * bytes and choose a cache group.
 */
package net.belralia.client;

import net.belralia.client.caching.ICacheable;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;

public abstract class Component implements ICacheable {
	public int iId, iType;
	public int iLogicalIndex;
	
	//reference to packets handy at runtime
	public PUPRawPacket iStartPacketRaw;
	public PUPRawPacket iGeometryPacketRaw;
	public PUPRawPacket iNavMapPacketRaw;
	
	public int iWidth, iHeight;

	public Component(int iType) {
		this.iType = iType;
		// -1 marks the logical index as not yet assigned.
		iLogicalIndex = -1;
	}
	
	public void addGeometryDefinition(PUPRawPacket iGeometryPacketRaw) {
		this.iGeometryPacketRaw = iGeometryPacketRaw;
	}
	
	public void addNavMap(PUPRawPacket iNavMapPacketRaw) {
		this.iNavMapPacketRaw = iNavMapPacketRaw;
	}
	
	public int getId() {
		return iId;
	}
	
	public boolean hasGeometryDefinition() {
		return (iGeometryPacketRaw != null) ? true : false;
	}
	
	/**
	 * Tests for the navigation-map packet attached by addNavMap.
	 */
	public boolean hasKeyMap() {
		return (iNavMapPacketRaw != null) ? true : false;
	}

	public abstract byte[] getBytes() throws BiNuException;
	
	public abstract int getCacheGroupType();
	
	public abstract void load(byte[] buf) throws BiNuException;
}
