package sytaro;

/**
 * Receives the answer given in the manual test dialog, with the text typed in its result field.
 */
public interface ManualResponseInterface
{
	public void handlePassResponse(String response);

	public void handleFailResponse(String response);

	public void handleFailAllResponse(String response);

	public void disposeManualTestDialog();
}
