package net.belralia.client;

/**
 * Class responsible for animating a series of images.
 * 
 */
public class ImageAnimator implements Runnable
{
   // The time the animation thread sleeps after each frame
   private static final int ANIMATION_THREAD_PERIOD = 100;
   
   public static final int INIT_FRAME_HEIGHT = 16;
   public static final int INIT_FRAME_WIDTH = 105;
   public static final int CONN_FRAME_HEIGHT = 60;
   public static final int CONN_FRAME_WIDTH = 68;
   public static final int GAUGE_FRAME_HEIGHT = 20;
   public static final int GAUGE_FRAME_WIDTH = 60;

   // Time between frames in the animation
   private static final int MILLISECS_PER_FRAME = 40;
   
   // The current animation
   private IAnimatedImage currentAnimation;
   
   // The current thread used to run this implementation
   private Thread animationThread;

   // The bounds of the last animation
   private Rectangle lastAnimationBounds;

   // The animation to display whilst attempting to connect to the server
   private IAnimatedImage connectingImage;
   
   // The animation to display whilst initialising
   private IAnimatedImage initialisingImage;
   
   // The animation to display whilst loading a page
   private IAnimatedImage loadingImage;
   
   // The main canvas
   private IMainCanvas mainCanvas;
   
   // Records if the animation should be animating
   private volatile boolean animate = false;
   
   // The system time the animation was started
   private long animationStartTime;
   
   // The system time the last frame was generated
   private long lastFrameTime;

   // Records if this thread is ending
   private volatile boolean stopped = true;

//------------------------------------------------------------------------
   
   /**
    * Constructor.
    */
   public ImageAnimator( IMainCanvas mainCanvas, IAnimatedImage conImg, IAnimatedImage initImg,
      IAnimatedImage loadImg)
   {
      this.mainCanvas = mainCanvas;
      
      connectingImage = conImg;
      initialisingImage = initImg;
      
      // Set the background colour context for the initialising image to the splash screen background colour
      initialisingImage.setBackgroundColour( AppParameters.SPLASH_BACKGROUND);
      
      loadingImage = loadImg;
      
      lastAnimationBounds = new Rectangle();
   }

//------------------------------------------------------------------------

   /**
    * Get the bounds of the last animation painted.
    * 
    * @return the bounds
    */
   public synchronized Rectangle getLastAnimationBounds()
   {
      Rectangle rect = null;
      
      // A zero width marks the bounds as already taken, so each set of bounds is handed out at
      // most once and later calls return null until a state change records new bounds.
      if( lastAnimationBounds.iWidth != 0)
      {
         rect = new Rectangle();
         rect.initialise( lastAnimationBounds.iX, lastAnimationBounds.iY, 
            lastAnimationBounds.iWidth, lastAnimationBounds.iHeight);
         
         // Once processed, reset the rect
         lastAnimationBounds.initialise( 0, 0, 0, 0);
      }
      return rect;
   }

   /**
    * Called to indicate that a connection attempt has started.
    * 
    * @param reconnection true to use a white background for the connecting image,
    *        false to use the splash screen background
    */
   public synchronized void onConnectAttemptStarted( boolean reconnection)
   {
      // Remove the last animation bounds
      lastAnimationBounds.initialise( 0, 0, 0, 0);
      if( reconnection)
      {
         connectingImage.setBackgroundColour( 0xFFFFFF);
      }
      else
      {   
         connectingImage.setBackgroundColour( AppParameters.SPLASH_BACKGROUND);
      }
      
      // The next image that can be used is the connecting image
      currentAnimation = connectingImage;
      animationStartTime = System.currentTimeMillis();
      // -1 means no frame has been drawn yet, so run() times the first frame from
      // animationStartTime instead.
      lastFrameTime = -1;
      
      // Set the boolean to force the animation to start
      animate = true;
      
      // Make sure that any one waiting on the notifier wakes up
      this.notify();
   }
   
   /**
    * Called to indicate that the devices engine initialisation has completed
    */
   public synchronized void onEngineInitialisationCompleted()
   {
      // Set the lastAnimationRects to be retrieved by getLastAnimationBounds
      lastAnimationBounds.initialise( initialisingImage.getX(), initialisingImage.getY(), 
         initialisingImage.getFrameWidth(), initialisingImage.getFrameHeight());
   
      // The next image that can be used is the loading image
      currentAnimation = loadingImage;
   }

   /**
    * Called to indicate that the impression render has completed.
    */
   public synchronized void onImpressionRenderCompleted()
   {
      // Stop the animation
      animate = false;
      connectingImage.setBackgroundColour( 0xFFFFFF);

      // Set the lastAnimationRects to be cleared
      lastAnimationBounds.initialise( 0, 0, 0, 0);
   }

   /**
    * Called to indicate that the devices login has started
    */
   public synchronized void onLoginStarted()
   {
      // Set the lastAnimationRects to be retrieved by getLastAnimationBounds
      lastAnimationBounds.initialise( connectingImage.getX(), connectingImage.getY(), 
      connectingImage.getFrameWidth(), connectingImage.getFrameHeight());
   
      // The next image that can be used is the initialising image
      currentAnimation = initialisingImage;
   }

