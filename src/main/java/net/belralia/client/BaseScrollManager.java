/*
 * Tracks the state of one scroll area, covering both the viewport on screen and the virtual page
 * that moves behind it, along with the scroll-bar thumb drawn beside it. onScrollArea sets up the
 * viewport and page when a different area arrives, and onScrollBar records where the thumb sits. A
 * later resizeVirtualPage can finalise a page whose height was unknown. onScrollDown and
 * onScrollUp then shift the page's Y offset by the area's step size, clamping at each end. Thumb
 * movement on the way down is left to the subclass's scrollThumbDown.
 */
package net.belralia.client;

public abstract class BaseScrollManager {
	public static final int scrollAreaDeltaFactor = 1;
	
	protected ScrollArea currentScrollArea;
	
	protected int ccThumbX, ccThumbY, ccViewPortX, ccViewPortY;

	protected boolean scrollBarIsUninitialised = true;
	
	/**
	 * lastThumbHeight starts at -1; thumbDelta is how far the thumb moves for one scroll step, and
	 * ccViewPortBase is the viewport's bottom edge in screen coordinates.
	 */
	protected int lastThumbHeight = -1, thumbDelta, ccViewPortBase;
	protected boolean useClientSideScrolling;
	
	protected Rectangle viewPort, virtualPage;
	
	/**
	 * Scales one content step to thumb pixels by the visible-to-virtual height ratio, e.g. height
	 * 100, step 50, virtual 400 gives 12 (12.5 truncated); with no virtual height the step itself
	 * is used.
	 */
	private int calculateThumbScrollDeltaByPixels(ScrollArea sa) {
		return (sa.iVirtualHeight != 0) ? (int)( ((float)(sa.iHeight * sa.iVStepSize))/sa.iVirtualHeight ) : sa.iVStepSize;
	}
	
	public BaseScrollManager() {
		// -1 marks the cached screen positions as not yet set.
		ccThumbX = ccThumbY = ccViewPortX = ccViewPortY = ccViewPortBase = -1;
		thumbDelta = 0;
	}

	public void baseReset() {
		currentScrollArea = null;
		viewPort = null;
		virtualPage = null;
		useClientSideScrolling = false;
		scrollBarIsUninitialised = true;
		thumbDelta = 0;
		ccThumbX = ccThumbY = ccViewPortX = ccViewPortY = ccViewPortBase = -1;
	}

	/**
	 * Thumb length is the visible height scaled by visible/virtual, e.g. 100*100/400 = 25. Until
	 * the height is finalised, a fixed fifth of the visible height is used (20 for 100).
	 */
	public int calculateScrollAreaThumbSize(ScrollBar sb, ScrollArea sa) {
		
		int val;
		
		if(sa.iVirtualHeight != 0 && sa.iHeightFinalised == true) {
			val = (int)(((float)(sa.iHeight * sa.iHeight))/sa.iVirtualHeight);
		} else {
			val = (int)(0.2 * sa.iHeight);
		}
		
		return val;
	}
	
	public int getThumbX() {
		return ccThumbX;
	}
	
	public int getThumbY() {
		return ccThumbY;
	}
	
	public Rectangle getViewPort() {
		return viewPort;
	}

	public Rectangle getVirtualPage() {
		return virtualPage;
	}

	public int getVirtualPageX() {
		return virtualPage.iX;
	}

	public int getVirtualPageY() {
		return virtualPage.iY;
	}

	public void onScrollArea(int renderingPosX, int renderingPosY, ScrollArea currentScrollArea) {
		
		//treat this as the start of a new scroll area only if there is not already one current
		//or if there is one current and it is different
		if(this.currentScrollArea == null || this.currentScrollArea.getId() != currentScrollArea.getId()) {
			//setup for a new scroll area
			this.currentScrollArea = currentScrollArea;
			
			viewPort = new Rectangle();
			viewPort.initialise(renderingPosX, renderingPosY, this.currentScrollArea.iWidth, this.currentScrollArea.iHeight);
			ccViewPortX = renderingPosX;
			ccViewPortY = renderingPosY;
			// Bottom edge in screen coordinates, e.g. top 40 and height 100 give 140.
			ccViewPortBase = ccViewPortY + this.currentScrollArea.iHeight;
			
			virtualPage = new Rectangle();
			
			// A zero virtual height means the content height is not yet known. The page then
			// starts as tall as the viewport with a half-height step, and stays unfinalised until
			// resizeVirtualPage supplies the real height.
			if(this.currentScrollArea.iVirtualHeight == 0) {
				this.currentScrollArea.iHasVariableHeightChildren = true;
				this.currentScrollArea.iHeightFinalised = false;
				this.currentScrollArea.iVStepSize = this.currentScrollArea.iHeight>>1;
				//wait until a variable height child sets the height.
				virtualPage.initialise(0, 0, this.currentScrollArea.iVirtualWidth, this.currentScrollArea.iHeight);
			} else {
				this.currentScrollArea.iHasVariableHeightChildren = false;
				this.currentScrollArea.iHeightFinalised = true;
				virtualPage.initialise(0, 0, this.currentScrollArea.iVirtualWidth, this.currentScrollArea.iVirtualHeight);
			}
			
			if(this.currentScrollArea.requiresScrollBar()) {
				thumbDelta = calculateThumbScrollDeltaByPixels(this.currentScrollArea);
			}
		}

		// Set on every call, including repeat calls for the area that is already current.
		useClientSideScrolling = true;
	}

