/*
 * Implements ScriptRunnerInterface by turning each callback into one short text line in a shared
 * list, which tests search with has(). createRunner sets the custom command folder and then builds
 * a runner that reports to the given recorder.
 */
package sytaro;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records what a run reports, one line for each report, and makes runners that find the custom
 * command classes kept among the tests.
 */
public class Recorder implements ScriptRunnerInterface
{
	/**
	 * The list is wrapped, so each add is serialized whatever thread makes it; iteration still
	 * needs the list's own lock, which has() takes.
	 */
	public final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

	public static ScriptRunner createRunner(Recorder recorder)
	{
		// The path is relative, so it resolves against the working directory; the folder is set
		// before the runner is built, through a static call.
		ScriptRunner.setCustomFolder("target/test-classes/custom");
		return new ScriptRunner(recorder);
	}

	/**
	 * Substring match over every line, so has("error 1") matches "error 1 Unknown command:
	 * Nothing"; holding the lock stops a concurrent add from breaking the loop.
	 */
	public boolean has(String text)
	{
		synchronized (lines) {
			for (String line : lines) {
				if (line.contains(text)) {
					return true;
				}
			}
		}
		return false;
	}

	public void stepExecutionStatus(String scriptFilename, String message, int lineNo, boolean passed, BufferedImage capture)
	{
		// Lines read "passed|failed <lineNo> <message>", such as "failed 15 End"; the script name
		// and the capture are dropped.
		lines.add((passed ? "passed " : "failed ")+lineNo+" "+message);
	}

	public void recover(String scriptFilename)
	{
		lines.add("recover");
	}

	public void executionLogMessage(String scriptFilename, String message, int lineNo)
	{
		lines.add("log "+lineNo+" "+message);
	}

	public void errorLogMessage(String scriptFilename, String message, int lineNo)
	{
		lines.add("error "+lineNo+" "+message);
	}

	public void scriptStarted(String scriptFilename)
	{
		lines.add("started "+scriptFilename);
	}

	public void scriptCompleted(String scriptFilename)
	{
		lines.add("completed "+scriptFilename);
	}

	public void scriptFailed(String scriptFilename)
	{
		lines.add("scriptFailed "+scriptFilename);
	}

	public void scriptStopped(String scriptFilename)
	{
		lines.add("stopped "+scriptFilename);
	}
}
