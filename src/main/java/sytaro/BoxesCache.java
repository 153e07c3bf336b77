package sytaro;

import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.List;

/**
 * Keeps the boxes made for an image, keyed on the image's size and content and on the target
 * area's corners, so a new copy of the same image finds its boxes again.
 */
public class BoxesCache
{
	private Hashtable<String, List<Box>> boxesHash = new Hashtable<String, List<Box>>();

	/**
	 * Null when no boxes are kept for the image and target area.
	 */
	public List<Box> get(BufferedImage image, Box targetArea)
	{
		return boxesHash.get(createKey(image, targetArea));
	}

	public void put(BufferedImage image, Box targetArea, List<Box> boxes)
	{
		boxesHash.put(createKey(image, targetArea), boxes);
	}

	private static String createKey(BufferedImage image, Box targetArea)
	{
		String key = image.getWidth()+"x"+image.getHeight()+":"+VizionEngine.createQuickChecksum(image);
		if (targetArea == null) {
			return key+":none";
		}

		return key+":"+targetArea.getX()+","+targetArea.getY()+","+targetArea.getEndX()+","+targetArea.getEndY();
	}
}
