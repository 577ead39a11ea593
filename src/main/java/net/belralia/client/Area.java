/*
 * Hit-test region built from horizontal and vertical steps: initialise records a start point,
 * addMove appends each step, and setCompleted computes the bounding box. contains uses that box
 * for four-point shapes and an even-odd crossing test for larger ones; reset drops the point
 * arrays and marks the area free.
 */
package net.belralia.client;

import net.belralia.shared.IPoolable;

public class Area implements IPoolable
{
  public int componentId;
  public int highlightColour;
  public int borderWidth;
  public byte logicalKey;
  public boolean isFocusable;
  private Rectangle bounds;
  public boolean isActive;
  public int[] xpoints;
  public int[] ypoints;
  private int cntPoints;
  public boolean inUse;
  
  // Even-odd ray casting test: toggles on each edge crossed to the left of the point
  private boolean polygonContains( int x, int y )
  {
    boolean res = false;
    int p1x = xpoints[cntPoints - 1];
    int p1y = ypoints[cntPoints - 1];
    for( int i=0; i < cntPoints; i++ )
    {
      int p2x = xpoints[i];      
      int p2y = ypoints[i];
      // Horizontal edges and edges lying wholly at or left of x are skipped; starting p1 at the
      // last vertex makes the first edge the closing one.
      if( p2y != p1y && x < ((p2x < p1x) ? p1x : p2x) )
      {
        int cmpx = (p2x < p1x) ? p2x : p1x;
        if( p2y < p1y )
        {
          if( y >= p2y && y < p1y )
          {
            // Left of both endpoints the crossing is certain; otherwise the edge's x at height y
            // is interpolated with truncating integer division.
            if( x < cmpx )
              res = !res;
            else if( x - p2x < ((y - p2y) * (p1x - p2x)) / (p1y - p2y) )
              res = !res;
          }
        }
        else
        {
          // The half-open y range counts a vertex shared by two edges once. For the square
          // (0,0),(10,0),(10,10),(0,10) and point (5,5), only the edge from (10,0) to (10,10)
          // reaches here and toggles, giving true.
          if( y >= p1y && y < p2y )
          {
            if( x < cmpx )
              res = !res;
            else if( x - p1x < ((y - p1y) * (p2x - p1x)) / (p2y - p1y) )
              res = !res;
          }
        }
      }
      p1x = p2x;
      p1y = p2y;
    }
    return res;
  }
  
  public void addMove( boolean hor, int amt )
  {
    // Does nothing before initialise has placed a start point; the arrays hold maxPoints + 1
    // entries, so at most maxPoints moves follow it.
    if( cntPoints > 0 )
    { 
      int px, py;
      px = xpoints[cntPoints - 1];
      py = ypoints[cntPoints - 1];
      xpoints[cntPoints] = hor ? px + amt : px;
      ypoints[cntPoints] = hor ? py : py + amt;
      cntPoints++;
    }
  }
  
  public boolean contains( int x, int y )
  {
    boolean res = true;
    if( cntPoints <= 2 )
      res = false;
    else
    {
      // bounds reflects the points only after setCompleted has run.
      if( cntPoints == 4 )
        res = bounds.contains( x, y );
      else
      {
        res = polygonContains( x, y );
      }
    }
    return res;
  }
  
  public Rectangle getBounds()
  {
    return bounds;
  }
  
  public boolean inUse()
  {
    return this.inUse;
  }
  
  public void initialise( int componentId, int highlightColour, 
      int borderWidth, byte logicalKey, boolean isFocusable, 
      int x, int y, int maxPoints )
  {
    this.componentId = componentId;
    this.highlightColour = highlightColour;
    this.borderWidth = borderWidth;
    this.logicalKey = logicalKey;
    this.isFocusable = isFocusable;
    this.bounds = new Rectangle();
    this.xpoints = new int[maxPoints+1];
    this.ypoints = new int[maxPoints+1];
    xpoints[cntPoints] = x;
    ypoints[cntPoints] = y;
    cntPoints++;
    isActive = false;
    inUse = true;
  }
  
  public boolean isFree()
  {
    return !inUse();
  }
  
  @Override
  public void reset()
  {
    this.componentId = 0;
    this.highlightColour = 0;
    this.logicalKey = 0;
    this.isFocusable = false;
    xpoints = null;
    ypoints = null;
    cntPoints = 0;
    inUse = false;
  }
  
  public void setCompleted()
  {
    // The starting extremes are Integer.MAX_VALUE and Integer.MIN_VALUE, so the first point sets
    // all four.
    int minx = 0x7FFFFFFF;
    int maxx = 0x80000000;
    int miny = 0x7FFFFFFF;
    int maxy = 0x80000000;
    for( int i = 0; i < cntPoints; i++ )
    {
      int pv = xpoints[i];
      minx = (minx < pv) ? minx : pv;
      maxx = (maxx > pv) ? maxx : pv;
      pv = ypoints[i];
      miny = (miny < pv) ? miny : pv;
      maxy = (maxy > pv) ? maxy : pv;
    }
    bounds.iX = minx;
    bounds.iY = miny;
    bounds.iWidth = maxx - minx;
    bounds.iHeight = maxy - miny;
  }
}
