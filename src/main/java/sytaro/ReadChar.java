package sytaro;

/**
 * A character found in a capture at (x, y), with the contrast changes of its glyph.
 */
public class ReadChar implements Comparable<ReadChar>
{
	private char character;
	private int x;
	private int y;
	private int width;
	private int changes;

	public ReadChar(char character, int x, int y, int width, int changes)
	{
		this.character = character;
		this.x = x;
		this.y = y;
		this.width = width;
		this.changes = changes;
	}

	/**
	 * Reading order, left to right; characters in one column go top to bottom.
	 */
	public int compareTo(ReadChar readChar)
	{
		if (x != readChar.getX()) {
			return x-readChar.getX();
		}

		return y-readChar.getY();
	}

	public char getCharacter()
	{
		return character;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getChanges()
	{
		return changes;
	}
}
