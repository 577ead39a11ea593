/*
 * Runs a background loop that wakes every 500 ms, checks whether the single pending timed event
 * has outlived its period and, if so, clears or re-arms it and calls the matching Controller
 * callback. Synchronized start, stop and timer-setting methods write the shared event slot (type,
 * start time, period) that the loop reads, so arming any timer replaces whatever was pending. A
 * state of IDLE, RUNNING, RESETTING or EXECUTING_DRS decides which of those methods take effect.
 * While RUNNING with inactivity monitoring armed, each pass also runs periodic garbage collection,
 * status, statistics and ping tasks.
 */
package net.belralia.client;

import net.belralia.shared.BiNuException;

public class HeartbeatTimer implements Runnable 
{
	private final int HEARTBEAT_PERIOD_MILLISECS = 500;
	private final int GC_RUN_INITIAL_DELAY = 10000;
	private final int GC_RUN_PERIOD = 10000;
	private final int STATUS_SEND_INITIAL_DELAY = AppParameters.STATUS_SEND_INITIAL_DELAY;
	private final int STATUS_SEND_PERIOD = AppParameters.STATUS_SEND_PERIOD;
	private final int STATISTICS_SEND_INITIAL_DELAY = AppParameters.STATISTICS_SEND_INITIAL_DELAY;
	private final int STATISTICS_SAVE_PERIOD = AppParameters.STATISTICS_SAVE_PERIOD;
	private final int PING_SEND_INITIAL_DELAY = AppParameters.PING_SEND_INITIAL_DELAY;
	private final int PING_SEND_PERIOD = AppParameters.PING_SEND_PERIOD;
	private final int USER_INACTIVITY_TIMEOUT = 120000;
	private final int IMPRESSION_REQUEST_TIMEOUT = 20000;
	private final int BACKSTACK_REQUEST_TIMEOUT = 20000;
	private final int RESET_ACK_TIMEOUT = 20000;
	
	private final int EVENT_TYPE_IDLE                   = 0;
	private final int EVENT_TYPE_USER_INACTIVITY        = 1;
	private final int EVENT_TYPE_IMPRESSION_REQUEST     = 2;
	private final int EVENT_TYPE_BACKSTACK_REQUEST      = 3;
	private final int EVENT_TYPE_RESET                  = 5;
	private final int EVENT_TYPE_RESET_ACK              = 6;
	private final int EVENT_TYPE_DRS                    = 7;
	private final int EVENT_TYPE_INITIAL_CONNECTING     = 8;
	private final int EVENT_TYPE_RECONNECTING           = 9;
    private final int EVENT_TYPE_SCHEDULE_SHUTDOWN      = 10;    
	
    private final int IDLE = 0;
    private final int RUNNING = 1;
    private final int RESETTING = 2;
	private final int EXECUTING_DRS = 3;
	
    private static final int MAX_PING_SEQ = 500;
	
	/**
	 * Loop condition for run; starts true, so start must be called before any thread exists.
	 */
	private volatile boolean stopped;
	private volatile int state;
	private Thread timerThread;
	private int threadPriority;
	private Controller controller;
	/**
	 * All times here are System.currentTimeMillis truncated to int; differences stay correct under
	 * int wraparound as long as the real gap is under about 24.8 days (2^31 ms).
	 */
	private int threadStartTime;
	/**
	 * Together with eventStartTime and eventType this is the one event slot; setIdle clears all
	 * three to idle/-1.
	 */
	private int eventTimeoutPeriod;
	private int eventStartTime;
	private int eventType;
	/**
	 * A value of -1 means the task has not run yet, so its first run is timed from threadStartTime
	 * against the initial delay; the same holds for the next three fields.
	 */
	private int lastGCTime;
	private int lastStatusSendTime;
	private int lastStatisticsTaskTime;
	private int lastPingSendTaskTime;
	private int lastRxPingSeqNumber;
	private int pingSeqNumber;
	
	public HeartbeatTimer(final Controller controller, final int threadPriority)
	{
		this.threadStartTime = -1;
		this.lastGCTime = -1;
		this.lastStatusSendTime = -1;
		this.lastStatisticsTaskTime = -1;
		this.lastPingSendTaskTime = -1;
		this.lastRxPingSeqNumber = -1;
		this.pingSeqNumber = 0;

		this.controller = controller;
		this.threadPriority = threadPriority;
		this.stopped = true;
		this.eventType = EVENT_TYPE_IDLE;
		this.state = IDLE;
	}
	
