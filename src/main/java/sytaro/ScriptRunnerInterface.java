package sytaro;

import java.awt.image.BufferedImage;

/**
 * Receives the progress of a script run. A line number below 0 means that no line applies.
 */
public interface ScriptRunnerInterface
{
	public void stepExecutionStatus(String scriptFilename, String message, int lineNo, boolean passed, BufferedImage capture);

	public void recover(String scriptFilename);

	public void executionLogMessage(String scriptFilename, String message, int lineNo);

	public void errorLogMessage(String scriptFilename, String message, int lineNo);

	public void scriptStarted(String scriptFilename);

	public void scriptCompleted(String scriptFilename);

	public void scriptFailed(String scriptFilename);

	public void scriptStopped(String scriptFilename);
}
