package custom;

import java.util.Properties;

import sytaro.CustomCommand;
import sytaro.ScriptRunner;

/**
 * Begins a block that EndRepeat runs the given number of times.
 */
public class Repeat
{
	private ScriptRunner scriptRunner;

	public void setScriptRunner(ScriptRunner scriptRunner)
	{
		this.scriptRunner = scriptRunner;
	}

	/**
	 * These two names let the runner pair a Repeat line with its EndRepeat line.
	 */
	public String getBeginCommand()
	{
		return "Repeat";
	}

	public String getEndCommand()
	{
		return "EndRepeat";
	}

	public boolean executeCommand(String[] params, Properties parameters)
	{
		// The count is stored as text in the shared parameters, where EndRepeat parses it back.
		parameters.put("RepeatTimes", params[0]);
		// A fresh CustomCommand collects the lines that follow, and the raised level marks them as
		// inside the block until EndRepeat lowers it.
		scriptRunner.setBlockCommand(new CustomCommand());
		scriptRunner.increaseCommandLevel();
		return true;
	}
}
