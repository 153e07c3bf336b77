package custom;

import java.util.Properties;

import sytaro.ScriptRunner;

/**
 * Sets the parameter named by its first parameter to its second one, through the three-argument
 * form, and counts startScript and stopScript.
 */
public class Store
{
	public static int started = 0;
	public static int stopped = 0;
	public static String lastRaw = null;
	public static ScriptRunner lastRunner = null;

	public void setScriptRunner(ScriptRunner scriptRunner)
	{
		lastRunner = scriptRunner;
	}

	public void startScript()
	{
		started++;
	}

	public void stopScript()
	{
		stopped++;
	}

	public boolean executeCommand(String[] raw, String[] params, Properties parameters)
	{
		lastRaw = raw[1];
		parameters.put(params[0], params[1]);
		return true;
	}
}
