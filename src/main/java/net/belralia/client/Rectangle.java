/*
 * Mutable, poolable rectangle holding position, size, corner rounding, colour and border flags,
 * with inclusive point and overlap tests. Fields are public and set through the two initialise
 * overloads.
 */
package net.belralia.client;

import net.belralia.shared.IPoolable;

public class Rectangle implements IPoolable {

	public int iBorderColour;
	public int iBorderStyle;
	public int iBorderWidth;
	public int iColor;
	public int iCornerRadius;

	public boolean iHasBottomBorder;
	public boolean iHasLeftBorder;
	public boolean iHasRightBorder;
	public boolean iHasTopBorder;
	public int iHeight;
	public boolean iIsBottomLeft;
	public boolean iIsBottomRight;
	public boolean iIsTopLeft;
	public boolean iIsTopRight;
	public int iWidth;

	public int iX;
	public int iY;

	public boolean contains(int aX, int aY) {
		// Edges are inclusive: with iX 10 and iWidth 5, x from 10 to 15 inclusive matches. A zero
		// or negative size never contains any point.
		return ((iWidth > 0) && (iHeight > 0) && (aX >= iX)
				&& (aX <= iX + iWidth) && (aY >= iY) && (aY <= iY + iHeight));
	}

	public void initialise(int aX, int aY, int aWidth, int aHeight) {
		iX = aX;
		iY = aY;
		iWidth = aWidth;
		iHeight = aHeight;
	}

	public void initialise(int aX, int aY, int aWidth, int aHeight,
		boolean aIsTopLeft, boolean aIsTopRight, boolean aIsBottomLeft,
		boolean aIsBottomRight, int aCornerRadius, int aColor) {
		iX = aX;
		iY = aY;
		iWidth = aWidth;
		iHeight = aHeight;
		iIsTopLeft = aIsTopLeft;
		iIsTopRight = aIsTopRight;
		iIsBottomLeft = aIsBottomLeft;
		iIsBottomRight = aIsBottomRight;
		iCornerRadius = aCornerRadius;
		iColor = aColor;
	}

	public boolean intersects(int aX, int aY, int aWidth, int aHeight) {
		// Touching edges count as overlap, and unlike contains, no size is checked.
		return ((aX <= iX + iWidth) &&
			((aX + aWidth) >= iX) &&
			(aY <= iY + iHeight) &&
			((aY + aHeight) >= iY));
	}

	@Override
	public void reset() {
		iX = 0;
		iY = 0;
		iWidth = 0;
		iHeight = 0;
		iIsTopLeft = false;
		iIsTopRight = false;
		iIsBottomLeft = false;
		iIsBottomRight = false;
		iCornerRadius = 0;
		iColor = 0;
	}
}
