package sytaro;

/**
 * A coordinate with the number of same-brightness pixels that may still be crossed in x and in y.
 */
public class CoordinateInfo
{
	private int x;
	private int y;
	private int remainingX;
	private int remainingY;

	public CoordinateInfo(int x, int y, int remainingX, int remainingY)
	{
		this.x = x;
		this.y = y;
		this.remainingX = remainingX;
		this.remainingY = remainingY;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getRemainingX()
	{
		return remainingX;
	}

	public int getRemainingY()
	{
		return remainingY;
	}
}
