package sytaro;

/**
 * The locations that widget commands share while a widget script runs.
 */
public class Locations
{
}
