/*
 * Shows the client's screens on Android by drawing each frame into an offscreen bitmap and then
 * copying that bitmap onto the view's canvas. UIEngine's UI state picks what goes into the bitmap:
 * the splash screen, the connecting, initialising or loading animations, the impression drawn by
 * Renderer, or wrapped error text. Once the view is initialised, key, touch and fling input goes
 * to MainCanvasDelegate. The calls must come in order: the constructor starts the animator,
 * onSizeChanged records the first nonzero size, completeConstruction supplies the engine objects,
 * and then initialise builds the bitmap, renderer and delegate at that size. Out-of-memory errors
 * and exceptions are passed to the controller.
 */
package net.belralia.platform.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.graphics.Region.Op;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import net.belralia.client.Controller;
import net.belralia.client.EventMapper;
import net.belralia.client.IEngine;
import net.belralia.client.IMainCanvas;
import net.belralia.client.ImageAnimator;
import net.belralia.client.Img;
import net.belralia.client.Impression;
import net.belralia.client.ImpressionManager;
import net.belralia.client.MainCanvasDelegate;
import net.belralia.client.Rectangle;
import net.belralia.client.SegmentBase;
import net.belralia.client.Statistics;
import net.belralia.client.UIEngine;
import net.belralia.client.Utilities;

public class MainView extends View implements IMainCanvas
{
	/**
	 * Gap in pixels between the bottom of the logo and the first description image on the splash
	 * screen.
	 */
	private static final int DESCRIPTION_VSPACING = 5;
	/**
	 * Applied on both sides of wrapped error text, so getText has the view width minus 4 pixels to
	 * work with.
	 */
	private static final int TEXT_MARGIN = 2;
	private GestureRecog gestureAdapter;
	private GestureDetector gestureDetector;
	private AnimatedImage connectingImage;
	private AnimatedImage initialisingImage;
	private AnimatedImage loadingImage;
	private ImageAnimator imageAnimator;
	private UIEngine uiEngine;
	private Controller controller;
	private EventMapper eventMapper;
	private ImpressionManager impressionManager;
	private Renderer renderer;
	private Paint mainPaint;
	private Paint textPaint;
	private MainCanvasDelegate delegate;
	/**
	 * Created in initialise at knownWidth by knownHeight; every state screen is drawn into it
	 * through offscreenGraphics and then copied to the screen in onDraw.
	 */
	private Bitmap offscreen;
	private Canvas offscreenGraphics;
	/**
	 * Wraps the on-screen canvas so geometry can be drawn over the copied bitmap; it is created on
	 * first use and re-initialised with the new canvas on each later draw.
	 */
	private GraphicsContext frontContext;
	private String errorMessage;
	/**
	 * Set by initialise and by resume; until then onDraw draws nothing and key and touch input
	 * take the default path.
	 */
	private boolean initialised;
	/**
	 * Both stay -1 until onSizeChanged reports the first nonzero size; that size then fixes the
	 * offscreen bitmap, and later size changes are ignored.
	 */
	private int knownWidth;
	private int knownHeight;
	
	/**
	 * Sorts flings into vertical swipes and stores the latest result, which onTouchEvent reads
	 * straight after the detector reports a fling.
	 */
	private class GestureRecog extends SimpleOnGestureListener
	{
		public static final int SWIPE_NONE = 0;
		public static final int SWIPE_UP = 1;
		public static final int SWIPE_DOWN = 2;

		/**
		 * The minimum vertical travel is this fraction of the view height, so an 800 px high view
		 * needs 160 px.
		 */
		private static final float SWIPE_MIN_DISTANCE_FACTOR = 0.2f;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private int lastSwipeType;
		private int minSwipeDistance;

