package custom;

import java.util.Properties;

import sytaro.Locations;
import sytaro.ScriptRunner;

/**
 * Answers lines naming a .wid file: runs the script named by its second parameter as a widget
 * script.
 */
public class Widget
{
	public static Locations locationsBefore = null;
	private ScriptRunner scriptRunner;

	public void setScriptRunner(ScriptRunner scriptRunner)
	{
		this.scriptRunner = scriptRunner;
	}

	public boolean executeCommand(String[] params, Properties parameters)
	{
		locationsBefore = scriptRunner.getLocations();
		return scriptRunner.runWidgetScript(params[1]);
	}
}