	public void onScrollBar(int renderingPosX, int yBase, ScrollBar sb) {
		ccThumbX = renderingPosX;
		// The thumb's screen Y is the bar's base plus the thumb's offset within the bar.
		ccThumbY = yBase + sb.iThumbPos;
		scrollBarIsUninitialised = false;
	}
	
	public boolean onScrollDown() {
		boolean retVal = false;
		
		// Only SCROLL_PIXELS moves anything; other modes return false.
		int step = currentScrollArea.iVStepSize/scrollAreaDeltaFactor;
		
		switch(currentScrollArea.iMode) {
			case ScrollArea.SCROLL_PIXELS:
				// Compared against the viewport height, not its screen Y, because the page's iY is
				// relative to the viewport top (0 or negative).
				int viewPortBottom = viewPort.iHeight;
				//any scrolling at all?
				if(viewPortBottom < virtualPage.iY+virtualPage.iHeight) {
					virtualPage.iY -= step;
					
					//scrolling too far?
					if(virtualPage.iY+virtualPage.iHeight < viewPortBottom) {
						// Clamp so the page bottom meets the viewport bottom, e.g. height 100,
						// page 300, iY -180, step 50 gives -230, which is reset to -200.
						virtualPage.iY = (viewPortBottom - virtualPage.iHeight);
					}
					
					scrollThumbDown();
					retVal = true;
				}
				break;
		}
		
		return retVal;
	}
	
	public boolean onScrollUp() {
		boolean retVal = false;
		
		int step = currentScrollArea.iVStepSize/scrollAreaDeltaFactor;
		
		switch(currentScrollArea.iMode) {
			case ScrollArea.SCROLL_PIXELS:
				//any scrolling at all?
				if(virtualPage.iY < 0) {
					//should we go back to initial position?
					virtualPage.iY += step;
					
					if(virtualPage.iY > 0) {
						virtualPage.iY = 0;
						// Back at the top, the thumb is put at the viewport's top edge instead of
						// stepping by thumbDelta.
						ccThumbY = ccViewPortY;
					} else {
						ccThumbY -= thumbDelta;

						if(ccThumbY < ccViewPortY) {
							ccThumbY = ccViewPortY;
						}
					}
					
					retVal = true;
				}
				
				break;
				
			case ScrollArea.SCROLL_SEG_HIGHLIGHT:
				break;
		}

		return retVal;
	}
	
	public boolean requiresScrollBar() {
		return (currentScrollArea != null) ? currentScrollArea.requiresScrollBar() : false;
	}
	
	/**
	 * Finalises the real content height once it is known. It recomputes the thumb step but leaves
	 * the page's current iY alone; it does nothing if no area is current.
	 */
	public void resizeVirtualPage(int vHeight) {

		if(currentScrollArea != null) {
			currentScrollArea.iVirtualHeight = vHeight;
			virtualPage.iHeight = vHeight;
			currentScrollArea.iHeightFinalised = true;
			
			if(currentScrollArea.requiresScrollBar()) {
				thumbDelta = calculateThumbScrollDeltaByPixels(currentScrollArea);
			}
		}
	}
	
	public boolean scrollAreaIsUninitialised() {
		return (currentScrollArea == null);
	}

	public boolean scrollBarIsUninitialised() {
		return (scrollBarIsUninitialised);
	}
	
	/**
	 * Called after each successful downward page move; it must advance the thumb to match.
	 */
	protected abstract void scrollThumbDown();
	
	public void setUseClientSideScrolling(boolean val) {
		useClientSideScrolling = val;
	}
	
	public boolean usingClientSideScrolling() {
		return useClientSideScrolling;
	}
}
