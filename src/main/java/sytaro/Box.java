/*
 * Holds one rectangular region with inclusive start and end corners, plus data attached to it: an
 * image, a change count, a checksum, derivatives and a match value. The static target point, sort
 * mode and maxima are shared by every Box and drive compareTo, so they must be set before a list
 * of boxes is sorted. In the combined mode, distanceChange divides by maxNoChanges and
 * maxDistance, so both must be nonzero then. The geometry helpers clamp or move a box into a frame
 * and grow it to cover another box.
 */
package sytaro;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.List;

public class Box implements Comparable<Box>, Serializable
{
	private static final long serialVersionUID = 9067565L;
	
	public final static int SORT_ON_DISTANCE = 0;
	public final static int SORT_ON_CHANGES = 1;
	public final static int SORT_ON_DISTANCE_AND_CHANGES = 2;
	
	private int x = 0;
	private int y = 0;
	private int endX = 0;
	private int endY = 0;	
	private BufferedImage image;
	private int noChanges = 0;	
	private long checksum = 0;
	private boolean center = false;
	/**
	 * Static, so one call to setSortOn changes the ordering of every Box at once.
	 */
	private static int sortOn = SORT_ON_DISTANCE_AND_CHANGES; // 0 = distance, 1 = changes, 2 = distance and changes
	/**
	 * Target and maxima are class-wide; distanceToTarget and distanceChange read them for every
	 * instance.
	 */
	private static int targetX = 0;
	private static int targetY = 0;
	private static int maxNoChanges = 0;
	private static int maxDistance = 0;	
	private List<Derivative> derivatives = null;
	private boolean selection;
	private int match = 0;

	public Box(int x, int y)
	{
		this.x = x;
		this.y = y;
		this.endX = x;
		this.endY = y;
	}

	public Box(int x, int y, int endX, int endY)
	{
		this.x = x;
		this.y = y;
		this.endX = endX;
		this.endY = endY;
	}
	
	public int getX()
	{
		return x;
	}

	public void setX(int x)
	{
		this.x = x;
	}

	public int getY()
	{
		return y;
	}

	public void setY(int y)
	{
		this.y = y;
	}

	public int getEndX()
	{
		return endX;
	}

	public void setEndX(int endX)
	{
		this.endX = endX;
	}

	public int getEndY()
	{
		return endY;
	}

	public void setEndY(int endY)
	{
		this.endY = endY;
	}

	/**
	 * Coordinates are inclusive, so x=3 and endX=5 give a width of 3.
	 */
	public int getWidth()
	{
		return Math.abs(endX-x+1);
	}

	public int getHeight()
	{
		return Math.abs(endY-y+1);
	}

	/**
	 * Integer division truncates, so x=3 and endX=6 give a center of 4.
	 */
	public int getCenterX()
	{
		return (x+endX)/2;
	}

	public int getCenterY()
	{
		return (y+endY)/2;
	}

	public int getArea()
	{
		return getWidth()*getHeight();
	}

	/**
	 * Each edge is clamped on its own and the size is not kept; for example, frameWidth 100 and
	 * endX 120 give endX 99. The end limit uses frameWidth-1 directly and does not add frameX.
	 */
	public void cutFrame(int frameX, int frameY, int frameWidth, int frameHeight)
	{
		x = Math.max(frameX, x);
		y = Math.max(frameY, y);
		endX = Math.min(endX, frameWidth-1);
		endY = Math.min(endY, frameHeight-1);
	}

	/**
	 * Order matters. The start is clamped first, the end is rebuilt from the saved size, and then
	 * the start is pulled back so the size is kept. A final clamp of the start wins when the box
	 * is larger than the frame. For example, frame 0..99 and x=90, width 20 give endX=99 and x=80.
	 */
	public void moveIntoFrame(int frameX, int frameY, int frameWidth, int frameHeight)
	{
		int width = getWidth();
		int height = getHeight();
	    x = Math.max(frameX, x);
	    y = Math.max(frameY, y);
		endX = Math.min(x+width-1, frameWidth-1);
	    endY = Math.min(y+height-1, frameHeight-1);
	    x = Math.min(x, endX-width+1);
	    y = Math.min(y, endY-height+1);
        x = Math.max(frameX, x);
        y = Math.max(frameY, y);
	}
	
