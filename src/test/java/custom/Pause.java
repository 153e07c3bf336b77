/*
 * A custom command that waits the milliseconds given by its first parameter through the runner and
 * always passes.
 */
package custom;

import java.util.Properties;

import sytaro.ScriptRunner;

/**
 * Waits the given milliseconds through the runner.
 */
public class Pause
{
	private ScriptRunner scriptRunner;

	public void setScriptRunner(ScriptRunner scriptRunner)
	{
		this.scriptRunner = scriptRunner;
	}

	public boolean executeCommand(String[] params, Properties parameters)
	{
		// A parameter that is not a number throws NumberFormatException here.
		scriptRunner.wait(Integer.parseInt(params[0]));
		return true;
	}
}
