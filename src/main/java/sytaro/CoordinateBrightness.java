package sytaro;

/**
 * A coordinate with the brightness of the neighbour that reached it.
 */
public class CoordinateBrightness
{
	private int x;
	private int y;
	private int brightness;

	public CoordinateBrightness(int x, int y, int brightness)
	{
		this.x = x;
		this.y = y;
		this.brightness = brightness;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getBrightness()
	{
		return brightness;
	}
}
