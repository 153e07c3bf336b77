/*
 * Pairs one line of script text with its command level; both are fixed at construction.
 */
package sytaro;

public class ScriptLine
{
	private String line;
	private int commandLevel;

	public ScriptLine(String line, int commandLevel)
	{
		this.line = line;
		this.commandLevel = commandLevel;
	}

	public String getLine()
	{
		return line;
	}

	public int getCommandLevel()
	{
		return commandLevel;
	}
}
