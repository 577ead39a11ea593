package net.belralia.client;

import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

/**
 * It connects the whole impression to the functions it performs.
 * Mainly key mappings, logical user-actions and components -- eg. buttons, segments etc.
 */
public class InteractionModel {
    
    private Component activeComponent;
    private int gcOriginX, gcOriginY; // will be set when relevant
    private boolean hasGeometry;
    private boolean inUse;
    private boolean isImpressionModel;
    private NavigationMap[] navigationMaps; // a number of keymaps
    private Area[] geometry;
    private int idxCommandTouch; // touch area that's not for navigation
    
    public InteractionModel(int navigationMapCount, int geometryCount, boolean isImpressionModel) {
        this.isImpressionModel = isImpressionModel;
        
        // a wire map for each segment
        navigationMaps = new NavigationMap[navigationMapCount];
        for (int i = 0; i < navigationMaps.length; i ++) {
            navigationMaps[i] = new NavigationMap();
        }
        
        // some for buttons and others to specify the order
        geometry = new Area[geometryCount];
        for (int i = 0; i < geometry.length; i ++) {
            geometry[i] = new Area();
        }
        
        idxCommandTouch = -1;
    }

    /**
     * Reuses the slot already holding this id and kind if there is one, otherwise takes the first
     * free slot. When every slot is taken, the map is quietly not stored.
     */
    private void addNavigationMap(int componentId, boolean isImpression, PUPRawPacket packet) throws BiNuException {
        // a lookup should have taken place before calling
        // (avoids potentially unnecessary parse)
        int mapIndex = findNavMap(componentId, isImpression);
        if (mapIndex != -1) {
            // already allocated a slot
            navigationMaps[mapIndex].initialise(componentId, isImpression, packet);
        } else {
            // is this a new one?
            mapIndex = findFirstFreeNavMap();
            if (mapIndex != -1) {
                navigationMaps[mapIndex].initialise(componentId, isImpression, packet);
            }
        }
    }
    
    /**
     * Scans forward in sorted order for the nearest row below the current area, skipping widgets
     * and areas that share the current logical key. Within that row it picks the area whose left x
     * is closest to the current one. Returns -1 if nothing lies below.
     */
    private int findBestIndexOfNextLogicalDown(int fromGeometryIndex, byte currentLogicalKey) {
        Area first = geometry[fromGeometryIndex];
        int indexOfBest = -1;
        
        // top left to bottom right -- find the one below, or the one in the same row to the left if multirowed
        for (int i = fromGeometryIndex; i < geometry.length; i ++) {
            // stop when the end of the use-able geometry is reached - it's there to terminate the sorted set
            if((i+1) < geometry.length && geometry[i+1].isFree()) {
                // A free slot marks the end of the in-use areas, since sortAreas moves them all to
                // the end.
                return indexOfBest;

            // ...ignore ones that aren't holding logical keys ...and their child widgets
            } else if((i+1) < geometry.length && geometry[i+1].isFocusable && geometry[i+1].logicalKey != currentLogicalKey) {
                // ...ignore ones in same row
                if (geometry[i+1].ypoints[0] > first.ypoints[0]) {
                    // The first candidate found is in the nearest lower row, because the areas are
                    // sorted by row.
                    if (indexOfBest == -1) {
                        indexOfBest = i+1;
                    } else {
                        // check rows incase of ones on the one below
                        if (geometry[i+1].ypoints[0] != geometry[indexOfBest].ypoints[0]) {
                            // different row - bail out since to continue is wasting time (not the most efficient)
                            return indexOfBest;
                        } else {
                            // prefer the one most inline
                            int firstDiff = Math.abs(first.xpoints[0] - geometry[indexOfBest].xpoints[0]);
                            int secondDiff = Math.abs(first.xpoints[0] - geometry[i + 1].xpoints[0]);
                            // Strictly less, so on a tie the earlier area (the one further left)
                            // is kept.
                            if (secondDiff < firstDiff) {
                                indexOfBest = i+1;
                            }
                        }
                    }
                }
            }
        }
        return indexOfBest;
    }