		/**
		 * A fling counts as a swipe only if it drifts at most 250 px sideways, has a vertical
		 * speed above 200 px/s and covers the minimum distance. For example, with height 800,
		 * going from y=600 to y=400 moves 200 px, which is more than 160, so the result is
		 * SWIPE_UP. The result is reset first so that a rejected fling never leaves a stale swipe
		 * behind.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
			float xVelocity, float yVelocity)
		{
			lastSwipeType = SWIPE_NONE;
			boolean res = false;
			
			try
			{
				if (Math.abs(e1.getX() - e2.getX()) <= SWIPE_MAX_OFF_PATH)
				{
					if (Math.abs(yVelocity) > SWIPE_THRESHOLD_VELOCITY)
					{
						if (e1.getY() - e2.getY() > minSwipeDistance)
						{
							lastSwipeType = SWIPE_UP;
							res = true;
						} else if (e2.getY() - e1.getY() > minSwipeDistance)
						{
							lastSwipeType = SWIPE_DOWN;
							res = true;
						}
					}
				}
			} catch(Exception e) {}

			return res;
		}
		
		/**
		 * Until this is called, minSwipeDistance is 0, so any vertical movement would count;
		 * initialise calls it with the first known size.
		 */
		public void onSizeChanged(int width, int height) 
		{
			minSwipeDistance = (int) (height * SWIPE_MIN_DISTANCE_FACTOR);
		}

		public synchronized boolean wasSwipeDown()
		{
			return lastSwipeType == SWIPE_DOWN;
		}

		public synchronized boolean wasSwipeUp()
		{
			return lastSwipeType == SWIPE_UP;
		}
	}
	
	/**
	 * The animator is started here, before the size is known and before initialise has run.
	 */
	public MainView(Context context, AndroidConfigParameters parms) 
	{
		super(context);
		
		setFocusable(true);
		
		this.knownWidth = -1;
		this.knownHeight = -1;
		
		mainPaint = new Paint();
		mainPaint.setColor(parms.splashBackgroundColour);
		mainPaint.setStyle(Paint.Style.FILL);
		
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		textPaint.setColor(parms.splashTextColour);
		final Typeface tf = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
		textPaint.setTypeface(tf);
		textPaint.setTextSize(12.0f);
		textPaint.setTextAlign(Align.CENTER);
		
		gestureAdapter = new GestureRecog();
		gestureDetector = new GestureDetector(gestureAdapter);

		Resources res = getResources();

		connectingImage = new AnimatedImage(ImageManager.getConnectingSequenceImage(res),
				ImageAnimator.CONN_FRAME_WIDTH, ImageAnimator.CONN_FRAME_HEIGHT);
		initialisingImage = new AnimatedImage(ImageManager.getInitialisingSequenceImage(res),
				ImageAnimator.INIT_FRAME_WIDTH, ImageAnimator.INIT_FRAME_HEIGHT);
		loadingImage = new AnimatedImage(ImageManager.getLoadingSequenceImage(res),
				ImageAnimator.GAUGE_FRAME_WIDTH, ImageAnimator.GAUGE_FRAME_HEIGHT);
		
		imageAnimator = new ImageAnimator(this, connectingImage, initialisingImage, loadingImage);
		imageAnimator.start();
	}

	/**
	 * Fills the view bounds with the background colour and draws the logo, then returns the logo's
	 * top y so callers can place content below it.
	 */
	private int drawBasic(Canvas graphics)
	{
		int height = this.getHeight();
		int width = this.getWidth();
		int left = this.getLeft();
		int top = this.getTop();
		int right = this.getRight();
		int bottom = this.getBottom();

		// REPLACE throws away any clip left by earlier animation draws, so the whole area is
		// painted.
		graphics.clipRect(left, top, right, bottom, Op.REPLACE);
		graphics.drawRect(left, top, right, bottom, mainPaint);

		return drawLogo(width, height, ImageManager.getLogo(this.getResources()), graphics);
	}

	/**
	 * Clears only the bounds of the last animation frame before painting the next one, so the rest
	 * of the bitmap, such as the splash, stays as it was.
	 */
	private void drawConnecting(Canvas graphics)
	{
		Rectangle rc = imageAnimator.getLastAnimationBounds();

		if (rc != null)
		{
			int x = rc.iX + rc.iWidth;
			int y = rc.iY + rc.iHeight;

			graphics.clipRect(rc.iX, rc.iY, x, y, Op.REPLACE);
			graphics.drawRect(rc.iX, rc.iY, x, y, mainPaint);
		}

		connectingImage.paint(graphics);
	}
	
