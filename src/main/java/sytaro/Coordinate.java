/*
 * An immutable pair of x and y positions.
 */
package sytaro;

public class Coordinate
{
	private int x;
	private int y;

	public Coordinate(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}
}
