package sytaro;

/**
 * A horizontal or vertical edge line, with inclusive end points.
 */
public class Line implements Comparable<Line>
{
	protected int x1;
	protected int y1;
	protected int x2;
	protected int y2;
	protected int rgb = 0;
	protected int brightness = 0;

	public Line(int x1, int y1, int x2, int y2)
	{
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	/**
	 * Longest first.
	 */
	public int compareTo(Line line)
	{
		return line.getLength()-getLength();
	}

	public boolean isHorizontal()
	{
		return y1 == y2;
	}

	/**
	 * Both ends are counted, so a line from x 10 to x 14 is 5 long.
	 */
	public int getLength()
	{
		if (isHorizontal()) {
			return x2-x1+1;
		}

		return y2-y1+1;
	}

	/**
	 * Names the line by its coordinates, so equal lines give the same hash key.
	 */
	public String toString()
	{
		return x1+","+y1+"-"+x2+","+y2;
	}

	public int getX1()
	{
		return x1;
	}

	public void setX1(int x1)
	{
		this.x1 = x1;
	}

	public int getY1()
	{
		return y1;
	}

	public void setY1(int y1)
	{
		this.y1 = y1;
	}

	public int getX2()
	{
		return x2;
	}

	public void setX2(int x2)
	{
		this.x2 = x2;
	}

	public int getY2()
	{
		return y2;
	}

	public void setY2(int y2)
	{
		this.y2 = y2;
	}

	public int getRgb()
	{
		return rgb;
	}

	public void setRgb(int rgb)
	{
		this.rgb = rgb;
	}

	public void setBrightness(int brightness)
	{
		this.brightness = brightness;
	}
}
