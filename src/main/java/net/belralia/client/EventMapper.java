package net.belralia.client;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;

/** Provides a mapping of incoming keys to BiNu events.
 * Pure Java class allows logic to be easily split off as not dependent on a framework.
 *
 * Action types: 0 = internal (impression navigation), 1 = segment, 2 = target, -1 = none.
 */
public class EventMapper
{
    /** Reference to the application logic controller */
    private Controller          controller;
    /** Reference to impression manager */
    private ImpressionManager   impressionManager;
    /** Platform controller, maps raw keys to application keys */
    private IPlatformController platformController;
    /** Engine supplying segment data */
    private IEngine             engine;
    /** UI presentation engine */
    private UIEngine            uiEngine;
    
    /** Models */
    private InteractionModel    impressionModel;
    private InteractionModel    popUpModel;

    /** 
     * Constructor 
     * @param   controller  the application logic controller
     * @param   impressionManager the controller of impressions
     * @param   platformController tied directly to the phones' virtual keys
     * @param   engine that supplies navigation information for the data/impressions
     * @param   uiEngine melds interaction with the UI presentation model
     */
    public EventMapper(Controller controller, ImpressionManager impressionManager, IPlatformController platformController, IEngine engine, UIEngine uiEngine)
    {
        this.controller = controller;
        this.impressionManager = impressionManager;
        this.platformController = platformController;
        this.engine = engine;
        this.uiEngine = uiEngine;
        // The impression model and the popup model are built with different arguments; the popup
        // one is the smaller of the two.
        impressionModel = new InteractionModel(AppParameters.MAX_MODEL_KEYMAPS,
                AppParameters.MAX_MODEL_GEOMETRY, true);
        popUpModel = new InteractionModel(AppParameters.MAX_MODEL_KEYMAPS_MENU,
                AppParameters.MAX_MODEL_GEOMETRY_MENU, false);
    }

    /** Request that the currently opened popup be closed and map reset */
    private void closePopup()
    {
        // This causes the popup model to flush its content
        popUpModel.reset();
        // Apply this onto the UI presentation model
        uiEngine.onImpressionClosePopupMenu();
    }

    /** Execute a segment action
     * @param   segId   ID of segment
     * @return  always false
     */
    private boolean executeSegmentAction(int segId) throws BiNuException
    {
        // Nothing below assigns ret, so the result stays false whatever the segment does.
        boolean  ret = false;

        // A null segment is silently ignored, so an unknown ID is a no-op rather than an error.
        SegmentBase seg = engine.getSegment(segId);

        if (null != seg)
        {
            // Popup segment
            if (ClientEnumerations.COMPONENT_DISPLAY_SEG == seg.iType)
            {
                int[]           loc = new int[2];
                // Request the popup location from the impression manager (it knows about the layout)
                impressionManager.getPopupSegmentLocation(segId, loc);
                openPopup(loc, seg);
            }
            // External application segment
            else if (ClientEnumerations.COMPONENT_EXTERNAL == seg.iType)
            {
                // The cast relies on this type being produced only by ExternalAppSegment, whose
                // constructor passes it to the base class.
                ExternalAppSegment  extApp = (ExternalAppSegment)seg;
                // Application types outside 0..3 fall through with no action.
                switch (extApp.iApplicationType)
                {
                    case ClientEnumerations.APP_EXT_OPEN_BROWSER:
                        controller.onRequestOpenBrowser(extApp);
                    break;
                    case ClientEnumerations.APP_EXT_EXIT_BINU:
                        controller.shutDownApplication();
                    break;
                    case ClientEnumerations.APP_EXT_CLOSE_POPUP:
                        closePopup();
                    break;
                    case ClientEnumerations.APP_EXT_PHONE_CALL:
                        controller.makePhoneCall(extApp);
                    break;
                }
                
            }
        }
        
        return ret;
    }
    
    /** Execute a target action
     * @param   targType    Target type (0 = close popup, 1 = exit application, 2 = back)
     * @return  true if a back navigation was requested
     */
    private boolean executeTargetAction(int targType) throws BiNuException
    {
        boolean  ret = false;

        // Any target type other than 0, 1 or 2 leaves ret false and does nothing.
        switch (targType)
        {
            case ClientEnumerations.ACTION_TARGET_CLOSE_POPUP:
                closePopup();
            break;
            case ClientEnumerations.ACTION_TARGET_EXIT_BINU:
                controller.shutDownApplication();
            break;
            case ClientEnumerations.ACTION_TARGET_BACK:
                ret = true;
                uiEngine.onRequestNavigateBack();
            break;
        } 
        return ret;
    }    