	/**
	 * Lines are centred horizontally, and the first baseline sits one text height below the logo.
	 * For example, a logo top of 50, logo height of 100 and text height of 15 put baselines at
	 * 165, 180, and so on. Null lines are skipped but still take up a row.
	 */
	private void drawError(Canvas graphics)
	{
		int y = drawBasic(graphics);
		int strHeight;
		String msg = errorMessage;
		int halfw = this.getWidth() >> 1;
		Bitmap logoImage = ImageManager.getLogo(this.getResources());

		FontMetrics metrics = textPaint.getFontMetrics();
		strHeight = (int)(Math.abs(metrics.top) + Math.abs(metrics.bottom));
		
		String[] lines = getText(msg, this.getWidth(), textPaint);

		if (lines != null)
		{
			int top = y + logoImage.getHeight() + strHeight;
			
			for(int x=0; x<lines.length; x++)
			{
				msg = lines[x];
				
				if (msg != null)
				{
					graphics.drawText(msg, halfw, top, textPaint);
				}
				top += strHeight;
			}
		}
	}

	/**
	 * Draws geometry directly onto the screen canvas on top of the copied bitmap. The full-render
	 * notifications are sent only after that geometry has been drawn.
	 */
	private void drawGeometry(boolean fullUpdateRequired, Canvas canvas)
	{
		try
		{
			if (frontContext == null)
			{
				frontContext = new GraphicsContext(canvas);
			}
			else
			{
				frontContext.initialise(canvas);
			}
			renderer.drawGeometry(frontContext);

			if (fullUpdateRequired)
			{
				imageAnimator.onImpressionRenderCompleted();
				uiEngine.onFullRenderAchieved();
			}
		}
	    catch(OutOfMemoryError exOOM)
	    {
	    	controller.handleOutOfMemory(exOOM);
	    }
		catch(Exception exp)
	    {
	    	controller.handleException(exp);
	    }
	}
	
	private void drawInitialising(Canvas graphics)
	{
		Rectangle rc = imageAnimator.getLastAnimationBounds();
		
		if (rc != null)
		{
			int x = rc.iX + rc.iWidth;
			int y = rc.iY + rc.iHeight;

			graphics.clipRect(rc.iX, rc.iY, x, y, Op.REPLACE);
			graphics.drawRect(rc.iX, rc.iY, x, y, mainPaint);
		}
		
		initialisingImage.paint(graphics);
	}
	
	/**
	 * Paints the gauge frame over the existing bitmap without clearing the previous frame's area
	 * first.
	 */
	private void drawLoading(Canvas graphics)
	{
		Rectangle rc = imageAnimator.getLastAnimationBounds();
		
		if (rc != null)
		{
		}
		
		loadingImage.paint(graphics);
	}
	
	/**
	 * Centres the image horizontally and places it at one eighth of the spare height. For example,
	 * a 480x800 view with a 200x160 logo gives x=140 and y=640>>3=80.
	 */
	private int drawLogo(int width, int height, Bitmap bitmap, Canvas graphics)
	{
		int x = (width - bitmap.getWidth()) >> 1;
		int y = (height - bitmap.getHeight()) >> 3;
		
		 graphics.drawBitmap(bitmap, x, y, null);
		 
		 return y;
	}
	
	// Returns true iff full visual update is required by view subsystems.
	private boolean drawMain(Canvas graphics) throws OutOfMemoryError, Exception
	{
		boolean fullUpdateRequired = false;
		int left = this.getLeft();
		int top = this.getTop();
		int right = this.getRight();
		int bottom = this.getBottom();

		graphics.clipRect(left, top, right, bottom, Op.REPLACE);
		graphics.drawRect(left, top, right, bottom, mainPaint);
		
		// Only while the engine is running does the renderer draw; otherwise the view is just
		// cleared and false is returned. The time each render takes is added to Statistics and the
		// render count is incremented.
		if (uiEngine.isRunning())
		{
			if (true)
			{
				long start = System.currentTimeMillis(); 
				fullUpdateRequired = renderer.draw(graphics);
				
				Statistics.totalTimePageRenders += System.currentTimeMillis() - start;
				++Statistics.numberPageRenders;
			}
		}

		return fullUpdateRequired;
	}
	
	// Just show the connecting animation.
	private void drawReconnecting(Canvas graphics)
	{
		connectingImage.paint(graphics);
	}
	
