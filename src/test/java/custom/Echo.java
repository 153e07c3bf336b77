package custom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Passes and keeps the parameters it got; with the parameter "fail" it fails.
 */
public class Echo
{
	public static final List<String> calls = new ArrayList<String>();

	public boolean executeCommand(String[] params, Properties parameters)
	{
		calls.add(String.join(" ", params));
		parameters.put("Echoed", String.join(" ", params));
		return !Arrays.asList(params).contains("fail");
	}
}
