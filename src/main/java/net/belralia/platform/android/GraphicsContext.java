/*
 * Adapts an Android Canvas to the client's drawing interface. It uses one fill paint for clearing
 * and one anti-aliased stroke paint for lines and colour queries. The canvas can be swapped with
 * initialise, and the clip getters read the current canvas's clip bounds on each call.
 */
package net.belralia.platform.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

import net.belralia.client.IGraphicsContext;
import net.belralia.client.Rectangle;

public class GraphicsContext implements IGraphicsContext
{
    private Canvas context;
    private Paint clearPaint;
    private Paint activePaint;

    public GraphicsContext(Canvas context)
    {
    	this.context = context;
    	
    	clearPaint = new Paint();
    	clearPaint.setColor(0xFFFFFFFF);
    	clearPaint.setStyle(Paint.Style.FILL); 

    	activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	
    	activePaint.setColor(0xFF0000FF);
    	activePaint.setStyle(Paint.Style.STROKE); 
    }
    
    /**
     * ORing in the alpha byte makes the colour fully opaque while keeping the RGB bits, so
     * 0x00FF0000 becomes 0xFFFF0000.
     */
    private int convertToARBG(int oldColour)
    {
        // colours may have a zero alpha byte
        // - force them to be fully opaque ARGB Android colours
        int newColour = 0xFF000000 | oldColour; 
        
        return newColour;
    }
    
	public void clearRectangle(Rectangle rectangle)
	{
		// REPLACE discards the previous clip, so after the clear the clip stays set to this
		// rectangle and also limits later drawing.
		context.clipRect(rectangle.iX, rectangle.iY, rectangle.iX + rectangle.iWidth, rectangle.iY + rectangle.iHeight, Region.Op.REPLACE);
	    context.drawRect(rectangle.iX, rectangle.iY, rectangle.iX + rectangle.iWidth, rectangle.iY + rectangle.iHeight, clearPaint);		
	}

	public void drawLine(int x1, int y1, int x2, int y2) 
	{
		context.drawLine(x1, y1, x2, y2, activePaint);
	}

	public int getClipHeight() 
	{
		return context.getClipBounds().height();
	}

	public int getClipWidth() 
	{
		return context.getClipBounds().width();
	}

	public int getClipX() 
	{
		return context.getClipBounds().left;
	}

	public int getClipY() 
	{
		return context.getClipBounds().top;
	}

	/**
	 * Returns the stroke paint's ARGB value, so a colour set through setColor reads back with an
	 * alpha byte of 0xFF.
	 */
	public int getColor() 
	{
		return activePaint.getColor();
	}

	public void initialise(Canvas newContext)
	{
		// when the context changes - the canvas that is used to draw on
		this.context = newContext;		
	}
	
	public void setClip(int x, int y, int width, int height) 
	{
		context.clipRect(x, y, x + width, y + height, Region.Op.REPLACE);
	}

	public void setColor(int colour) 
	{
		activePaint.setColor(convertToARBG(colour));		
	}
}
