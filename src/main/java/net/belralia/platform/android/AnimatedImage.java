package net.belralia.platform.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import net.belralia.client.IAnimatedImage;
import net.belralia.client.Rectangle;

/**
 * Handles loading and painting of animated images
 */
public class AnimatedImage implements IAnimatedImage 
{
    private Bitmap[] frames;
    private int imgX;
    private int imgY;
    private int currentAnimationFrame;

    private Rectangle frameBounds;
    private Paint framePaint;
    private int backgroundColour;
    private boolean hasBackgroundColour;

    /**
     * The strip's size must be a whole multiple of the frame size; any leftover pixels past the
     * last full frame are dropped.
     */
    public AnimatedImage(Bitmap images, int iWidth, int iHeight)
    {
        int numberOfFrames;
        int numberOfRows;
        boolean imagesAreHorizontal;
        int iOffsetX;
        int iOffsetY;

        iOffsetX = 0;
        iOffsetY = 0;

        // the image passed in contains a bunch of images in a strip
    
        // determine how many images there are in the image
        numberOfFrames = images.getWidth() / iWidth;
        // Integer division, e.g. a 96x32 strip with 32x32 frames gives 3 frames and 1 row, so the
        // strip is read horizontally.
        numberOfRows = images.getHeight() / iHeight;

        // if the strip is not a single row, the images
        // are stacked vertically, rather than horizontally
        imagesAreHorizontal = true;
        // With more than one row the strip is read as a single column and the column count is
        // ignored, so a grid of frames only yields its first column.
        if (numberOfRows != 1)
        {
            numberOfFrames = numberOfRows;
            imagesAreHorizontal = false;
        }

        // extract each image individually from the strip
        frames = new Bitmap[numberOfFrames];

        for (int i = 0; i < numberOfFrames; i++)
        {
            // Each frame is cut from the strip at the running offset, which moves along one axis
            // only.
            frames[i] = Bitmap.createBitmap(images, iOffsetX, iOffsetY, iWidth, iHeight);

            if (imagesAreHorizontal)
            {
                iOffsetX += iWidth;
            }
            else
            {
                iOffsetY += iHeight;
            }
        }

        frameBounds = new Rectangle();
        frameBounds.iWidth = iWidth;
        frameBounds.iHeight = iHeight;

        framePaint = new Paint();
        framePaint.setColor(0xFFFFFFFF);
        framePaint.setStyle(Paint.Style.FILL); 

        // The background stays off until setBackgroundColour is called, so by default only the
        // bitmap is painted.
        backgroundColour = 0xFFFFFFFF;
        hasBackgroundColour = false;
    }

    public int getFrameHeight()
    {
        return frameBounds.iHeight;
    }

    public int getFrameWidth()
    {
        return frameBounds.iWidth;
    }

    public int getX()
    {
        return imgX;
    }

    public int getY()
    {
        return imgY;
    }

    public void nextFrame()
    {
        currentAnimationFrame ++;
        // Wraps back to the first frame after the last one, so the index always stays within the
        // frames array.
        if (currentAnimationFrame == frames.length)
        {
            currentAnimationFrame = 0;
        }
    }

    /**
     * Painting is clipped to the frame bounds, within the caller's clip, so the bitmap and
     * background cannot draw outside them. The caller's clip is restored afterwards.
     */
    public void paint(Canvas context)
    {
        // save the current clip
        context.save();

        // add the bounds of the image as clip
        context.clipRect(frameBounds.iX, 
                         frameBounds.iY, 
                         frameBounds.iX + frameBounds.iWidth, 
                         frameBounds.iY + frameBounds.iHeight);

        // if there's a background colour we need to paint it
        if (hasBackgroundColour)
        {
            context.drawRect(frameBounds.iX, 
                             frameBounds.iY, 
                             frameBounds.iX + frameBounds.iWidth, 
                             frameBounds.iY + frameBounds.iHeight, framePaint);

        }

        // draw the image
        context.drawBitmap(frames[currentAnimationFrame], imgX, imgY, null);

        // restore the original clip
        context.restore();
    }

    public void reset()
    {
        currentAnimationFrame = 0;
    }

    public void setBackgroundColour(int rgbColour)
    {
        // Forces the alpha byte to fully opaque, so callers can pass a 0xRRGGBB value; any alpha
        // they pass is ignored.
        backgroundColour = 0xFF000000 | rgbColour;
        framePaint.setColor(backgroundColour);
        hasBackgroundColour = true;
    }

    public void setPosition(int x, int y)
    {
        imgX = x;
        imgY = y;

        frameBounds.iX = imgX;
        frameBounds.iY = imgY;
    }
}