	/**
	 * Draws the failure image at the loading animation's position, over its last frame, and then
	 * restores the clip that was saved beforehand.
	 */
	private void drawRequestFailed(Canvas graphics)
	{
		Rect clip = graphics.getClipBounds();
		Bitmap image = ImageManager.getFailedImage(this.getResources());
		
		// Draw image on top of animation.
		graphics.drawBitmap(image, loadingImage.getX(), loadingImage.getY(), null);
		graphics.clipRect(clip, Op.REPLACE);
	}
	
	/**
	 * Description images are centred horizontally and stacked below the logo with a 5 px gap;
	 * either one may be null and is then skipped. The variable top is reused to hold the spare
	 * width used for centring.
	 */
	private void drawSplash(Canvas graphics)
	{
		int top = drawBasic(graphics);
		
		Resources res = this.getResources();
		int descriptionTop = top + ImageManager.getLogo(res).getHeight() + DESCRIPTION_VSPACING;
		Bitmap descr1Image = ImageManager.getAppDescription1(res);
		
		if (descr1Image != null)
		{
			top = getWidth() - descr1Image.getWidth();
			graphics.drawBitmap(descr1Image, top >> 1, descriptionTop, null);
			descriptionTop += descr1Image.getHeight();
		}
		descr1Image = ImageManager.getAppDescription2(res);
		if (descr1Image != null)
		{
			top = getWidth() - descr1Image.getWidth();
			graphics.drawBitmap(descr1Image, top >> 1, descriptionTop, null);
		}
	}
	
	/**
	 * Returns null for null text. If the text fits within maxWidth minus the margins it comes back
	 * as a single line; otherwise it is split by measured width. For example, a width of 480 gives
	 * 476 px per line.
	 */
	private String[] getText(String text, int maxWidth, Paint font)
	{
		String[] result = null;

		if (text != null)
		{
			int maxTextWidth = maxWidth - (TEXT_MARGIN << 1);

			if ((int) font.measureText(text) <= maxTextWidth)
			{
				result = new String[]
				{ text };
			}
			else
			{
				result = Utilities.splitToArray(text, new TextMeasurer(font), maxTextWidth);
			}
		}

		return result;
	}
	
	/**
	 * Must run before initialise, which passes these objects to Renderer and MainCanvasDelegate.
	 */
	@Override
	public void completeConstruction(UIEngine uiEngine, EventMapper eventMapper,
			ImpressionManager impressionManager) 
	{
		this.uiEngine = uiEngine;
		this.eventMapper = eventMapper;
		this.impressionManager = impressionManager;
	}

