/*
 * Turns raw canvas input (key presses, repeats, swipes, touches and rotation) into navigation and
 * scrolling actions. Key codes are mapped to logical events and dispatched by direction; up and
 * down first try to scroll, using the renderer when scrolling is client-side and the model
 * otherwise, and only fall through to a key-stroke lookup when nothing scrolled. The key-stroke
 * lookup queries the event mapper's navigation map and either executes the action or reactivates
 * an inactive controller. Public entry points act only while the controller accepts user events,
 * and pass BiNuException and OutOfMemoryError to the controller instead of throwing.
 */
package net.belralia.client;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;

public class MainCanvasDelegate
{
	/**
	 * Values returned by getOrientation and compared against the requested orientation in
	 * onRotate.
	 */
	private static final int ORIENTATION_PORTRAIT = 0;
	private static final int ORIENTATION_LANDSCAPE = 1;
	private Controller controller;
	private EventMapper eventMapper;
	private IMainCanvas mainCanvas;
	private BaseRenderer renderer;
	private UIEngine uiEngine;
	/**
	 * One-element out-parameters filled by eventMapper.queryMap in handleKeyStroke; they are
	 * reused for every stroke, so their contents only hold until the next query.
	 */
	private int[] targetType;
	private int[] targetId;

	public MainCanvasDelegate(Controller controller, EventMapper eventMapper, IMainCanvas mainCanvas, BaseRenderer renderer, UIEngine uiEngine)
	{
		this.controller = controller;
		this.eventMapper = eventMapper;
		this.mainCanvas = mainCanvas;
		this.renderer = renderer;
		this.uiEngine = uiEngine;
		this.targetType = new int[] { -1 };
		this.targetId = new int[] { -1 };
	}

	/**
	 * Activity is recorded even while an error is shown, but the event itself is dropped in that
	 * case.
	 */
	private void handleAppEvent(int event) throws BiNuException, OutOfMemoryError
	{
		uiEngine.onActivity();
		if (!uiEngine.isDisplayingError())
		{
			switch (event)
			{
			case ClientEnumerations.KEY_DOWN:
				onKeyDown(event);
				return;
			case ClientEnumerations.KEY_LEFT:
				onKeyLeft();
				return;
			case ClientEnumerations.KEY_RIGHT:
				onKeyRight();
				return;
			case ClientEnumerations.KEY_SELECT:
				onKeySelect();
				return;
			case ClientEnumerations.KEY_UP:
				onKeyUp(event);
				return;
			default:
				onKeyOther(event);
				return;
			}
		}
	}

	/**
	 * While the controller is inactive, an exit action still executes. Navigation and back actions
	 * reactivate the controller with their target, and any other key, mapped or not, only
	 * reactivates the client.
	 */
	private void handleKeyStroke(int key) throws BiNuException
	{
		uiEngine.onActivity();
		if (eventMapper.queryMap(key, targetType, targetId))
		{
			int type = targetType[0];
			int id = targetId[0];
			if (eventMapper.actionIsExit(id, type))
				eventMapper.execute(id, type);
			else if (controller.isInactive())
			{
				if (eventMapper.actionIsImpressionNavigation(id, type))
					controller.reactivate(id, type);
				else if (eventMapper.actionIsBack(id, type))
					controller.reactivate(id, type);
				else
					controller.onClientReactivate();
			}
			else
				eventMapper.execute(id, type);
		}
		else if (controller.isInactive())
			controller.onClientReactivate();
	}

	private void onActiveSelectionChanged()
	{
		uiEngine.onActiveSelectionChanged();
	}

	/**
	 * Returns early to the key-stroke lookup only when no scroll happened, so a down press at the
	 * bottom of the content can still trigger a mapped action.
	 */
	private void onKeyDown(int key) throws BiNuException
	{
		boolean scrolled;
		if (renderer.getBaseScrollManager().usingClientSideScrolling())
		{
			scrolled = renderer.onScrollDown();
			if (scrolled)
				mainCanvas.updateScreen();
		}
		else
		{
			scrolled = eventMapper.modelCanScrollDown();
			if (scrolled)
				onActiveSelectionChanged();
		}
		if (!scrolled)
			handleKeyStroke(key);
	}

	/**
	 * When the model cannot scroll left, the press is handled as a KEY_UP stroke instead of being
	 * lost.
	 */
	private void onKeyLeft() throws BiNuException
	{
		if (eventMapper.modelCanScrollLeft())
			onActiveSelectionChanged();
		else
			handleKeyStroke(ClientEnumerations.KEY_UP);
	}

	private void onKeyOther(int key) throws BiNuException
	{
		handleKeyStroke(key);
	}

	/**
	 * When the model cannot scroll right, the press is handled as a KEY_DOWN stroke.
	 */
	private void onKeyRight() throws BiNuException
	{
		if (eventMapper.modelCanScrollRight())
			onActiveSelectionChanged();
		else
			handleKeyStroke(ClientEnumerations.KEY_DOWN);
	}

	private void onKeySelect() throws BiNuException
	{
		// The selection-change notice comes first, then the model decides which logical key a
		// select press stands for.
		onActiveSelectionChanged();
		handleKeyStroke(eventMapper.modelGetSelectLogicalKey());
	}