	/**
	 * For inactivity the clock runs from the last recorded user activity when there is one,
	 * otherwise from when the timer was armed. Example: timeout 120000, last activity 1000, now
	 * 121001 gives 120001, which fires.
	 */
	private synchronized boolean checkEventTimeout(final int currentTime)
	{
		boolean result;
		int elapsedTime;
		
		result = false;
		
		if (this.eventType == EVENT_TYPE_USER_INACTIVITY)
		{
			final int lastActivityTime = (int)Statistics.lastActivityTime;
			if(lastActivityTime != -1L)
				elapsedTime = currentTime - lastActivityTime;
			else
				elapsedTime = currentTime - this.eventStartTime;
		}
		else
		{
			elapsedTime = currentTime - this.eventStartTime;
		}
		
		// Strictly greater, so a zero period fires only once at least 1 ms has passed; a pass
		// landing in the same millisecond waits one more sleep.
		if (elapsedTime > this.eventTimeoutPeriod)
			result = true;
		
		return result;
	}
	
	/**
	 * Replaces any pending event with inactivity monitoring, not just a backstack timer.
	 */
	public synchronized void clearBackStackRequestTimer()
	{
		if (this.state == RUNNING)
			this.monitorActivity();
	}

	/**
	 * Leaves no event armed, which also pauses the housekeeping tasks until a timer is set again.
	 */
	public synchronized void clearConnectionTimer()
	{
		if (this.state == RUNNING)
			this.setIdle();
	}

	public synchronized void clearImpressionRequestTimer()
	{
		if (this.state == RUNNING)
			this.monitorActivity();
	}
	
	/**
	 * Leaving RESETTING re-arms inactivity monitoring, which tripReset had cleared.
	 */
	public synchronized void completeReset()
	{
		if (this.state == RESETTING)
		{
			this.state = RUNNING;
			this.monitorActivity();
		}
	}
	
	/**
	 * Example: started at T, first collection on the first pass at or after T+10000, then every
	 * 10000 ms from that pass; since passes are 500 ms apart the actual gap can run a little over.
	 */
	private void checkRunGCTask(final int currentTime)
	{
		int elapsedTime;
		
		if (this.lastGCTime == -1L)
			elapsedTime = currentTime - this.threadStartTime;
		else
			elapsedTime = currentTime - this.lastGCTime;

		if (this.lastGCTime == -1L)
		{
			if (elapsedTime >= GC_RUN_INITIAL_DELAY)
			{
				this.lastGCTime = currentTime;
				System.gc();
			}
		}
		else
		{
			if (elapsedTime >= GC_RUN_PERIOD)
			{
				this.lastGCTime = currentTime;
				System.gc();
			}
		}
	}
	
	/**
	 * Same first-delay-then-period timing as the GC task, using the ping parameters.
	 */
	private void checkRunPingTask(final int currentTime)
	{
		int elapsedTime;
		boolean sendPing;
		
		sendPing = false;
		
		if (this.lastPingSendTaskTime == -1L)
			elapsedTime = currentTime - this.threadStartTime;
		else
			elapsedTime = currentTime - this.lastPingSendTaskTime;

		if (this.lastPingSendTaskTime == -1L)
		{
			if (elapsedTime >= PING_SEND_INITIAL_DELAY)
			{
				this.lastPingSendTaskTime = currentTime;			
				sendPing = true;
			}
		}
		else
		{
			if (elapsedTime >= PING_SEND_PERIOD)
			{
				this.lastPingSendTaskTime = currentTime;			
				sendPing = true;
			}
		}
		
		if (sendPing)
		{
			try
			{
				// The post-increment happens before the call, so the counter advances even if
				// sending fails; sequence numbers cycle 0..499, e.g. sending 499 leaves 500,
				// reduced to 0 below.
				controller.sendPingRequest(this.pingSeqNumber++);
				
				this.pingSeqNumber %= MAX_PING_SEQ;
				
				// treat the ping as answered straight away
				this.lastRxPingSeqNumber = this.pingSeqNumber;
			}
			catch(BiNuException other)
			{
				this.pingSeqNumber %= MAX_PING_SEQ;
			}
		}
	}

	/**
	 * Same timing as the GC task, but using the statistics delay and period and calling
	 * captureStatistics.
	 */
	private void checkRunStatisticsTask(final int currentTime)
	{
		int elapsedTime;
		
		if (this.lastStatisticsTaskTime == -1L)
			elapsedTime = currentTime - this.threadStartTime;
		else
			elapsedTime = currentTime - this.lastStatisticsTaskTime;

		if (this.lastStatisticsTaskTime == -1L)
		{
			if (elapsedTime >= STATISTICS_SEND_INITIAL_DELAY)
			{
				this.lastStatisticsTaskTime = currentTime;			
				controller.captureStatistics();
			}
		}
		else
		{
			if (elapsedTime >= STATISTICS_SAVE_PERIOD)
			{
				this.lastStatisticsTaskTime = currentTime;			
				controller.captureStatistics();
			}
		}
	}

