package sytaro;

/**
 * The block that a custom begin command collects, up to its matching end command.
 */
public class CustomCommand extends Command
{
}
