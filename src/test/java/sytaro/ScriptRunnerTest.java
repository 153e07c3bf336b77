package sytaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import custom.Echo;

public class ScriptRunnerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Recorder recorder = new Recorder();
	private ScriptRunner runner;

	@Before
	public void setUp()
	{
		Echo.calls.clear();
		runner = Recorder.createRunner(recorder);
	}

	private String script(String name, String text) throws IOException
	{
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	@Test
	public void runsScriptWithParametersAndFailsOnUnknownCommand() throws IOException
	{
		String a = script("a.txt", "// comment\n\nEcho {who}\n");
		assertTrue(runner.runScript(new String[] { "who=World", a }));
		assertEquals("World", Echo.calls.get(0));

		String b = script("b.txt", "Nothing here\n");
		assertFalse(runner.runScript(new String[] { b }));
		assertTrue(recorder.has("error 1 Unknown command: Nothing"));
	}
}
