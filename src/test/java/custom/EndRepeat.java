/*
 * The end half of the Repeat pair: it runs the block collected since Repeat as child scripts.
 */
package custom;

import java.util.Properties;

import sytaro.ScriptRunner;

public class EndRepeat
{
	private ScriptRunner scriptRunner;

	public void setScriptRunner(ScriptRunner scriptRunner)
	{
		this.scriptRunner = scriptRunner;
	}

	public boolean executeCommand(String[] params, Properties parameters)
	{
		String script = scriptRunner.getBlockCommand().getScript();
		// The block is taken before the level is lowered, closing the level that Repeat raised.
		scriptRunner.decreaseCommandLevel();
		int times = Integer.parseInt(parameters.getProperty("RepeatTimes"));
		// Runs are numbered from 1 and stop at the first one that fails; a RepeatTimes of 0 passes
		// without running.
		for (int i = 1; i <= times; i++) {
			if (!scriptRunner.callChildScript(scriptRunner.getCurrentLineNo(), i, script, parameters)) {
				return false;
			}
		}
		return true;
	}
}
