/*
 * A Rectangle copy ordered by x alone, truncated to int, so boxes with equal x compare equal.
 */
package sytaro;

import java.awt.Rectangle;

public class CompareableRectangle extends Rectangle implements Comparable<Rectangle>{
	private static final long serialVersionUID = -1944684167284633499L;

	public CompareableRectangle(Rectangle r) {
		setLocation(r.getLocation());
		setSize(r.getSize());
	}

	public int compareTo(Rectangle rect)
	{
		return (int) this.getX() - (int) rect.getX();
	}

}