	private void onKeyUp(int key) throws BiNuException
	{
		boolean scrolled;
		if (renderer.getBaseScrollManager().usingClientSideScrolling())
		{
			scrolled = renderer.onScrollUp();
			if (scrolled)
				mainCanvas.updateScreen();
		}
		else
		{
			scrolled = eventMapper.modelCanScrollUp();
			if (scrolled)
				onActiveSelectionChanged();
		}
		if (!scrolled)
			handleKeyStroke(key);
	}

	/**
	 * A square canvas counts as portrait: 240 by 240 gives ORIENTATION_PORTRAIT, and 320 wide by
	 * 240 high gives ORIENTATION_LANDSCAPE.
	 */
	public int getOrientation(int width, int height)
	{
		return height < width ? ORIENTATION_LANDSCAPE : ORIENTATION_PORTRAIT;
	}

	public boolean hasMapping(int key)
	{
		boolean result = false;
		try
		{
			// Fresh arrays are passed so that a query here does not overwrite the shared
			// targetType and targetId.
			result = eventMapper.queryMap(key, new int[1], new int[1]);
		}
		catch (BiNuException e)
		{
			controller.handleException(e);
		}
		catch (OutOfMemoryError e)
		{
			controller.handleOutOfMemory(e);
		}
		return result;
	}

	public void keyPressed(int keyCode)
	{
		try
		{
			if (controller.shouldHandleUserEvents())
			{
				int event = eventMapper.mapKey(keyCode);
				handleAppEvent(event);
			}
		}
		catch (OutOfMemoryError e)
		{
			controller.handleOutOfMemory(e);
		}
		catch (BiNuException e)
		{
			controller.handleException(e);
		}
	}

	public void keyRepeated(int keyCode)
	{
		try
		{
			if (controller.shouldHandleUserEvents())
			{
				int event = eventMapper.mapKey(keyCode);
				handleAppEvent(event);
			}
		}
		catch (OutOfMemoryError e)
		{
			controller.handleOutOfMemory(e);
		}
		catch (Exception e)
		{
			controller.handleException(e);
		}
	}

	/**
	 * Returns true only when the canvas's current shape matches the requested orientation, and
	 * tells the UI engine which case applies.
	 */
	public boolean onRotate(int orientation)
	{
		boolean supported;
		if (getOrientation(mainCanvas.getWidth(), mainCanvas.getHeight()) != orientation)
		{
			supported = false;
			uiEngine.onInvalidOrientationDetected();
		}
		else
		{
			supported = true;
			uiEngine.onValidOrientationRestored();
		}
		return supported;
	}

	/**
	 * A downward swipe is treated as an up key. The result is true whenever user events are
	 * accepted, whether or not anything moved.
	 */
	public boolean onSwipeDown()
	{
		boolean result = false;
		try
		{
			if (controller.shouldHandleUserEvents())
			{
				result = true;
				handleAppEvent(ClientEnumerations.KEY_UP);
			}
		}
		catch (OutOfMemoryError e)
		{
			controller.handleOutOfMemory(e);
		}
		catch (Exception e)
		{
			controller.handleException(e);
		}
		return result;
	}

	public boolean onSwipeUp()
	{
		boolean result = false;
		try
		{
			if (controller.shouldHandleUserEvents())
			{
				result = true;
				handleAppEvent(ClientEnumerations.KEY_DOWN);
			}
		}
		catch (OutOfMemoryError e)
		{
			controller.handleOutOfMemory(e);
		}
		catch (Exception e)
		{
			controller.handleException(e);
		}
		return result;
	}

	public boolean onTouchDown(int x, int y)
	{
		boolean result = false;
		try
		{
			if (controller.shouldHandleUserEvents())
			{
				uiEngine.onActivity();
				result = eventMapper.onTouchDown(x, y);
				if (result)
					onActiveSelectionChanged();
			}
		}
		catch (OutOfMemoryError e)
		{
			controller.handleOutOfMemory(e);
		}
		catch (Exception e)
		{
			controller.handleException(e);
		}
		return result;
	}

	public boolean onTouchMove(int x, int y)
	{
		boolean result = false;
		try
		{
			if (controller.shouldHandleUserEvents())
			{
				uiEngine.onActivity();
				result = eventMapper.onTouchMove(x, y);
				if (result)
					onActiveSelectionChanged();
			}
		}
		catch (OutOfMemoryError e)
		{
			controller.handleOutOfMemory(e);
		}
		catch (Exception e)
		{
			controller.handleException(e);
		}
		return result;
	}

	public boolean onTouchUp(int x, int y)
	{
		boolean result = false;
		try
		{
			if (controller.shouldHandleUserEvents())
			{
				// A result of -1 means the touch point maps to no logical key, and the touch is
				// then reported as unhandled.
				int key = eventMapper.modelGetTouchLogicalKey(x, y);
				if (key != -1)
				{
					result = true;
					handleKeyStroke(key);
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			controller.handleOutOfMemory(e);
		}
		catch (Exception e)
		{
			controller.handleException(e);
		}
		return result;
	}

	/**
	 * Geometry is drawn only in the five listed UI states; every other state returns false.
	 */
	public boolean shouldDrawGeometry(int uiState)
	{
		boolean result = false;
		switch (uiState)
		{
		case UIEngine.UI_STATE_RECONNECTING:
		case UIEngine.UI_STATE_LOADING_IMPRESSION:
		case UIEngine.UI_STATE_DISPLAYING_IMPRESSION:
		case UIEngine.UI_STATE_SELECTION_CHANGED:
		case UIEngine.UI_STATE_REQUEST_FAILED:
			result = true;
			break;
		default:
			break;
		}
		return result;
	}
}
