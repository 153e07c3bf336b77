package sytaro;

/**
 * A place where an image was found: its top-left corner, its size, and how well it matched out of
 * a perfect value.
 */
public class Match implements Comparable<Match>
{
	/**
	 * These statics are shared by all matches and are set before a sort.
	 */
	private static int lastX = 0;
	private static int lastY = 0;
	private static boolean compareByDistance = false;

	private int x;
	private int y;
	private int width;
	private int height;
	private long match;
	private long perfectMatch;
	private double ratio = 1;

	public Match(int x, int y, int width, int height, long match, long perfectMatch)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.match = match;
		this.perfectMatch = perfectMatch;
	}

	/**
	 * Nearest to (lastX, lastY) first while compareByDistance is set, else the best match percent
	 * first.
	 */
	public int compareTo(Match other)
	{
		if (compareByDistance) {
			return Long.compare(distanceToLast(), other.distanceToLast());
		}

		return other.getMatchPercent()-getMatchPercent();
	}

	private long distanceToLast()
	{
		long dx = x-lastX;
		long dy = y-lastY;
		return dx*dx+dy*dy;
	}

	public boolean isPerfectMatch()
	{
		return match >= perfectMatch;
	}

	public int getMatchPercent()
	{
		return (int) (match*100/perfectMatch);
	}

	public int getX()
	{
		return x;
	}

	public void setX(int x)
	{
		this.x = x;
	}

	public int getY()
	{
		return y;
	}

	public void setY(int y)
	{
		this.y = y;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public long getMatch()
	{
		return match;
	}

	public void setMatch(long match)
	{
		this.match = match;
	}

	public double getRatio()
	{
		return ratio;
	}

	public void setRatio(double ratio)
	{
		this.ratio = ratio;
	}

	public static void setLastX(int lastX)
	{
		Match.lastX = lastX;
	}

	public static void setLastY(int lastY)
	{
		Match.lastY = lastY;
	}

	public static void setCompareByDistance(boolean compareByDistance)
	{
		Match.compareByDistance = compareByDistance;
	}
}
