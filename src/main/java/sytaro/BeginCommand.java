package sytaro;

/**
 * An open Begin block: its line, its instruction for a manual step, and its recovery state.
 */
public class BeginCommand
{
	private String line;
	private String beginInstruction;
	private int recoveryState;
	private boolean hasExecutedCommand = false;

	public BeginCommand(String line, String beginInstruction, int recoveryState)
	{
		this.line = line;
		this.beginInstruction = beginInstruction;
		this.recoveryState = recoveryState;
	}

	public String getBeginInstruction()
	{
		return beginInstruction;
	}

	public int getRecoveryState()
	{
		return recoveryState;
	}

	public void setRecoveryState(int recoveryState)
	{
		this.recoveryState = recoveryState;
	}

	public boolean isHasExecutedCommand()
	{
		return hasExecutedCommand;
	}

	public void setHasExecutedCommand(boolean hasExecutedCommand)
	{
		this.hasExecutedCommand = hasExecutedCommand;
	}
}
