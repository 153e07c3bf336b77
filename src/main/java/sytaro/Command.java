/*
 * Collects script lines, each tagged with a command level, and returns them joined with "\n". A
 * split line, matched case-insensitively after trimming and only at command level 1, divides the
 * script. The first part holds the lines before the split line, and the second part starts with
 * the split line itself. The performed and evaluated flags are plain state for callers.
 */
package sytaro;

import java.util.ArrayList;
import java.util.List;

public class Command
{
	private List<ScriptLine> scriptLines = new ArrayList<ScriptLine>();
	private boolean performed = false;
	private boolean evaluated = false;
	
	public void addScriptLine(String line, int commandLevel)
	{
		scriptLines.add(new ScriptLine(line, commandLevel));
	}
	
	public String getScript()
	{
		// A separator is added only once the buffer is non-empty, so leading empty lines leave no
		// trace in the result.
		StringBuffer scriptBuffer = new StringBuffer();
		
		for (int i=0; i<scriptLines.size(); i++) {
			String line = scriptLines.get(i).getLine();
			
			if (scriptBuffer.length() > 0) {
				scriptBuffer.append("\n");
			}
			scriptBuffer.append(line);
		}

		return scriptBuffer.toString();
	}
	
	public int getNoScriptLines()
	{
		return scriptLines.size();
	}
	
	/**
	 * Counts the lines that getFirstScript returns; when no split line is found, every line is
	 * counted.
	 */
	public int getNoFirstScriptLines(String splitLine)
	{
		int no = 0;
		
		for (int i=0; i<scriptLines.size(); i++) {
			ScriptLine scriptLine = scriptLines.get(i);
			String line = scriptLine.getLine();
			
			// Split on first occurence of splitLine if at command level
			if (scriptLine.getCommandLevel() == 1 && line.trim().equalsIgnoreCase(splitLine.trim())) {
				return no;
			}
			no++;
		}

		return no;
	}
	
	public String getFirstScript(String splitLine)
	{
		StringBuffer scriptBuffer = new StringBuffer();
		
		for (int i=0; i<scriptLines.size(); i++) {
			ScriptLine scriptLine = scriptLines.get(i);
			String line = scriptLine.getLine();
			
			// Split on first occurence of splitLine if at command level
			if (scriptLine.getCommandLevel() == 1 && line.trim().equalsIgnoreCase(splitLine.trim())) {
				return scriptBuffer.toString();
			}
			
			if (scriptBuffer.length() > 0) {
				scriptBuffer.append("\n");
			}
			scriptBuffer.append(line);
		}

		return scriptBuffer.toString();
	}
	
	/**
	 * The inner loop runs i to the end, so only the first split line starts the copy. The result
	 * is empty when no split line exists.
	 */
	public String getSecondScript(String splitLine)
	{
		StringBuffer scriptBuffer = new StringBuffer();
		
		for (int i=0; i<scriptLines.size(); i++) {
			ScriptLine scriptLine = scriptLines.get(i);
			String line = scriptLine.getLine();

			// Split on first occurence of splitLine if at command level
			if (scriptLine.getCommandLevel() == 1 && line.trim().equalsIgnoreCase(splitLine.trim())) {
				for (; i<scriptLines.size(); i++) {
					scriptLine = scriptLines.get(i);
					line = scriptLine.getLine();
					
					if (scriptBuffer.length() > 0) {
						scriptBuffer.append("\n");
					}
					scriptBuffer.append(line);
				}
			}
		}

		return scriptBuffer.toString();
	}
	
	public boolean isPerformed()
	{
		return performed;
	}

	public void setPerformed(boolean performed)
	{
		this.performed = performed;
	}

	public void clearScript()
	{
		// A new list is assigned, so a list obtained earlier is not emptied.
		this.scriptLines = new ArrayList<ScriptLine>();
	}

	public boolean isEvaluated()
	{
		return evaluated;
	}

	public void setEvaluated(boolean evaluated)
	{
		this.evaluated = evaluated;
	}

	/**
	 * Uses the same match rule as the split methods, so a true result means getSecondScript is
	 * non-empty.
	 */
	public boolean isSplit(String splitLine)
	{
		for (int i=0; i<scriptLines.size(); i++) {
			ScriptLine scriptLine = scriptLines.get(i);
			String line = scriptLine.getLine();
			
			// Split line present at command level
			if (scriptLine.getCommandLevel() == 1 && line.trim().equalsIgnoreCase(splitLine.trim())) {
				return true;
			}
		}
		return false;
	}

}
