/*
 * Pairs two pixels with a delta between them. The sort order depends on comparePoint: when it is
 * null, larger deltas sort first; when it is set, derivatives with midpoints nearer that point
 * sort first. The helpers give the midpoint, bounding-box tests and the brighter or darker
 * endpoint.
 */
package sytaro;

import java.awt.Point;
import java.io.Serializable;

public class Derivative implements Comparable<Derivative>, Serializable
{
	private static final long serialVersionUID = -5373066925762301674L;
	
	protected Pixel fromPixel; 
	protected Pixel toPixel;
	protected int delta;
	protected Point comparePoint = null;
	
	public Derivative(Pixel fromPixel, Pixel toPixel, int delta)
	{
		this.fromPixel = fromPixel;
		this.toPixel = toPixel;
		this.delta = delta;
	}
	
	public int compareTo(Derivative derivative)
	{
		// Only this object's comparePoint is read, so every element of a sorted list should share
		// the same setting.
		if (comparePoint == null) {
			return derivative.getDelta()-getDelta();
		}
		else {
			Point thisCenterPoint = getCenterPoint();
			// Distances are truncated to int before subtracting, so 3.2 and 3.9 compare equal.
			int thisDistance = (int) thisCenterPoint.distance(comparePoint);

			Point compareToCenterPoint = derivative.getCenterPoint();
			int compareToDistance = (int) compareToCenterPoint.distance(comparePoint);
			
			return thisDistance-compareToDistance;
		}
	}

	public int getDelta()
	{
		return delta;
	}

	public void setDelta(int delta)
	{
		this.delta = delta;
	}

	public Pixel getFromPixel()
	{
		return fromPixel;
	}

	public void setFromPixel(Pixel fromPixel)
	{
		this.fromPixel = fromPixel;
	}

	public Pixel getToPixel()
	{
		return toPixel;
	}

	public void setToPixel(Pixel toPixel)
	{
		this.toPixel = toPixel;
	}
	
	public Point getCenterPoint()
	{
		int x = Math.round((fromPixel.getX()+toPixel.getX())/2);
		int y = Math.round((fromPixel.getY()+toPixel.getY())/2);

		return new Point(x, y);
	}

	/**
	 * Tests against the bounding rectangle of the two pixels, with inclusive edges, whichever
	 * pixel comes first.
	 */
	public boolean isWithin(Point point)
	{
		int minX = Math.min(fromPixel.getX(), toPixel.getX());
		int maxX = Math.max(fromPixel.getX(), toPixel.getX());
		int minY = Math.min(fromPixel.getY(), toPixel.getY());
		int maxY = Math.max(fromPixel.getY(), toPixel.getY());

		if (point.getX() < minX || point.getX() > maxX) {
			return false;
		}
		
		if (point.getY() < minY || point.getY() > maxY) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * True if either endpoint lies in the box, edges included; the line between them is not
	 * checked.
	 */
	public boolean isWithin(Box box)
	{
		if (box.getX() <= fromPixel.getX() && fromPixel.getX() <= box.getEndX() && box.getY() <= fromPixel.getY() && fromPixel.getY() <= box.getEndY()) {
			return true;
		}

		if (box.getX() <= toPixel.getX() && toPixel.getX() <= box.getEndX() && box.getY() <= toPixel.getY() && toPixel.getY() <= box.getEndY()) {
			return true;
		}
		
		return false;
	}

	public Point getComparePoint()
	{
		return comparePoint;
	}

	public void setComparePoint(Point comparePoint)
	{
		this.comparePoint = comparePoint;
	}

	public Point getBrightestPoint()
	{
		// On equal brightness both this method and getDarkestPoint return toPixel.
		if (fromPixel.getBrightness() > toPixel.getBrightness()) {
			return new Point(fromPixel.getX(), fromPixel.getY());
		}

		return new Point(toPixel.getX(), toPixel.getY());
	}

	public Point getDarkestPoint()
	{
		if (fromPixel.getBrightness() < toPixel.getBrightness()) {
			return new Point(fromPixel.getX(), fromPixel.getY());
		}

		return new Point(toPixel.getX(), toPixel.getY());
	}
}
