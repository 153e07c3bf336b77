package sytaro;

import java.awt.image.BufferedImage;

/**
 * One step of a search made while a wait goes on: an image to click, keys to write or steps to
 * scroll.
 */
public class SearchItem
{
	private BufferedImage image = null;
	private String keys = null;
	private int scrollSteps = 0;

	public SearchItem(BufferedImage image)
	{
		this.image = image;
	}

	public SearchItem(String keys)
	{
		this.keys = keys;
	}

	public SearchItem(int scrollSteps)
	{
		this.scrollSteps = scrollSteps;
	}

	public boolean isImage()
	{
		return image != null;
	}

	public BufferedImage getImage()
	{
		return image;
	}

	public boolean isKeys()
	{
		return keys != null;
	}

	public String getKeys()
	{
		return keys;
	}

	public int getScrollSteps()
	{
		return scrollSteps;
	}
}
