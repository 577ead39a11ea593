/*
 * Declares the drawing calls the client needs: a colour, a clip rectangle, line drawing and
 * rectangle clearing.
 */
package net.belralia.client;

public interface IGraphicsContext 
{
	void clearRectangle(Rectangle rectangle);
	void drawLine(int startX, int startY, int endX, int endY);
	int getClipHeight();
	int getClipWidth();
	int getClipX();
	int getClipY();
	int getColor();
	void setClip(int clipX, int clipY, int clipWidth, int clipHeight);
	void setColor(int colour);
}