    /** Process a request to open a popup 
     * @param   loc   popup location
     * @param   seg   segment to open
     */
    private void openPopup(int[] loc, SegmentBase seg) throws BiNuException
    {
        // Initialise the popup model with a reference to this popup's menu-shape data
        popUpModel.initialise(loc[0], loc[1], seg);
        // Now it's ready to be redrawn
        uiEngine.onImpressionShowPopupMenu(seg);        
    }

    /** Determine whether the specified code / type action represents a back action
     * @param   code    Action code
     * @param   type    Action type
     * @return  True if the action code is a back action
     */
    public boolean actionIsBack(int code, int type)
    {
        // Back is only the back target action; the same code under a segment type is not a back
        // action.
        return (ClientEnumerations.KEYMAP_TARGET_ACTION == type
                && ClientEnumerations.ACTION_TARGET_BACK == code);    
    }
    
    /** Determine whether the specified code / type action represents an exit action
     * @param   code    Action code
     * @param   type    Action type
     * @return  True if the action code is an exit code
     */
    public boolean actionIsExit(int code, int type)
    {
        boolean ret = false;
        // Target action
        if (ClientEnumerations.KEYMAP_TARGET_ACTION == type)
        {
            if (ClientEnumerations.ACTION_TARGET_EXIT_BINU == code)
            {
                ret = true;
            }
        }
        // Segment action
        else if (ClientEnumerations.KEYMAP_TARGET_SEGMENT == type)
        {
            // Have to go for the generic segment
            try
            {
                // The lookup may throw; any exception is swallowed so that the query reports "not
                // exit" rather than failing.
                SegmentBase         seg = engine.getSegment(code);
                // A segment counts as exit only when it is an external application that exits,
                // matching the shutdown branch in executeSegmentAction.
                if (null != seg && ClientEnumerations.COMPONENT_EXTERNAL == seg.iType)
                {
                    ExternalAppSegment extApp = (ExternalAppSegment)seg;
                    if (ClientEnumerations.APP_EXT_EXIT_BINU == extApp.iApplicationType)
                    {
                        ret = true;
                    }                    
                }
            }
            catch (Exception e)
            {
                // Assume nothing
            }
        }

        return ret;
    }
    
    /** Determine whether the specified code / type action represents a change in impression
     * @param   code    Action code
     * @param   type    Action type
     * @return  True if the action is an impression navigation
     */
    public boolean actionIsImpressionNavigation(int code, int type)
    {
        // The code is ignored; every impression target moves to another impression.
        return (ClientEnumerations.KEYMAP_TARGET_IMPRESSION == type);    
    }    
    
    
    /** Execute the specified actionType action with the specified actionValue
     * @param   actionValue unique identifier of action
     * @param   actionType  type of action
     * @return  true if the action was executed
     */
    public synchronized boolean execute(int actionValue, int actionType) throws BiNuException
    {
        boolean ret = false;
        
        // Either value being -1 means "no action", which is what queryMap leaves behind for an
        // unmapped key.
        if (-1 != actionType && -1 != actionValue)
        {           
            // The open popup is closed before dispatching, so the action always runs against the
            // impression model, including a segment action that opens a new popup.
            InteractionModel        useModel = getCurrentInteractionModel();
            // Is there an active popup?
            if (useModel == popUpModel)
            {
                // Yes - close it
                closePopup();
            }    
            // The result is true for types 0, 1 and 2 even when the segment or target turned out
            // to do nothing; any other type returns false.
            switch (actionType)
            {
                case ClientEnumerations.KEYMAP_TARGET_IMPRESSION:
                    controller.moveToImpression(actionValue);
                    ret = true;
                break;
                case ClientEnumerations.KEYMAP_TARGET_SEGMENT:
                    executeSegmentAction(actionValue);
                    ret = true;
                break;
                case ClientEnumerations.KEYMAP_TARGET_ACTION:
                    executeTargetAction(actionValue);
                    ret = true;
                break;
            }
        }
        
        return ret;
    }
    
