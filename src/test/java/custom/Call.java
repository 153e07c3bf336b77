/*
 * A custom command that reads the file named by its first parameter as UTF-8. It runs that text
 * through callChildScript at the current line, sharing the caller's parameters.
 */
package custom;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import sytaro.ScriptRunner;

/**
 * Runs the script file named by its parameter as a called script.
 */
public class Call
{
	private ScriptRunner scriptRunner;

	public void setScriptRunner(ScriptRunner scriptRunner)
	{
		this.scriptRunner = scriptRunner;
	}

	public boolean executeCommand(String[] params, Properties parameters) throws Exception
	{
		// A missing parameter or an unreadable file throws, and executeCommand passes the
		// exception on.
		String script = new String(Files.readAllBytes(Paths.get(params[0])), StandardCharsets.UTF_8);
		return scriptRunner.callChildScript(scriptRunner.getCurrentLineNo(), 0, script, parameters);
	}
}
