package net.belralia.client;

/** Handler for gesture events.
 * This class identifies vertical swipe events
 */
public class GestureRecogniser
{
	/** Maximum permitted 'off-path' deviation */
	private static final int		SWIPE_MAX_OFF_PATH = 250;
	/** Minimum permitted swipe velocity (measured in pixels / seconds) */
	private static final int		SWIPE_THRESHOLD_VELOCITY = 200;
	/** Minimum permitted 'length' for a swipe relative to display height */
	private static float			SWIPE_MIN_DISTANCE_FACTOR = 0.2f;
	
	/** Maximum number of recordable points */	
	private static final int		MAX_TOUCH_HISTORY = 10;
	
	/** Recognises a downward swipe */
	private static final int		SWIPE_DOWN = 2;
	/** No gesture recognised */
	private static final int		SWIPE_NONE = 0;
	/** Recognises an upward swipe */
	private static final int		SWIPE_UP = 1;
	/** Touch-move event */
	private static final int		TOUCH_MOVE = 1;
	
	/** Touch-down event */
	private static final int		TOUCH_DOWN = 0;
	/** Touch-up event */
	private static final int		TOUCH_UP = 2;
	
	/** Non-zero represents identified gesture (see SWIPE_xxx) */
	private int						lastGestureType;
	
	/** Minimum 'length' for a swipe to be considered */
	private int						minSwipeDistance;
	/** Storage for up to MAX_TOUCH_HISTORY events */
	private int[]					touchHistory;
	/** Total number of touches recorded */
	private int						cntTouches;
	/** Next available index within touchHistory for insert */
	private int						idxTouchInsert;
	/** Start timecode for touch events */
	private long					tmStart;
	
	/** Constructor
	 * @param	wd	width of display
	 * @param   ht  Height of display
	 */
	public GestureRecogniser(int wd, int ht)
	{
		// Each recorded touch uses four ints: x, y, event type and milliseconds since touch-down.
		touchHistory = new int[MAX_TOUCH_HISTORY * 4];
		// e.g. a 480-pixel high display needs a vertical travel of more than 96 pixels.
		minSwipeDistance = (int)(SWIPE_MIN_DISTANCE_FACTOR * (float)ht);
	}

	/** Insert an entry at the next available point within the set
	 * @param   x   X-coordinate of event
	 * @param   y   Y-coordinate of event
	 * @param   m   Touch event type (see TOUCH_xxx)
	 */
	private void add(int x, int y, int m)
	{
		// Once the history is full each later event takes the last place, so the end point of a
		// long drag is the final lift.
		if (cntTouches == MAX_TOUCH_HISTORY)
		{
			idxTouchInsert -= 4;
			cntTouches--;
		}
		if (cntTouches < MAX_TOUCH_HISTORY)
		{
			touchHistory[idxTouchInsert] = x;
			touchHistory[idxTouchInsert + 1] = y;
			touchHistory[idxTouchInsert + 2] = m;
			// The first touch is at time zero
			if (0 == cntTouches)
			{
				touchHistory[idxTouchInsert + 3] = 0;
			}
			else
			{
				// Times are relative to tmStart; the int cast keeps up to about 24 days of elapsed
				// time.
				touchHistory[idxTouchInsert + 3] = (int)(System.currentTimeMillis() - tmStart);
			}
			// Move along
			idxTouchInsert += 4;
			cntTouches++;
		}
	}
	