   /**
    * Position the animations.
    * 
    * @param screenWidth the display screen width
    * @param screenHeight the display screen height
    */
   public void positionAnimations( int screenWidth, int screenHeight)
   {
      // Position the animations
      connectingImage.setPosition( (screenWidth - connectingImage.getFrameWidth()) >> 1, 
         screenHeight - connectingImage.getFrameHeight());
      initialisingImage.setPosition( (screenWidth - initialisingImage.getFrameWidth()) >> 1, 
         screenHeight - initialisingImage.getFrameHeight());
      loadingImage.setPosition( (screenWidth - loadingImage.getFrameWidth()) >> 1, 
         screenHeight - loadingImage.getFrameHeight());
   }
   /**
    * @see java.lang.Runnable#run()
    */
   public void run()
   {
       // The loop is the only place the thread ends; stop() sets stopped and interrupts, which
       // ends a wait() or sleep() early.
       while ( !stopped )
       {
          try
          {
             // animate is read again under the lock that notify() takes, so a notify() sent
             // between this check and wait() is not missed.
             if( !animate)
             {
                // If not animating, wait
                synchronized (this)
                {
                   if( !animate)
                      this.wait();
                }
                // The loop rechecks stopped and animate after waking, because an interrupt from
                // stop() lands in the catch below and a wakeup may not mean animation is wanted.
                continue;
             }
             
             // Check frame timings
             long currentTime = System.currentTimeMillis();
             long timeSinceStart = currentTime - animationStartTime;
             // After the first frame the gap is measured from the previous frame, e.g. 15 ms since
             // the last frame gives a 25 ms sleep to reach 40.
             if( lastFrameTime != -1)
             {
                timeSinceStart = currentTime - lastFrameTime; 
             }

             // Sleep if necessary
             if( timeSinceStart < MILLISECS_PER_FRAME)
             {
                try
                {
                   Thread.sleep( MILLISECS_PER_FRAME - timeSinceStart);
                }
                catch( Exception e)
                {             
                }
             }
             // The time is taken after any sleep so the next gap is measured from when this frame
             // was drawn.
             lastFrameTime = System.currentTimeMillis();
             // currentAnimation may be switched by the synchronized event methods between frames,
             // since this read holds no lock.
             currentAnimation.nextFrame();
              
             // Update the screen with the new frame
             mainCanvas.updateScreen();

             // stop() may have been called during the screen update; checking here avoids sleeping
             // another period first.
             if( stopped)
             {
                break;
             }
             
             // Sleep before the next frame
             try
             {
                // This extra sleep comes on top of the frame spacing, so frames are at least 140
                // ms apart in practice.
                Thread.sleep( ANIMATION_THREAD_PERIOD);
             }
             catch( InterruptedException e)
             {
             }
             
             if( stopped)
             {
                break;
             }
          }
          
          // Exceptions and OutOfMemory errors are caught so that
          // the animation thread is not halted but carries on
          // working.
          catch( OutOfMemoryError e)
          {
          }
          catch( Exception ex)
          {
          }
       }
   }

   /**
    * This method will start the image animator.
    */
   public void start()
   {
      // Only starts a new thread when stopped, so calling start twice does not create a second
      // thread.
      if( stopped)
      {
         animationThread = new Thread( this, "AnimationThread");
         animationThread.setPriority( Thread.NORM_PRIORITY);
         stopped = false;
         // The new thread begins idle and waits until an event method sets animate and notifies.
         animate = false;
         animationThread.start();
      }
   }
   
   /**
    * Called to indicate that the loading animation should start
    */
   public synchronized void startLoadingAnimation()
   {
      // Set the lastAnimationRects to be retrieved by getLastAnimationBounds
      lastAnimationBounds.initialise( loadingImage.getX(), loadingImage.getY(), 
      loadingImage.getFrameWidth(), loadingImage.getFrameHeight());
   
      // The next image that can be used is the loading image
      currentAnimation = loadingImage;
      animationStartTime = System.currentTimeMillis();
      lastFrameTime = -1;
      
      // Set the boolean to force the animation to start
      animate = true;
      
      // Make sure that any one waiting on the notifier wakes up
      this.notify();
   }

   /**
    * This method will kill the image animator.
    */
   public void stop()
   {
      // stopped is set before the interrupt so the woken thread sees it and leaves the loop.
      stopped = true;
      animate = false;

      if( animationThread != null)
      {
         try
         {
            animationThread.interrupt();
         }
         catch (Exception e)
         {
         }
         finally
         {
            animationThread = null;
         }
      }
   }
   
   /**
    * Called to indicate that the loading animation should stop
    */
   public synchronized void stopLoadingAnimation()
   {
      animate = false;
   }

   /**
    * Reset the image animator
    */
   public synchronized void reset()
   {
      animate = false;
   }
}