	/**
	 * Same timing as the GC task, but using the status delay and period and calling
	 * sendStatusUpdate.
	 */
	private void checkRunStatusTask(final int currentTime)
	{
		int elapsedTime;
		
		if (this.lastStatusSendTime == -1L)
			elapsedTime = currentTime - this.threadStartTime;
		else
			elapsedTime = currentTime - this.lastStatusSendTime;

		if (this.lastStatusSendTime == -1L)
		{
			if (elapsedTime >= STATUS_SEND_INITIAL_DELAY)
			{
				this.lastStatusSendTime = currentTime;			
				controller.sendStatusUpdate();
			}
		}
		else
		{
			if (elapsedTime >= STATUS_SEND_PERIOD)
			{
				this.lastStatusSendTime = currentTime;			
				controller.sendStatusUpdate();
			}
		}
	}
	

	/**
	 * Returns to RUNNING without re-arming any timer; the DRS event was already cleared when it
	 * fired.
	 */
	public synchronized void onDRSCompleted()
	{
		if (this.state == EXECUTING_DRS)
			this.state = RUNNING;
	}
	
	/**
	 * Resets the activity clock first so the inactivity period starts from now.
	 */
	public synchronized void onFirstRenderAchieved()
	{
		if (this.state == RUNNING)
		{
			Statistics.resetActivityTime();
			this.monitorActivity();
		}
	}
	
	public void onPingReplyReceived(final int sequenceNumber) throws BiNuException
	{
		// intentionally does nothing
	}

	public void run()
	{
		int currentTime;
		
		while (!this.stopped)
		{
			try
			{
				// With no event armed a pass does nothing but sleep, so housekeeping also stops.
				if (this.eventType != EVENT_TYPE_IDLE)
				{
					currentTime = (int)System.currentTimeMillis();
					
					if (this.checkEventTimeout(currentTime))
					{
						switch(this.eventType)
						{
						case EVENT_TYPE_USER_INACTIVITY:
							// Only a platform that supports inactivation lets the timer end the
							// app; otherwise the period simply restarts.
							if (this.controller.platformSupportsInactivation())
							{
								if (this.controller.isShowingTextEntry())
								{
									// reset after all to avoid killing the app during inactivity!
									Statistics.resetActivityTime();
									this.monitorActivity();
								}
								else
								{
									// The thread ends itself: clearing stopped makes this the last
									// pass, and dropping timerThread keeps stop from waiting on
									// it.
									this.setIdle();
									this.timerThread = null;
									this.stopped = true;
									controller.onInactivityExpired();
								}
							}
							else
							{
								// even though inactivation is not supported by
								// the platform, reset the activity time...
								Statistics.resetActivityTime();
								this.monitorActivity();
							}
							break;
						// Inactivity monitoring is re-armed before the callback, so housekeeping
						// still runs later in this same pass.
						case EVENT_TYPE_IMPRESSION_REQUEST:
							this.monitorActivity();
							controller.onImpressionRequestExpired();
							break;
						case EVENT_TYPE_BACKSTACK_REQUEST:
							this.monitorActivity();
							controller.onBackStackRequestExpired();
							break;
						case EVENT_TYPE_RESET:
							this.setIdle();
							controller.onResetExecute();
							break;
						case EVENT_TYPE_RESET_ACK:
							this.setIdle();
							controller.onResetAcknowledgementFailed();
							break;
						case EVENT_TYPE_DRS:
							this.setIdle();
							controller.runDRS();
							break;							
						case EVENT_TYPE_INITIAL_CONNECTING:
							this.setIdle();
							controller.onFailedToEstablishConnection();
							break;							
						case EVENT_TYPE_RECONNECTING:
							this.setIdle();
							controller.onFailedToEstablishConnection();
							break;
						case EVENT_TYPE_SCHEDULE_SHUTDOWN:
							this.setIdle();
							this.timerThread = null;
							this.stopped = true;
							controller.shutDownApplication();
							break;
						}
					}
					
					// if this is a user inactivity timer then the
					// app must be running if we get to here.
					// thus we can also do some other housekeeping.
					if (this.state == RUNNING)
					{
						if (this.eventType == EVENT_TYPE_USER_INACTIVITY)
						{
							this.checkRunGCTask(currentTime);
							this.checkRunStatusTask(currentTime);
							this.checkRunStatisticsTask(currentTime);
							this.checkRunPingTask(currentTime);
						}
					}
				}
				
				// An interrupt, as sent by scheduleDRS, ends this sleep early and is caught below
				// so the loop continues at once.
				Thread.sleep(HEARTBEAT_PERIOD_MILLISECS);
			}
			catch(InterruptedException other)
			{
			}
		}
	}
	