	/**
	 * Distance mode sorts nearest first and changes mode sorts most changes first. Any other
	 * sortOn value falls through to the combined factor, sorted highest first.
	 */
	public int compareTo(Box box)
	{
		if (sortOn == SORT_ON_DISTANCE) {
			return this.distanceToTarget()-box.distanceToTarget();
		}
		else if (sortOn == SORT_ON_CHANGES) {
			return box.getNoChanges()-this.getNoChanges();
		}
		
		return box.distanceChange()-this.distanceChange();
	}
	
	// Combines the percentage of changes and the percentage of closeness
	// to the target into one factor; higher means more relevant.
	public int distanceChange()
	{
		// For example, noChanges 50 of max 200 gives 25, and distance 100 of max 400 gives 75, so
		// the factor is 25*75/100=18. A maximum of zero throws ArithmeticException.
		int percentChanges = noChanges*100/maxNoChanges;
		int percentDistance = (maxDistance-distanceToTarget())*100/maxDistance;
		int factor = percentChanges*percentDistance/100;
		return factor;
	}
	
	public int distanceToTarget()
	{
		// A target lying inside the box counts as distance 0. Otherwise the center distance is
		// truncated, so a center at (10,10) and a target at (13,14) give 5.
		if (isInside(new Point(targetX, targetY))) {
			return 0;
		}
		
		int dx = getCenterX()-targetX;
		int dy = getCenterY()-targetY;
		int distance = (int) Math.sqrt(dx*dx+dy*dy);

		return distance;
	}

	/**
	 * Both edges are inclusive on each axis.
	 */
	public boolean isInside(Point point)
	{
		if (point.getX() < x || point.getX() > endX) {
			return false;
		}
		
		if (point.getY() < y || point.getY() > endY) {
			return false;
		}
		
		return true;
	}
	
	public boolean isInsideX(Point point)
	{
		if (point.getX() < x || point.getX() > endX) {
			return false;
		}
		
		return true;
	}
	
	public boolean isInsideY(Point point)
	{
		if (point.getY() < y || point.getY() > endY) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Grows this box into the bounding box of both; the argument is left unchanged.
	 */
	public void expand(Box box)
	{
		x = Math.min(x, box.getX());
		y = Math.min(y, box.getY());
		endX = Math.max(endX, box.getEndX());
		endY = Math.max(endY, box.getEndY());
	}
	
	public BufferedImage getImage()
	{
		return image;
	}

	public void setImage(BufferedImage bufferedImage)
	{
		image = bufferedImage;
	}

	public int getNoChanges()
	{
		return noChanges;
	}

	public void setNoChanges(int noChanges)
	{
		this.noChanges = noChanges;
	}

	public long getChecksum()
	{
		return checksum;
	}

	public void setChecksum(long checksum)
	{
		this.checksum = checksum;
	}

	public boolean isCenter()
	{
		return center;
	}

	public void setCenter(boolean center)
	{
		this.center = center;
	}

	/**
	 * True only for a single-pixel box.
	 */
	public boolean isPoint()
	{
		if (x == endX && y == endY) {
			return true;
		}
		
		return false;
	}
	
	public int getNoDerivatives()
	{
		// derivatives starts as null, so setDerivatives must be called first or this throws
		// NullPointerException.
		return derivatives.size();
	}
	
	public List<Derivative> getDerivatives()
	{
		return derivatives;
	}

	public void setDerivatives(List<Derivative> derivatives)
	{
		this.derivatives = derivatives;
	}

	public static int getTargetX()
	{
		return targetX;
	}

	public static void setTargetX(int targetX)
	{
		Box.targetX = targetX;
	}

	public static int getTargetY()
	{
		return targetY;
	}

	public static void setTargetY(int targetY)
	{
		Box.targetY = targetY;
	}

	public static int getSortOn()
	{
		return sortOn;
	}

	public static void setSortOn(int sortOn)
	{
		Box.sortOn = sortOn;
	}

	public static int getMaxDistance()
	{
		return maxDistance;
	}

	public static void setMaxDistance(int maxDistance)
	{
		Box.maxDistance = maxDistance;
	}

	public static int getMaxNoChanges()
	{
		return maxNoChanges;
	}

	public static void setMaxNoChanges(int maxNoChanges)
	{
		Box.maxNoChanges = maxNoChanges;
	}

	public boolean isSelection()
	{
		return selection;
	}

	public void setSelection(boolean selection)
	{
		this.selection = selection;
	}

	public int getMatch() {
		return match;
	}

	public void setMatch(int match) {
		this.match = match;
	}

}
