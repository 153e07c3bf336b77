package sytaro;

/**
 * A copy of a capture line that can be clipped without changing the original.
 */
public class PaintedLine extends Line
{
	public PaintedLine(Line line)
	{
		super(line.x1, line.y1, line.x2, line.y2);
		this.rgb = line.rgb;
		this.brightness = line.brightness;
	}
}
