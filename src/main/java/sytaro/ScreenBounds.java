package sytaro;

import java.awt.Rectangle;

/**
 * One screen's bounds in display mode pixels (full) and in desktop coordinates (default).
 */
public class ScreenBounds
{
	private Rectangle fullScreenBounds;
	private Rectangle defaultScreenBounds;

	public ScreenBounds(Rectangle fullScreenBounds, Rectangle defaultScreenBounds)
	{
		this.fullScreenBounds = fullScreenBounds;
		this.defaultScreenBounds = defaultScreenBounds;
	}

	public Rectangle getFullScreenBounds()
	{
		return fullScreenBounds;
	}

	public Rectangle getDefaultScreenBounds()
	{
		return defaultScreenBounds;
	}
}