    /**
     * Mirror of the downward search. It scans backward for the nearest row above, chooses the area
     * closest in x, and then moves back to the first area of that logical key's run.
     */
    private int findBestIndexOfPrevLogicalUp(int fromGeometryIndex, byte currentLogicalKey) {
        Area first = geometry[fromGeometryIndex];
        int indexOfBest = -1;
        
        // bottom right to top left -- find the one above, or the one in the same row nearest in line if multirowed
        for (int i = fromGeometryIndex; i >= 0; i --) {
            // ...ignore ones that aren't holding logical keys
            if (i-1 >= 0 && geometry[i-1].isFocusable && geometry[i-1].inUse()) {
                // ...ignore ones in same row
                if (geometry[i-1].logicalKey != currentLogicalKey && geometry[i-1].ypoints[0] < first.ypoints[0]) {
                    if (indexOfBest == -1) {
                        indexOfBest = i-1;
                    } else {
                        // check rows incase of ones on the one above
                        if (geometry[i-1].ypoints[0] != geometry[indexOfBest].ypoints[0]) {
                            // different row - bail out since to continue is wasting time (not the most efficient)
                            i = 0;
                        } else {
                            // prefer the one most inline
                            int firstDiff = Math.abs(first.xpoints[0] - geometry[indexOfBest].xpoints[0]);
                            int secondDiff = Math.abs(first.xpoints[0] - geometry[i-1].xpoints[0]);
                            if (secondDiff < firstDiff) {
                                indexOfBest = i-1;
                            }
                        }
                    }
                }
            }
        }
        
        if (indexOfBest != -1) {
            // bump up to first one
            byte key = geometry[indexOfBest].logicalKey;
            
            // Several consecutive areas can share one logical key. This walks back to the first
            // area of that run, where the preceding area has a different key, so focus always
            // lands on the start of a key.
            for (int i = indexOfBest; i >= 0; i --) {
                if (i-1 >= 0 && geometry[i-1].logicalKey != key && geometry[i].isFocusable) {
                    return i;
                }
            }
        }
        return indexOfBest;
    }

