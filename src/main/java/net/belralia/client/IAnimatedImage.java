/*
 * Declares a positioned, frame-stepped image with frame size, reset and background colour.
 */
package net.belralia.client;

public interface IAnimatedImage 
{
	int getFrameHeight();
	int getFrameWidth();
	int getX();
	int getY();
	void nextFrame();
	void reset();
	void setBackgroundColour(int colour);
	void setPosition(int x, int y);
}