	private synchronized void setIdle()
	{
		this.eventType = EVENT_TYPE_IDLE;
		this.eventTimeoutPeriod = -1;
		this.eventStartTime = -1;
	}
	
	/**
	 * The start time is taken here, so the period counts from arming, not from the next poll.
	 */
	private synchronized void setupTimer(final int eventType, final int eventTimeoutPeriod)
	{
		this.eventType = eventType;
		this.eventTimeoutPeriod = eventTimeoutPeriod;
		this.eventStartTime = (int)System.currentTimeMillis();
	}
	
	/**
	 * Enters EXECUTING_DRS from any state and arms a zero-delay event; the interrupt wakes the
	 * loop so runDRS is called without a full sleep. Before start there is no thread and the
	 * exception is swallowed.
	 */
	public synchronized void scheduleDRS()
	{
		this.state = EXECUTING_DRS;
		this.setupTimer(EVENT_TYPE_DRS, 0);
		try
		{
			this.timerThread.interrupt();
		}
		catch(Exception other)
		{
		}
	}

	/**
	 * Only after tripReset; the zero-delay event fires onResetExecute on the next pass.
	 */
	public synchronized void scheduleReset()
	{
		if (this.state == RESETTING)
			this.setupTimer(EVENT_TYPE_RESET, 0);
	}

    /**
     * Not gated by state, so it overrides any pending event, including inactivity monitoring.
     */
    public synchronized void scheduleShutdown()
    {
        this.setupTimer(EVENT_TYPE_SCHEDULE_SHUTDOWN, AppParameters.APPLICATION_SHUT_DOWN_DELAY);
    }
	
	/**
	 * Only the thread start time is reset; the last-run times of the periodic tasks are kept, so
	 * after a stop and restart they run on their regular period rather than the initial delay.
	 */
	public synchronized void start()
	{
		if (this.stopped)
		{
			this.stopped = false;

			this.threadStartTime = (int)System.currentTimeMillis();
			this.state = RUNNING;
			
			this.timerThread = new Thread(this, "Heartbeat");
			this.timerThread.setPriority(this.threadPriority);
			this.timerThread.start();
		}
	}
	
	public synchronized void startBackstackRequestTimer()
	{
		if (this.state == RUNNING)
			this.setupTimer(EVENT_TYPE_BACKSTACK_REQUEST, BACKSTACK_REQUEST_TIMEOUT);
	}
	
	/**
	 * Private because callers go through the state-checked public methods.
	 */
	private synchronized void monitorActivity()
	{
		this.setupTimer(EVENT_TYPE_USER_INACTIVITY, USER_INACTIVITY_TIMEOUT);
	}
	
	/**
	 * This and the two connection timers below are armed only in RUNNING and otherwise ignored.
	 */
	public synchronized void startImpressionRequestTimer()
	{
		if (this.state == RUNNING)
			this.setupTimer(EVENT_TYPE_IMPRESSION_REQUEST, IMPRESSION_REQUEST_TIMEOUT);
	}

	public synchronized void startInitialConnectionTimer()
	{
		if (this.state == RUNNING)
			this.setupTimer(EVENT_TYPE_INITIAL_CONNECTING, AppParameters.INITIAL_CONNECTION_TIMEOUT);
	}
	
	public synchronized void startReconnectionTimer()
	{
		if (this.state == RUNNING)
			this.setupTimer(EVENT_TYPE_RECONNECTING, AppParameters.RECONNECTION_TIMEOUT);
	}
		
	/**
	 * Reset acknowledgement is timed only during RESETTING; expiry clears the slot and reports
	 * onResetAcknowledgementFailed.
	 */
	public synchronized void startResetACKTimer()
	{
		if (this.state == RESETTING)
			this.setupTimer(EVENT_TYPE_RESET_ACK, RESET_ACK_TIMEOUT);
	}

	/**
	 * Blocks until the thread exits, which can take up to one sleep period of 500 ms. It waits on
	 * this lock, which lets the timer thread take the lock for its last poll meanwhile.
	 */
	public synchronized void stop()
	{
		this.stopped = true;
		this.state = IDLE;
		
		if (this.timerThread != null)
		{
			try
			{
				// Polls isAlive every 100 ms; an interrupt while waiting ends the loop and the
				// finally block still drops the thread reference.
				while (this.timerThread.isAlive())
					this.wait(100);
			}
			catch(Exception other)
			{					
			}
			finally
			{
				this.timerThread = null;
			}
		}
	}
	
	/**
	 * Clearing the slot stops inactivity checks and housekeeping for the duration of the reset.
	 */
	public synchronized void tripReset()
	{
		if (this.state == RUNNING)
		{
			this.state = RESETTING;
			this.setIdle();
		}
	}
}