    private int findFirstFreeNavMap() {
        int idx = -1;
        for (int i = 0; i < navigationMaps.length; i ++) {
            if (navigationMaps[i].isFree()) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * Returns the next focusable area after index whose logical key differs from the current one.
     * Areas sharing the key are skipped, so the move jumps to the next logical key as a whole.
     * Returns -1 at the end of the in-use areas.
     */
    private int findFirstIndexOfNextLogicalRight(int index, byte byLogicalKey) {
    	int goTo = -1;
        for (int i = index; i < geometry.length; i ++) {
            if(i + 1 < geometry.length) {
                // finish when leaving 'in use' geometry
                if (geometry[i+1].isFree()) {
                    return goTo;
                // ignore widgets
                } else if (!geometry[i+1].isFocusable || geometry[i+1].logicalKey == byLogicalKey) {
                	// ignore
                } else {
                	// use this one
                	goTo = i+1;
                	break;
                }
            }
        }
    	return goTo;
    }

    /**
     * Backward version of the right move. After finding the previous focusable area with a
     * different key, it moves back to the first area of that key's run. If no earlier boundary is
     * found, it keeps the area itself.
     */
    private int findFirstIndexOfPrevLogicalLeft(int index, byte byLogicalKey) {
    	int goTo = -1;
	    for (int i = index; i >= 0; i --) {
	    	if(i - 1 >= 0) {
	           if (!geometry[i-1].isFocusable || geometry[i-1].logicalKey == byLogicalKey) {
	            	// ignore
	            } else {
	            	// use this one
	            	byte key = geometry[i-1].logicalKey;
	            	for (int j = i-1; j >= 0; j --) {
	            		if (j - 1 >= 0 && geometry[j-1].logicalKey != key && geometry[j].isFocusable) {
	            			goTo = j;
	            			break;
	            		}	
	            	}
	            	if (goTo == -1) {
		            	goTo = i-1;
	            	}
	            	break;
	            }
	        }
	    }
	    return goTo;
    }

    /**
     * A map is identified by both component id and impression flag. The same id can hold one
     * segment map and one impression map.
     */
    private int findNavMap(int componentId, boolean isImpression) {
        int idx = -1;
        for (int i = 0; i < navigationMaps.length; i ++) {
            if (navigationMaps[i].iComponentId == componentId &&
                navigationMaps[i].isImpressionMap == isImpression) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * Touch coordinates are given in screen space. Subtracting the origin gives area space; for
     * example, a touch at (50, 80) with origin (10, 20) is tested at (40, 60). The first matching
     * in-use area wins, and overlapping areas resolve to the earlier one in sorted order.
     */
    private int findTouchIndex(int x, int y) {
        if (gcOriginX != 0 || gcOriginY != 0) {
            x -= gcOriginX;
            y -= gcOriginY;
        }
        
        if (hasGeometry()) {
            for (int i = 0; i < geometry.length; i ++) {
                // stop if we're out of geometry
                if (geometry[i].isFree()) {
                    return -1;
                }

                if (geometry[i].contains(x, y)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Keeps the active logical index when it points at an in-use focusable area. Otherwise it
     * moves the index to the first focusable one, or sets it to -1 when there is none, before
     * marking that key active.
     */
    private void setFirstFocusableActive() {
        if (activeComponent != null) {
            // bump to a start point if necessary
            boolean needNewIndex = false;
            if (activeComponent.iLogicalIndex == -1) {
                needNewIndex = true;
            } else if (activeComponent.iLogicalIndex >= 0 && activeComponent.iLogicalIndex < geometry.length) {
                if (geometry[activeComponent.iLogicalIndex].isFree() || !geometry[activeComponent.iLogicalIndex].isFocusable) {
                    needNewIndex = true;
                }
            } else {
                needNewIndex = true;
            }
            if (needNewIndex) {
                activeComponent.iLogicalIndex = -1;
                for (int i = 0; i < geometry.length; i ++) {
                    if (geometry[i].isFree()) {
                        break;
                    }
                    if (geometry[i].isFocusable) {
                        activeComponent.iLogicalIndex = i;
                        break;
                    }
                }
            }
            if (activeComponent.iLogicalIndex != -1) {
                setLogicalActive(geometry[activeComponent.iLogicalIndex].logicalKey, true);
            }
        }
    }

    /**
     * Every area with this logical key is changed, because one logical key can cover several
     * areas.
     */
    private void setLogicalActive(byte logicalKey, boolean isActive) {
        for (int i = 0; i < geometry.length; i ++) {
            if (geometry[i].logicalKey == logicalKey) {
                geometry[i].isActive = isActive;
            }
        }
    }

    /**
     * Insertion sort of the areas, first by row (ypoints[0]) and then by column (xpoints[0]), with
     * free areas pushed to the end. The navigation scans depend on this order: they walk the array
     * forward or backward and stop at the first free slot. Areas at the same position keep their
     * arrival order because only a strictly greater row or column is shifted up.
     */
    private void sortAreas(Area[] areas) {
        // insertion sort by row then column; free areas are moved to the end
        for (int i = 1; i <= areas.length - 1; i ++){
            Area c = areas[i];
            boolean doBreak = false;
            int j = i - 1;
            
            do {
                Area c2 = areas[j]; 
                // remove counting of free areas
				if(c.isFree()) {
					doBreak = true;
				} else if (c2.isFree()) {
                   areas[j+1] = c2;
                   j--;
                   if (j < 0)
                   {
                      doBreak = true; // now the negative position
                   }
				} else if (c2.ypoints[0] > c.ypoints[0]) {
                   areas[j+1] = c2;
                   j--;
                   if (j < 0)
                   {
                      doBreak = true; // now the negative position
                   }
                } else if (c2.ypoints[0] == c.ypoints[0]) {
                      if (c2.xpoints[0] > c.xpoints[0]) {
                         areas[j + 1] = c2;
                         j--;
                         if (j < 0)
                         {
                            doBreak = true;
                         }
                      } else {
                         doBreak = true;
                      }
                } else {
                   doBreak = true;
                }
            } while (!doBreak);
            // j is the last index that was not shifted, so j+1 is the gap left for c. When every
            // earlier entry was shifted, j is -1 and c goes to slot 0.
            areas[j+1] = c;
        }
    }

    /**
     * Appends the areas described by one geometry packet after the areas already held, then
     * re-sorts all of them and makes sure a focusable area is active. If no free slot is left,
     * nothing is parsed, but hasGeometry is still set to true.
     */
    private void updateGeometry(int componentId, byte[] asBytes) throws BiNuException {
      ByteBuf buf = MainPool.getByteBuffer();
      try {
        hasGeometry = true;
        // fill the geometry in-order and resort it afterwards -- it needs to be in the correct
        // order because navigation may occur before it's fully drawn
        int toIdx = -1;
        
        for (int i = 0; i < geometry.length; i ++) {
            if (geometry[i].isFree()) {
                toIdx = i;
                break;
            }
        }
        if (toIdx == -1) {
            // ran out of room!
            return;
        }
        
        buf.initialise(asBytes);
        
        // The packet layout is read in fixed order: 7 skipped bits, 2 bits of stroke, 14 skipped,
        // 4 bits of area count, 8 skipped, then 3 bits each of red, green and blue. Every read
        // must stay in this order or every later field shifts.
        buf.readBits(7); // skipped
        
        int stroke = buf.readBits(2);
        // A stroke of 0 is read as 1, so an area is always drawn at least one pixel wide.
        if (stroke == 0) {
            stroke = 1;
        }
        
        buf.readBits(14); // skipped
        
        // [4] number of areas
        int areaCount = buf.readBits(4);
        
        buf.readBits(8); // skipped
        
        // [3] each red
        // [3] each green
        // [3] each blue
        byte red = buf.readBitsAsByte(3);
        byte green = buf.readBitsAsByte(3);
        byte blue = buf.readBitsAsByte(3);
        
        int colour = Utilities.makeColor(red, green, blue);
        
        // [?] by each area
        for (int i = 0; i < areaCount; i ++) {
            // break out of loop if we've run out of room
            if (toIdx == geometry.length) {
                break;
            }
            
            // Slots are filled in the order they appear in the packet. sortAreas below places them
            // in row and column order afterwards, because navigation may run before every packet
            // has arrived.
            Area area = geometry[toIdx ++];
            
            // [8] user byte
            byte userByte = (byte) buf.readBits(8);
            
            // [1] fillable flag
            boolean fillable = buf.readBits(1) == 1;
            
            // [-11] origin X
            int originX = buf.readBits(-11);
            
            // [-11] origin Y
            int originY = buf.readBits(-11);
            
            // [4] number of steps (moves)
            int numberOfMoves = buf.readBits(4);
            
            // initialise the slot
            area.initialise(componentId, colour, stroke, userByte, fillable, originX, originY, numberOfMoves);

            // fill in the steps (moves)
            for (int j = 0; j < numberOfMoves; j ++) {
                // [1] is directed along x (0) or y (1)
                boolean alongX = buf.readBits(1) == 0;
                
                // [-10] signed number of pixels
                int signedPixels = buf.readBits(-10);
                
                area.addMove(alongX, signedPixels);
            }
            area.setCompleted();
        }
        // The whole array is sorted, not just the new slots, so that areas from earlier packets
        // and new ones interleave by position.
        sortAreas(geometry);
        // If the active index now points at a free or non-focusable slot, focus moves to the first
        // focusable area in sorted order.
        setFirstFocusableActive();
      }
      catch (BiNuException e) {
        throw e;
      }
      catch (OutOfMemoryError e) {
        throw e;
      }
      finally {
        MainPool.returnByteBuffer(buf);
      }
    }
    
    //# PUBLIC METHODS
    
    /**
     * Adds another areamap to the current wiremap.
     * @param componentId The component (eg. button) id.
     * @param packet Has the entire raw packet for the map.
     */
    public synchronized void addSegmentGeometryMap(int componentId, PUPRawPacket packet) throws BiNuException {
        updateGeometry(componentId, packet.getBytes());
    }
    
    /**
     * Adds a segment button map for a particular segment.
     * @param componentId The segment id (eg. button)
     * @param packet The entire packet.
     */
    public synchronized void addSegmentNavigationMap(int componentId, PUPRawPacket packet) throws BiNuException {
        addNavigationMap(componentId, false, packet);
    }
    
    /**
     * Gets the area that is active - the one being directly referred to by the logical key.
     * In the case of impression components where the logical key is used to toggle the active
     * one, it will be the one with true for isActive
     */
    public synchronized Area getActiveArea() {
        Area a = null;
        if (hasGeometry()) {
            // Bounds are checked because the stored index may predate a reset or re-sort. A free
            // slot at that index counts as having no active area.
            if (activeComponent.iLogicalIndex != -1 && activeComponent.iLogicalIndex >= 0 && activeComponent.iLogicalIndex < geometry.length) {
                a = geometry[activeComponent.iLogicalIndex];
                if (!a.inUse()) {
                    a = null;
                }
            }
        }
        return a;
    }
    
    public synchronized Area getActiveCommandArea() {
        Area a = null;
        
        if (hasGeometry()) {
            if (idxCommandTouch != -1 && idxCommandTouch >= 0 && idxCommandTouch < geometry.length) {
                a = geometry[idxCommandTouch];
                if (!a.inUse()) {
                    a = null;
                }
            }
        }
        return a;
    }
    
    /**
     * Returns the logical key of the active area, or -1 if there is none.
     */
    public synchronized byte getActiveLogicalKey() {
        byte activeKey = -1;
        if (hasGeometry()) {
            Area a = getActiveArea();
            if (a != null) {
                activeKey = a.logicalKey;
            }
        }
        return activeKey;
    }
    
    /** Returns the id of the active component, or -1 if there is none */
    public synchronized int getComponentId() {
        return activeComponent != null ? activeComponent.iId : -1;
    }
    
    /**
     * Requests to reset this model with whatever has been loaded.
     * This is only relevant if there is a GUI component added so that
     * touches can be used. It should be initialised properly by the
     * controller.
     * @param gcOriginX -- used for simple touch support; will adjust if necessary
     * @param gcOriginY -- used for simple touch support; will adjust if necessary
     * @param activeComponent -- to initialise maps and stuff
     */
    public synchronized void initialise(int gcOriginX, int gcOriginY, Component activeComponent) throws BiNuException {
      // The buffer is taken from the pool and always returned in finally, even when an error is
      // thrown.
      ByteBuf buf = MainPool.getByteBuffer();
      try {
        this.gcOriginX = gcOriginX;
        this.gcOriginY = gcOriginY;
        this.activeComponent = activeComponent;
        
        if (activeComponent.hasKeyMap()) {
            boolean isImpression = activeComponent instanceof Impression;
            // Impressions and segments keep separate maps for the same id, because the impression
            // flag is part of the map's identity.
            addNavigationMap(activeComponent.iId, isImpression, activeComponent.iNavMapPacketRaw);
        }

        if (activeComponent.hasGeometryDefinition()) {
            updateGeometry(activeComponent.iId, activeComponent.iGeometryPacketRaw.getBytes());
        }

        inUse = true;
      }
      catch (BiNuException e) {
        throw e;
      }
      catch (OutOfMemoryError e) {
        throw e;
      }
      finally {
        MainPool.returnByteBuffer(buf);
      }
    }
    
    /** Returns whether geometry has been loaded. */
    public boolean hasGeometry() {
        return hasGeometry;
    }

    /** Convenience for touches */
    public synchronized boolean inTouchArea(int x, int y) {
        return findTouchIndex(x, y) != -1;
    }

    /** Returns whether a part of this model is being used. */
    public synchronized boolean inUse() {
        return inUse;
    }

    /** Is it a pop up model? */
    public synchronized boolean isPopUpModel() {
        return !isImpressionModel;
    }
    
    /**
     * Maps an incoming key-code to a logical key and sequencelet.
     * For segments there are as many maps as there are segments.
     * This method looks for the first map in use that maps the key.
     * For example:
     *   for windows there is a map; 
     *   for impressions there is one; + whatever segmentlets are in use -- up to one per segment.
     */
    public synchronized void mapKeyCode(int keyCode, int[] targetPlane, int[] targetId) {
        // look up
        int index = -1;
        NavigationMap map = null;
        for (int i = 0; i < navigationMaps.length; i ++) {
            map = navigationMaps[i];
            if (map.inUse()) {
                index = Utilities.mapKeyToIndex(keyCode, map.iMask);
                if(index >= 0) {
                    break;
                }
            }
        }
        if (index >= 0) {
	        targetPlane[0] = map.iTargetTypes[index];
	        targetId[0] = map.iTargetIds[index];
        }
    }

    /** Will attempt to move one way or another - returns success */
    public synchronized boolean navDownToNext() {
        boolean done = false;
        if (hasGeometry()) {
            Area area = getActiveArea();
            if (area != null) {
                int indexOfDown = findBestIndexOfNextLogicalDown(activeComponent.iLogicalIndex, area.logicalKey);

                // popups wrap round to the first
                if (indexOfDown == -1) {
                	// At the bottom, a pop-up wraps to index 0. Other models report that no move
                	// happened.
                	if (isPopUpModel()) {
                		indexOfDown = 0;
                	}
                }

                if (indexOfDown != -1) {
                    // The old key is cleared before the new one is set. If both are the same key,
                    // that key ends up active.
                    setLogicalActive(area.logicalKey, false);
                    setLogicalActive(geometry[indexOfDown].logicalKey, true);
                    activeComponent.iLogicalIndex = indexOfDown;
                    done = true; // just next one down
                }
            }
        }
        return done;
    }

    /** Will attempt to move one way or another - returns success */
    public synchronized boolean navLeftToPrevious() {
        boolean done = false;
        if (hasGeometry()) {
            Area area = getActiveArea();
            if (area != null) {
            	int index = findFirstIndexOfPrevLogicalLeft(activeComponent.iLogicalIndex, area.logicalKey);
            	if (index != -1) {
            		setLogicalActive(area.logicalKey, false);
            		setLogicalActive(geometry[index].logicalKey, true);
	            	activeComponent.iLogicalIndex = index;
	            	done = true;
            	}
            }
        }
        return done;
    }

    /** Will attempt to move one way or another - returns success */
    public synchronized boolean navRightToNext() {
        boolean done = false;
        if (hasGeometry()) {
            Area area = getActiveArea();
            if (area != null) {
            	int index = findFirstIndexOfNextLogicalRight(activeComponent.iLogicalIndex, area.logicalKey);
            	if(index != -1) {
            		setLogicalActive(area.logicalKey, false);
            		setLogicalActive(geometry[index].logicalKey, true);
            		activeComponent.iLogicalIndex = index;
            		done = true;
            	}
            }
        }
        return done;
    }

    /** Will attempt to move one way or another - returns success */
    public synchronized boolean navUpToPrevious() {
        boolean done = false;
        if (hasGeometry()) {
            Area area = getActiveArea();
            if (area != null) {
                int indexOfUp = findBestIndexOfPrevLogicalUp(activeComponent.iLogicalIndex, area.logicalKey);
                
                // popups bump down to last
                if (indexOfUp == -1) {
                	if (isPopUpModel()) {
                		// The loop stops before index 0, so index 0 is never chosen by this wrap.
                		for (int i = geometry.length-1; i > 0; i--) {
                			if (geometry[i].isFocusable) {
                				indexOfUp = i;
                				break;
                			}
                		}
                	}
                }
                
                if (indexOfUp != -1) {
                    setLogicalActive(area.logicalKey, false);
                    setLogicalActive(geometry[indexOfUp].logicalKey, true);
                    activeComponent.iLogicalIndex = indexOfUp;
                    done = true; // just next one above
                }
            }
        }
        return done;
    }
    
    /** Reinitialises the map so it can be used for another impression. */
    public synchronized void onNewImpression(Impression component) throws BiNuException {
        // Clears all maps and areas first, so the new impression starts with empty slots and no
        // origin offset.
        reset();
        initialise(0, 0, component);
    }

    /** Invalidates this map so it's ready to go again. */
    public synchronized void reset() {
        // reset all the keymaps
        for (int i = 0; i < navigationMaps.length; i ++) {
            navigationMaps[i].reset();
        }
        // reset all the touch areas
        for (int i = 0; i < geometry.length; i ++) {
            geometry[i].reset();
        }
        // The command touch and active component are cleared along with the slots, because the
        // indices they hold would point into the old geometry.
        idxCommandTouch = -1;
        activeComponent = null;
        inUse = false;
        hasGeometry = false;
    }
    
    /** Convenience for touches */
    public synchronized boolean touchAt(int x, int y) {
        boolean processed = false;
        int idx = findTouchIndex(x, y);
        if (idx != -1) {
            // Touching a non-focusable area records a command but leaves the navigation focus
            // where it is.
            if (!geometry[idx].isFocusable) {
                // it's a command
                idxCommandTouch = idx;
                processed = true;
            } else {
                // it's for navigation
                if (idx != activeComponent.iLogicalIndex) {
                    // a change of key - make the old one false
                    Area a = getActiveArea();
                    if (a != null) {
                        setLogicalActive(a.logicalKey, false);
                    }
                    // set other one to be active
                    setLogicalActive(geometry[idx].logicalKey, true);
                    activeComponent.iLogicalIndex = idx;
                    processed = true;
                }
            }
        }
        return processed;
    }
    
    /** Convenience for touches */
    public synchronized int touchUp(int x, int y) {
        int logicalKey = -1;
        
        // see if it's a logical key touch -- if it is (non-focusables are essentially things like commands)
        int idx = findTouchIndex(x, y);
        if (idx != -1) {
            // The logical key is returned whether or not the area is focusable. It is -1 when the
            // touch lands outside every area.
            logicalKey = geometry[idx].logicalKey;
        }
        // release any command touch; the active region stays active
        if (idxCommandTouch != -1) {
            idxCommandTouch = -1;
        }
        return logicalKey;
    }
}
