package sytaro;

import java.util.Arrays;

/**
 * Starts a script run: java sytaro.Main [NoIterations] [name=value&...] [data.csv | bundle.eye |
 * "select ..."] script.txt ... with -r for manual recovery.
 */
public class Main
{
	public static void main(String[] args)
	{
		ScriptRunner scriptRunner = new ScriptRunner(new ScriptLogger());
		scriptRunner.setManualRecovery(Arrays.asList(args).contains("-r"));
		System.exit(scriptRunner.runScript(args) ? 0 : 1);
	}
}
