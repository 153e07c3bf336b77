/*
 * Holds one pixel's position, colour, brightness and adjusted brightness, all fixed by the
 * constructor. The class is Serializable, so stored pixels read back only while serialVersionUID
 * stays the same.
 */
package sytaro;

import java.awt.Color;
import java.io.Serializable;

public class Pixel implements Serializable
{
	private static final long serialVersionUID = 4409836250148732659L;

	private int x;
	private int y;
	private Color color;
	private int brightness;
	/**
	 * The brightness weighted with the neighbours, as compared by getDerivatives.
	 */
	private int adjustedBrightness;

	public Pixel(int x, int y, Color color, int brightness, int adjustedBrightness)
	{
		this.x = x;
		this.y = y;
		this.color = color;
		this.brightness = brightness;
		this.adjustedBrightness = adjustedBrightness;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public Color getColor()
	{
		return color;
	}

	public int getBrightness()
	{
		return brightness;
	}
}
