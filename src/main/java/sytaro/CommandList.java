package sytaro;

import java.util.ArrayList;
import java.util.List;

/**
 * Command names, compared ignoring case.
 */
public class CommandList
{
	private List<String> commands = new ArrayList<String>();

	/**
	 * A null name adds nothing, since a custom class may have no such command.
	 */
	public void addCommand(String command)
	{
		if (command != null) {
			commands.add(command);
		}
	}

	public boolean containsCommand(String command)
	{
		for (String nextCommand : commands) {
			if (nextCommand.equalsIgnoreCase(command)) {
				return true;
			}
		}

		return false;
	}
}
