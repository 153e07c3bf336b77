package sytaro;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * The program's log: one line for each report, errors and failures to standard error and the rest
 * to standard output.
 */
public class ScriptLogger implements ScriptRunnerInterface
{
	private static final int CIRCLE_RADIUS = 20;

	public void stepExecutionStatus(String scriptFilename, String message, int lineNo, boolean passed, BufferedImage capture)
	{
		if (passed) {
			System.out.println(prefix(scriptFilename, lineNo)+"Passed: "+message);
		}
		else {
			System.err.println(prefix(scriptFilename, lineNo)+"Failed: "+message);
		}
	}

	public void recover(String scriptFilename)
	{
		System.out.println(prefix(scriptFilename, -1)+"Recovered");
	}

	public void executionLogMessage(String scriptFilename, String message, int lineNo)
	{
		System.out.println(prefix(scriptFilename, lineNo)+message);
	}

	public void errorLogMessage(String scriptFilename, String message, int lineNo)
	{
		System.err.println(prefix(scriptFilename, lineNo)+message);
	}

	public void scriptStarted(String scriptFilename)
	{
		System.out.println(prefix(scriptFilename, -1)+"Script started");
	}

	public void scriptCompleted(String scriptFilename)
	{
		System.out.println(prefix(scriptFilename, -1)+"Script completed");
	}

	public void scriptFailed(String scriptFilename)
	{
		System.err.println(prefix(scriptFilename, -1)+"Script failed");
	}

	public void scriptStopped(String scriptFilename)
	{
		System.out.println(prefix(scriptFilename, -1)+"Script stopped");
	}

	/**
	 * Gives "script.txt:3: " for line 3, and "script.txt: " where there is no line.
	 */
	private static String prefix(String scriptFilename, int lineNo)
	{
		String prefix = (scriptFilename == null) ? "" : scriptFilename;
		if (lineNo >= 0) {
			prefix += ":"+lineNo;
		}

		return prefix+": ";
	}

	/**
	 * Circles the point that the command acts on, the centre of the image, where waitMouseMove
	 * points.
	 */
	public static void drawCircle(List<String> commandLine, BufferedImage image)
	{
		int x = image.getWidth()/2;
		int y = image.getHeight()/2;
		Graphics2D g2 = image.createGraphics();
		g2.setColor(Color.red);
		g2.setStroke(new BasicStroke(3));
		g2.drawOval(x-CIRCLE_RADIUS, y-CIRCLE_RADIUS, CIRCLE_RADIUS*2, CIRCLE_RADIUS*2);
		g2.dispose();
	}
}