	/**
	 * A key is passed to the delegate and consumed only when the view is initialised and the
	 * engine is running; otherwise default View handling applies.
	 */
	public boolean handleKeyDown(int keyCode, KeyEvent event) 
	{
		if (initialised && uiEngine.isRunning())
		{
			delegate.keyPressed(keyCode);
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Memory is checked before and after inflation, and then a repaint is requested; only
	 * OutOfMemoryError is caught here.
	 */
	@Override
	public void imageInflationCompleted(Img[] completed) 
	{
		try
	    {
	        Utilities.checkForOOM();
	        renderer.imageInflationCompleted(completed);
	        this.updateScreen();
	        Utilities.checkForOOM();
	    }
	    catch(OutOfMemoryError exOOM)
	    {
	    	controller.handleOutOfMemory(exOOM);
	    }
	}

	/**
	 * Requires knownWidth and knownHeight to have been set by onSizeChanged. initialised is set
	 * last, so an out-of-memory error part way through leaves it false and onDraw keeps drawing
	 * nothing.
	 */
	@Override
	public void initialise(Controller controller, IEngine engine) 
	{
		try
		{
			this.controller = controller;
			offscreen = Bitmap.createBitmap(knownWidth, knownHeight, Config.ARGB_8888);
			offscreenGraphics = new Canvas(offscreen);
			renderer = new Renderer(controller, impressionManager, this, engine, eventMapper, uiEngine);
			delegate = new MainCanvasDelegate(controller, eventMapper, this, renderer, uiEngine);
			renderer.onSizeChanged(knownWidth, knownHeight);
			gestureAdapter.onSizeChanged(knownWidth, knownHeight);
			imageAnimator.positionAnimations(knownWidth, knownHeight);
			initialised = true;
		}
	    catch(OutOfMemoryError exOOM)
	    {
	    	controller.handleOutOfMemory(exOOM);
	    }
	}

	@Override
	public boolean isVisible() 
	{
		return this.getVisibility() == VISIBLE;
	}

	@Override
	public void onActiveSelectionChanged() 
	{
		updateScreen();
	}

	/**
	 * Stops the loading animation and repaints so the view leaves that state.
	 */
	@Override
	public void onBackStackRequestExpired() 
	{
		this.stopLoadingAnimation();
		updateScreen();
	}

	@Override
	public void onClosePopupMenu() 
	{
		renderer.closePopUp();
		updateScreen();
	}

	@Override
	public void onConnectAttemptStarted(boolean reconnection) 
	{
		imageAnimator.onConnectAttemptStarted(reconnection);
	}

	/**
	 * Draws the current state into the bitmap, then always copies the bitmap to the screen, even
	 * if drawing failed. RESETTING and INVALID_ORIENTATION leave the bitmap untouched, so the
	 * previous frame is shown again. SELECTION_CHANGED redraws the impression only when it is not
	 * yet fully rendered.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (initialised)
		{
			final Canvas offscreenCanvas;
			// Stays 0 if getUIState is never reached, and that value is then passed to
			// shouldDrawGeometry.
			int uiState = 0;
			boolean fullUpdateRequired = false;
			
			try
			{
				offscreenCanvas = offscreenGraphics;

				// The splash is drawn before the switch so any drawing for the current state lands
				// on top of it.
				if (uiEngine.isFirstPaint())
				{
					// You get one chance to see this.
					drawSplash(offscreenCanvas);
					uiEngine.onFirstPaintCompleted();
				}

				Utilities.checkForOOM();
				uiState = uiEngine.getUIState();

				switch(uiState)
				{
					case UIEngine.UI_STATE_NONE:
						if (uiEngine.isFirstPaint())
						{
							// You get one chance to see this.
							drawSplash(offscreenCanvas);
							uiEngine.onFirstPaintCompleted();
						}
						break;

					case UIEngine.UI_STATE_CONNECTING:
						drawConnecting(offscreenCanvas);
						break;
						
					case UIEngine.UI_STATE_RECONNECTING:
						drawReconnecting(offscreenCanvas);
						break;

					case UIEngine.UI_STATE_INITIALISING:
						drawInitialising(offscreenCanvas);
						break;

					case UIEngine.UI_STATE_LOADING_IMPRESSION:
						drawLoading(offscreenCanvas);
						break;

					case UIEngine.UI_STATE_DISPLAYING_IMPRESSION:
						fullUpdateRequired = drawMain(offscreenCanvas);
						break;

					case UIEngine.UI_STATE_SELECTION_CHANGED:
						if (!uiEngine.isImpressionFullyRendered())
						{
							fullUpdateRequired = drawMain(offscreenCanvas);
						}
						break;

					case UIEngine.UI_STATE_REQUEST_FAILED:
						drawRequestFailed(offscreenCanvas);
						break;

					case UIEngine.UI_STATE_RESETTING:
						break;

					case UIEngine.UI_STATE_INVALID_ORIENTATION:
						break;

					case UIEngine.UI_STATE_DISPLAYING_ERROR:
						drawError(offscreenCanvas);
						break;
				}
				
				Utilities.checkForOOM();
			}
		    catch(OutOfMemoryError exOOM)
		    {
		    	controller.handleOutOfMemory(exOOM);
		    }
			catch(Exception exp)
		    {
		    	controller.handleException(exp);
		    }
		    
			if (offscreen != null)
			{
				canvas.drawBitmap(offscreen, 0, 0, null);
				
				// fullUpdateRequired from drawMain decides whether drawGeometry reports a
				// completed full render.
				if (delegate.shouldDrawGeometry(uiState))
				{
					drawGeometry(fullUpdateRequired, canvas);
				}
			}
		}
	}

	@Override
	public void onEngineInitialisationCompleted() 
	{
		imageAnimator.onEngineInitialisationCompleted();
	}

	/**
	 * Stopping the animator may throw; this is ignored so the message is still stored for
	 * drawError and a repaint is still requested.
	 */
	@Override
	public void onErrorCondition(String msg) 
	{
		try
		{
			imageAnimator.stop();
		}
		catch(Throwable th) {}
		
		errorMessage = msg;
		updateScreen();
	}

	/**
	 * Stops the loading animation and repaints, as onBackStackRequestExpired does.
	 */
	@Override
	public void onImpressionRequestExpired() 
	{
		stopLoadingAnimation();
		updateScreen();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		return handleKeyDown(keyCode, event);
	}

	@Override
	public void onLoginStarted() 
	{
		imageAnimator.onLoginStarted();
	}

	@Override
	public void onNewImpression(Impression impression) 
	{
		try
		{
			Utilities.checkForOOM();
			renderer.onNewImpression(impression);
			Utilities.checkForOOM();
		}
	    catch(OutOfMemoryError exOOM)
	    {
	    	controller.handleOutOfMemory(exOOM);
	    }
	}

	@Override
	public void onShowPopupMenu(SegmentBase segment) 
	{
		renderer.openPopUp(segment);
		updateScreen();
	}

	/**
	 * Only the first nonzero size is recorded; the main activity is then told, through the
	 * application context, that the view's size is known.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (knownWidth == -1 && knownHeight == -1 && w != 0 && h != 0)
		{
			knownWidth = w;
			knownHeight = h;
			
			((biNuApp)this.getContext()).getMainActivity().onMainViewSizeKnown();
		}
	}

	/**
	 * On the error screen, ACTION_DOWN backs out of it and false is returned. While running, each
	 * event goes to the gesture detector first so it sees the whole sequence; a fling returns the
	 * delegate's swipe result, and other events go to the delegate as down, up or move, with a
	 * repaint when it returns true. Before initialisation this returns false.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		super.onTouchEvent(event);
		boolean handled = false;

	    try
	    {
			if (uiEngine.isDisplayingError())
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// Back out of this screen.
					uiEngine.onErrorScreenKeyOrTouch();
				}
			}
			else
			{
				if (initialised && uiEngine.isRunning())
				{
					handled = true;
					
					if (gestureDetector.onTouchEvent(event))
					{
						handled = true;
						
						if (gestureAdapter.wasSwipeDown())
						{
							handled = delegate.onSwipeDown();
						}
						else if (gestureAdapter.wasSwipeUp())
						{
							handled = delegate.onSwipeUp();
						}
					}
					else
					{
						boolean update = false;

						switch(event.getAction())
						{
							case MotionEvent.ACTION_DOWN:
								update = delegate.onTouchDown((int) event.getX(), (int) event.getY());
								break;

							case MotionEvent.ACTION_UP:
								update = delegate.onTouchUp((int) event.getX(), (int) event.getY());
								break;

							case MotionEvent.ACTION_MOVE:
								update = delegate.onTouchMove((int) event.getX(), (int) event.getY());
								break;

							default:
								// Other actions, such as ACTION_CANCEL, are reported as not
								// handled.
								handled = false;
								break;
						}

						if (update)
						{
							updateScreen();
						}
					}
				}
			}
	    }
	    catch(OutOfMemoryError exOOM)
	    {
	    	controller.handleOutOfMemory(exOOM);
	    }
	    catch(Exception exp)
	    {
	    	controller.handleException(exp);
	    }

		return handled;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) 
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			
		}
		
		return super.onTrackballEvent(event);
	}

	/**
	 * Needs renderer, so it can only be used after initialise.
	 */
	@Override
	public void reset() 
	{
		imageAnimator.reset();
		renderer.reset();
	}

	/**
	 * Reuses the bitmap, renderer and delegate from an earlier initialise and restarts the
	 * animator.
	 */
	@Override
	public void resume() 
	{
		initialised = true;
		imageAnimator.start();
	}

	@Override
	public void shutDown() 
	{
		imageAnimator.stop();
	}

	@Override
	public void startLoadingAnimation() 
	{
		imageAnimator.startLoadingAnimation();
	}

	@Override
	public void stopLoadingAnimation() 
	{
		imageAnimator.stopLoadingAnimation();
	}

	@Override
	public boolean supportsTouchEvents() 
	{
		return true;
	}

	/**
	 * postInvalidate can be called from threads other than the UI thread; it schedules onDraw
	 * instead of drawing right away.
	 */
	@Override
	public void updateScreen() 
	{
		this.postInvalidate();
	}
}