    /** Recover the current interaction model
     * Note that this WILL be popUp model IF there is a currently active pop-up menu,
     * otherwise it is the impression model
     * @return  Current interaction model
     */
    public synchronized InteractionModel getCurrentInteractionModel()
    {
        // Selection depends only on popUpModel.inUse(), so resetting the popup model is what hands
        // input back to the impressions.
        return ((popUpModel.inUse()) ?  popUpModel : impressionModel);
    }
        
    /** Recover the impression interaction model
     * Note that this always returns the impression model irrespective of any popups
     * @return  Impression interaction model
     */
    public synchronized InteractionModel getImpressionInteractionModel()
    {
        return impressionModel;
    }
        
    /** Determine whether the specified point is 'touch-sensitive' 
     * @param   x   absolute x-coordinate
     * @param   y   absolute y-coordinate
     */
    public synchronized boolean inTouchArea(int x, int y)
    {
        InteractionModel        currModel = getCurrentInteractionModel();
        
        return currModel.inTouchArea(x, y);
    }
    
    /** Map a raw key code to an application equivalent
     * @param   rawKey device dependent raw key code
     * @return  mapped key code
     */
    public int mapKey(int rawKey)
    {
        return platformController.toApplicationKey(rawKey);
    }
    
    /** Determine whether currently active model allows navigation down a row
     * @return  true if a row 'down' can be made
     */
    public synchronized boolean modelCanScrollDown()
    {
        InteractionModel    currModel = getCurrentInteractionModel();
        return currModel.navDownToNext();
    }
    
    /** Determine whether currently active model allows navigation left a column
     * @return  true if a column 'left' can be made
     */
    public synchronized boolean modelCanScrollLeft()
    {
        InteractionModel    currModel = getCurrentInteractionModel();
        return currModel.navLeftToPrevious();
    }
    
    /** Determine whether currently active model allows navigation right a column
     * @return  true if a column 'right' can be made
     */
    public synchronized boolean modelCanScrollRight()
    {
        InteractionModel    currModel = getCurrentInteractionModel();
        return currModel.navRightToNext();
    }
    
    /** Determine whether currently active model allows navigation up a row
     * @return  true if a row 'up' can be made
     */
    public synchronized boolean modelCanScrollUp()
    {
        InteractionModel    currModel = getCurrentInteractionModel();
        return currModel.navUpToPrevious();
    }
        
    /** Query the logical 'select' or 'interact' key press from the active model
     * @return Logical key value for selection / interaction
     */
    public synchronized byte modelGetSelectLogicalKey()
    {
        InteractionModel        currModel = getCurrentInteractionModel();
        return currModel.getActiveLogicalKey();
    }
    
    /** Map a touch-up event to a logical key 
     * @param   x   X-coordinate of event
     * @param   y   Y-coordinate of event
     * @throws  Exception   if the mapper has not been correctly initialised
     * @throws  OutOfMemoryError    if processing the packet causes this 
     */
    public synchronized int modelGetTouchLogicalKey(int x, int y) throws Exception, OutOfMemoryError
    {
        InteractionModel    currModel = getCurrentInteractionModel();
        return currModel.touchUp(x, y);
    }     

    /** Callback to signal operation of native menu has finished */
    public synchronized void onNativeMenuClosed()
    {
        // The UI is not told here; only the model is flushed, unlike closePopup.
        popUpModel.reset();
    }
    
    /** Callback to indicate a native menu has been opened 
     * @param   mn  menu to open
     */
    public synchronized void onNativeMenuOpened(MenuSegment mn) throws BiNuException
    {
        // Initialise popup menu model with this menu
        popUpModel.initialise(0, 0, mn);
        // Notify the engine of the popup navigation
        engine.sendPopupNavigationNotification(mn.iId);      
    }

    /** Callback invoked when a new impression is available
     * @param   im  new impression
     */    
    public synchronized void onNewImpression(Impression im) throws BiNuException
    {
        impressionModel.onNewImpression(im);
    }
    
