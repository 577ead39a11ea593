/*
 * Holds one pending navigation action in a reusable object that a pool can reset. The kind, given
 * by eventType, is none, impression navigation, delayed text-entry submission or delayed
 * key-mapped action. Each setter calls reset first, so no field from an earlier kind survives.
 * targetId holds the impression id, field id or mapped target id depending on the kind.
 */
package net.belralia.client;

import net.belralia.shared.IPoolable;

public class NavigationEvent implements IPoolable 
{
	private static final int EVENT_TYPE_NONE = 0;
	private static final int EVENT_TYPE_IMPRESSION_NAVIGATION = 1;
	private static final int EVENT_TYPE_DELAYED_TEXT_ENTRY_SUBMISSION = 2;
    private static final int EVENT_TYPE_DELAYED_KEYMAPPED = 3;
	private int eventType;
    private int targetType;
	private int targetId;
	private boolean isBack;
	private boolean actionKeyPressed;
	private byte[] fieldTypes;
	private String[] values;
	
	public NavigationEvent()
	{
		reset();
	}
	
	public boolean actionKeyPressed() 
	{
		return actionKeyPressed;
	}
	
	public byte[] getFieldTypes() 
	{
		return fieldTypes;
	}
	
	/**
	 * Returns the same field as getTargetId, which is meaningful here only for impression
	 * navigation events.
	 */
	public int getImpressionId()
	{
		return targetId;
	}

    public int getTargetId()
    {
        return targetId;
    }
	
    public int getTargetType()
    {
        return targetType;
    }

	public String[] getValues() 
	{
		return values;
	}
	
	public boolean isImpressionNavEvent()
	{
		return eventType == EVENT_TYPE_IMPRESSION_NAVIGATION;
	}
	
	public boolean isKeyMappedEvent()
	{
		return eventType == EVENT_TYPE_DELAYED_KEYMAPPED;
	}
	
	public boolean isNullEvent()
	{
		return eventType == EVENT_TYPE_NONE;
	}
	
	public boolean isTextEntrySubmissionEvent()
	{
		return eventType == EVENT_TYPE_DELAYED_TEXT_ENTRY_SUBMISSION;
	}
	
	public boolean navigationIsBack()
	{
		return isBack;
	}
	
	/**
	 * Puts the event back to the null kind with sentinel ids of -1 and cleared arrays, so a pooled
	 * instance starts empty.
	 */
	@Override
	public void reset() 
	{
		eventType = EVENT_TYPE_NONE;
		targetId = -1;
        targetType = -1;
		actionKeyPressed = false;
		fieldTypes = null;
		values = null;
		isBack = false;
	}
	
	public void setImpressionNavEvent(int impressionId, boolean isBack)
	{
		reset();
		eventType = EVENT_TYPE_IMPRESSION_NAVIGATION;
		targetId = impressionId;
		this.isBack = isBack;
	}
	
	public void setKeyMappedEvent(int targetId, int targetType)
	{
	    reset();
        eventType = EVENT_TYPE_DELAYED_KEYMAPPED;
        this.targetId = targetId;
        this.targetType = targetType;
	}
	
	public void setNullEvent()
	{
		reset();	
	}
	
	public void setTextEntrySubmissionEvent(int fieldId, boolean actionKeyPressed, byte[] fieldTypes, String[] values)
	{
		reset();
		eventType = EVENT_TYPE_DELAYED_TEXT_ENTRY_SUBMISSION;
		targetId = fieldId;
		this.actionKeyPressed = actionKeyPressed;
		// The arrays are stored as given, so later changes by the caller are visible through the
		// getters.
		this.fieldTypes = fieldTypes;
		this.values = values;
	}
}
