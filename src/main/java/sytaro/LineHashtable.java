package sytaro;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Lines grouped by a key, such as the row of horizontal lines or the column of vertical ones.
 */
public class LineHashtable
{
	private Hashtable<Integer, List<Line>> lineHash = new Hashtable<Integer, List<Line>>();

	public void addLine(int key, Line line)
	{
		List<Line> lines = lineHash.get(key);
		if (lines == null) {
			lines = new ArrayList<Line>();
			lineHash.put(key, lines);
		}
		lines.add(line);
	}

	/**
	 * Null when no line has the key.
	 */
	public List<Line> getLines(int key)
	{
		return lineHash.get(key);
	}
}