	/** Handler for touch events on the display canvas
	* @param    x  absolute x-position of touch down
	* @param    y  absolute y-position of touch down
	* @throws  Exception   if the mapper has not been correctly initialised
	* @throws  OutOfMemoryError    if processing the packet causes this 
    * @return  true if the event could be used as navigator
	*/
	public synchronized boolean onTouchDown(int x, int y) throws Exception, OutOfMemoryError 
	{
		InteractionModel	currModel = getCurrentInteractionModel();
		return currModel.touchAt(x, y);
	}
	
	/** Handler for touch events on the display canvas
	 * @param    x  absolute x-position of touch move
	 * @param    y  absolute y-position of touch move
	* @throws  Exception   if the mapper has not been correctly initialised
	* @throws  OutOfMemoryError    if processing the packet causes this 
     * @return  true if the event could be used as navigator
	 */
	public synchronized boolean onTouchMove(int x, int y) throws Exception, OutOfMemoryError 
	{
		InteractionModel	currModel = getCurrentInteractionModel();
		return currModel.touchAt(x, y);
	}

    /** Callback after a 'seamless' movement */
    public synchronized void onUpdateImpression(Impression imp) throws BiNuException
    {
        // Any popup is closed before the impression is replaced, so no stale popup map outlives
        // it.
        if (popUpModel.inUse())
        {
            closePopup();
        }
        impressionModel.onNewImpression(imp);
    }   
    
    /** Top-level function to execute the key map and the return code associated with a key code
     * @param   keyCode raw key event code
     * @return  TRUE to indicate that navigation or general behaviour was modified, FALSE otherwise
     */
    public synchronized boolean queryAndExecute(int keyCode) throws BiNuException
    {
        // Single-element arrays act as out-parameters, pre-set to -1 so an unmapped key yields no
        // action.
        int[]           actValue = new int[] { -1 };
        int[]           actType = new int[] { -1 };
        boolean         ret = false;
        
        if (queryMap(keyCode, actValue, actType))
        {
            ret = execute(actValue[0], actType[0]);
        }
        
        return ret;
    }       
    
    /** Query the action type and value as a function of the key map
     * @param   keyCode raw key event code
     * @param   actValue    (OUT) Action identifier
     * @param   actType (OUT) Action type
     * @return  TRUE to indicate actValue and actType are valid (i.e. key handled)
     */
    public synchronized boolean queryMap(int keyCode, int[] actValue, int[] actType) throws BiNuException
    {
        // Outputs are cleared first so a key the model does not map reads as unhandled.
        actValue[0] = -1;
        actType[0] = -1;
        InteractionModel        useModel = getCurrentInteractionModel();
           
        // The invalid key code is never mapped
        if (ClientEnumerations.KEY_INVALID != keyCode)
        {
            // The key is mapped by whichever model is active, so an open popup captures all keys.
            useModel.mapKeyCode(keyCode,actValue, actType);
        }
        
        return (-1 != actValue[0] && -1 != actType[0]);
    }
        
    /** Reset the key mapper to its initial state, making no assumptions about starting
     * point
     */    
    public synchronized void reset()
    {
        // closePopup also notifies the UI; the unconditional reset below then covers a popup model
        // that was not in use.
        if (popUpModel.inUse())
        {
            closePopup();
        }
        
        impressionModel.reset();
        popUpModel.reset();
    }
    
    /** Update the current interaction data using supplied segment
     * @param   seg segment to absorb into interaction model
     */
    public synchronized void updateModel(SegmentBase seg) throws BiNuException
    {
        // Segments go to the impression model unless the impression manager reports context type 1
        // for them.
        InteractionModel    updateModel = impressionModel;
        // Segments within a popup context are loaded into the pop-up model
        if (ClientEnumerations.SEGMENT_DISPLAY_POPUP
                == impressionManager.findSegmentContextType(seg.iId))
        {
            updateModel = popUpModel;
        }
		if (seg.hasKeyMap())
		{
        	updateModel.addSegmentNavigationMap(seg.iId, seg.iNavMapPacketRaw);
		}
		// A geometry map is added only when a key map also exists, so geometry alone is ignored.
		if (seg.hasGeometryDefinition() && seg.hasKeyMap())
		{
			updateModel.addSegmentGeometryMap(seg.iId, seg.iGeometryPacketRaw);
		}
    }    
    
}