    /** Analyse the supplied start and end points to determine whether a vertical swipe occurred
     * @param   x1   X-coordinate of start event
     * @param   y1   Y-coordinate of start event
     * @param   m1   Touch event type (see TOUCH_xxx)
     * @param   t1   Time of event (since first event)
     * @param   x2   X-coordinate of end event
     * @param   y2   Y-coordinate of end event
     * @param   m2   Touch event type (see TOUCH_xxx) 
     * @param   t2   Time of event (since first event)
     * @return TRUE is a gesture was identified
     */
	private boolean analyze(int x1, int y1, int m1, int t1, int x2, int y2, int m2, int t2)
	{
		int 	hit = SWIPE_NONE;
		
		lastGestureType = SWIPE_NONE;
		
		int	dt = t2 - t1;
		// Zero dy or dt rejects the sample; a zero dt would also divide by zero below.
		int dy = Math.abs(y1 - y2);
		
		if (0 != dy && 0 != dt)
		{
			int dx = Math.abs(x1 - x2);
			if (SWIPE_MAX_OFF_PATH >= dx)
			{
				// Velocity in pixels per second; e.g. 150 pixels over 300 ms gives 500, above the
				// 200 threshold.
				int		vy = (1000 * dy) / dt;
				if (SWIPE_THRESHOLD_VELOCITY < vy)
				{
					// Screen y grows downward, so a start lower than the end is an upward swipe.
					if (y1 - y2 > minSwipeDistance)
					{
						hit = SWIPE_UP;
					}
					else if (y2 - y1 > minSwipeDistance)
					{
						hit = SWIPE_DOWN;
					}
					if (SWIPE_NONE != hit)
					{
						lastGestureType = hit;
					}
				}
			}
		}
		return SWIPE_NONE != lastGestureType;
	}

	/** Determine if a change of display gesture has occurred
	 * @return TRUE if a gesture was detected
	 */
	public boolean gestureDetected()
	{
		boolean		ret = false;
		
		// Only the first and last samples are compared; intermediate moves do not affect the
		// result.
		if (1 < cntTouches)
		{
			int x1 = touchHistory[0];
			int y1 = touchHistory[1];
			int m1 = touchHistory[2];
			int t1 = touchHistory[3];
			
			// Get last sample
			int idx = (cntTouches - 1) * 4;
			int x2 = touchHistory[idx];
			int y2 = touchHistory[idx + 1];
			int m2 = touchHistory[idx + 2];
			int t2 = touchHistory[idx + 3];
			ret = analyze(x1, y1, m1, t1, x2, y2, m2, t2);
		}
		
		return ret;
	}
	
	/** Declare that the client's size has changed
	 * @param	wd	new width
	 * @param	ht	new height
	 */
	public void onSizeChanged(int wd, int ht)
	{
		// Only the height matters; the width is not used.
		minSwipeDistance = (int)(SWIPE_MIN_DISTANCE_FACTOR * (float)ht);
	}
	
	/** Notify of a touch-down event
	 * @param	x	absolute x-coordinate
	 * @param	y	absolute y-coordinate
	 */
	public void onTouchDown(int x, int y)
	{
		// Restart from the beginning
		idxTouchInsert = 0;
		cntTouches = 0;
		// Touch-down always starts a fresh history, discarding any earlier gesture's samples.
		tmStart = System.currentTimeMillis();
		
		add(x, y, TOUCH_DOWN);
	}
	
	/** Notify of a touch-move event
	 * @param	x	absolute x-coordinate
	 * @param	y	absolute y-coordinate
	 */
	public void onTouchMove(int x, int y)
	{
		add(x, y, TOUCH_MOVE);
	}
	
	/** Notify of a touch-up event
	 * @param	x	absolute x-coordinate
	 * @param	y	absolute y-coordinate
	 */
	public void onTouchUp(int x, int y)
	{
		add(x, y, TOUCH_UP);
	}
	
	/** Determine whether a downward swipe was detected
	 * @return	TRUE if a swipe down was detected
	 */
	public boolean wasSwipeDown()
	{
		return (SWIPE_DOWN == lastGestureType);
	}
	
	/** Determine whether the last identified gesture was a swipe up
	 * @return True if last gesture was a swipe up
	 */	
	public boolean wasSwipeUp()
    {
		return SWIPE_UP == lastGestureType;
    }
}
