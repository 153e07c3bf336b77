package sytaro;

import java.awt.Rectangle;

/**
 * A tile of a screenshot comparison, with its column (xc) and row (yc) in the tile grid.
 */
public class GridRectangle extends Rectangle
{
	private static final long serialVersionUID = -6921438307415522947L;

	private int xc;
	private int yc;

	public GridRectangle(int x, int y, int width, int height, int xc, int yc)
	{
		super(x, y, width, height);
		this.xc = xc;
		this.yc = yc;
	}

	public int getXc()
	{
		return xc;
	}

	public int getYc()
	{
		return yc;
	}
}
