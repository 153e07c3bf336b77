/*
 * Drives ScriptRunner end to end. Each test writes scripts, CSV data, zip bundles or a table into
 * a temporary folder or database, runs them through a runner wired to a Recorder, and checks the
 * calls collected by the custom Echo command and the recorder's lines. Echo.calls is static and
 * shared, so setUp clears it. Several tests point the static parameter properties path at their
 * own file, and tearDown restores it.
 */
package sytaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import custom.Echo;
import custom.Store;
import custom.Widget;

public class ScriptRunnerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Recorder recorder = new Recorder();
	private ScriptRunner runner;

	@Before
	public void setUp()
	{
		// Without this, Echo output from earlier tests would leak into the equality checks.
		Echo.calls.clear();
		runner = Recorder.createRunner(recorder);
	}

	@After
	public void tearDown()
	{
		// This is a static setting, so a temporary file from one test must not be read by later
		// ones.
		ScriptRunner.setParameterPropertiesFile("settings/parameter.properties");
	}

	/**
	 * Writes UTF-8 text into the temporary folder and returns the path, ready to pass as a script
	 * argument.
	 */
	private String file(String name, String text) throws IOException
	{
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	@Test
	public void runsScriptsInOrderWithTheirParameters() throws IOException
	{
		// Arguments apply left to right: "who=World" sets a parameter, then a and b run in turn.
		// {fromFile} comes from the properties file, {Iteration} is 1 for a single run, and
		// {ScriptFolder} is expected to be b's folder.
		ScriptRunner.setParameterPropertiesFile(file("parameter.properties", "fromFile=f\n"));
		String a = file("a.txt", "// comment\n\nEcho {who} {fromFile} {Iteration}\n");
		String b = file("b.txt", "Echo {CurrentX},{CurrentY} {ScriptFolder}\n");
		assertTrue(runner.runScript(new String[] { "who=World", a, b }));
		// a's comment line and blank line add no Echo call, so the list holds exactly one entry
		// per script.
		assertEquals(Arrays.asList("World f 1", "0,0 "+folder.getRoot().getPath()), Echo.calls);

		String c = file("c.txt", "Nothing here\n");
		assertFalse(runner.runScript(new String[] { c }));
		assertTrue(recorder.has("error 1 Unknown command: Nothing"));
	}

	@Test
	public void missingScriptFailsTheRun()
	{
		assertFalse(runner.runScript(new String[] { "missing.txt" }));
		assertTrue(recorder.has("error 0 Script failed: java.io.FileNotFoundException: missing.txt"));
	}

	@Test
	public void runsIterations() throws IOException
	{
		// A leading number sets how many times the script runs, so "3" gives {Iteration} 1, 2 and
		// 3.
		assertTrue(runner.runScript(new String[] { "3", file("a.txt", "Echo {Iteration}\n") }));
		assertEquals(Arrays.asList("1", "2", "3"), Echo.calls);
	}

	@Test
	public void runsOncePerDataRow() throws IOException
	{
		String script = file("a.txt", "Echo {name} \"{city}\" {Iteration}\n");
		// The file uses CRLF rows and a quoted field with a comma, and each row after the header
		// is one run: Ann's row gets iteration 1 and Bob's gets 2. The quotes around {city} in the
		// script don't appear in the expected output.
		String data = file("data.csv", "name,city\r\nAnn,\"Oslo, Norway\"\r\nBob,Rome\r\n");
		assertTrue(runner.runScript(new String[] { data, script }));
		assertEquals(Arrays.asList("Ann Oslo, Norway 1", "Bob Rome 2"), Echo.calls);

		// This also runs once per row, so entries 2 and 3 are Ann and Bob, and index 3 holds Bob.
		assertTrue(runner.runScriptInternal("called.txt", "Echo {name}", data));
		assertEquals("Bob", Echo.calls.get(3));

		// The second line has one field against a two-column header, so both entry points must
		// reject the file.
		String bad = file("bad.csv", "name,city\nAnn\n");
		assertFalse(runner.runScript(new String[] { bad, script }));
		assertTrue(recorder.has("Not the same number of columns as the header"));
		assertFalse(runner.runScriptInternal("called.txt", "Echo {name}", bad));
	}

	@Test
	public void unpacksAndRunsBundle() throws IOException
	{
		File root = folder.newFolder("root");
		// RootFolder points at a temporary folder, so the bundle unpacks there.
		ScriptRunner.setParameterPropertiesFile(file("parameter.properties", "RootFolder="+root.getPath()+"\n"));
		new File(root, "settings").mkdir();
		Files.write(new File(root, "settings/my.properties").toPath(), "kept=yes".getBytes());
		// The zip holds one settings file and two scripts; a settings file with different content
		// already exists under root.
		File bundle = zip(new File(folder.getRoot(), "pack.eye"), "settings/my.properties", "kept=no",
			"scripts/main.txt", "Echo bundled", "scripts/other.txt", "Echo other");

		// The expected outcome is that only scripts/main.txt runs, that other.txt is still
		// unpacked, and that the existing settings file keeps "kept=yes" instead of taking the
		// bundle's copy.
		assertTrue(runner.runScript(new String[] { bundle.getPath() }));
		assertEquals(Arrays.asList("bundled"), Echo.calls);
		assertTrue(new File(root, "scripts/other.txt").exists());
		assertEquals("kept=yes", new String(Files.readAllBytes(new File(root, "settings/my.properties").toPath())));
	}

	/**
	 * Arguments are name/content pairs, so entries[0] is a name and entries[1] its content, and
	 * the count must be even or entries[i+1] throws. Content uses the platform charset.
	 */
	private File zip(File file, String... entries) throws IOException
	{
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < entries.length; i += 2) {
			zip.putNextEntry(new ZipEntry(entries[i]));
			zip.write(entries[i+1].getBytes());
		}
		zip.close();
		return file;
	}

	@Test
	public void loadsJarsOfTheCustomFolder() throws IOException
	{
		File root = folder.newFolder("root");
		ScriptRunner.setParameterPropertiesFile(file("parameter.properties", "RootFolder="+root.getPath()+"\n"));
		// The jar goes into the custom folder resolved under RootFolder.
		File custom = new File(runner.addRootFolder(ScriptRunner.getCustomFolder()));
		custom.mkdirs();
		zip(new File(custom, "library.jar"), "sytaro-library.txt", "in the jar");
		// A bundle run scans the custom folders again
		File bundle = zip(new File(folder.getRoot(), "pack.eye"), "main.txt", "Echo bundled");

		assertTrue(runner.runScript(new String[] { bundle.getPath() }));
		// The library is expected to be listed by its path relative to root, and its resource
		// becomes visible through the system class loader.
		assertEquals(Arrays.asList(ScriptRunner.getCustomFolder()+"/library.jar"), runner.getUsedLibraries());
		assertEquals("in the jar", new String(ClassLoader.getSystemClassLoader().getResourceAsStream("sytaro-library.txt").readAllBytes()));
	}

	@Test
	public void runsOncePerSqlRow() throws Exception
	{
		// In H2, DB_CLOSE_DELAY=-1 keeps the in-memory database alive for the whole JVM, so the
		// runner's own connection to the same URL sees this table.
		Connection connection = DriverManager.getConnection("jdbc:h2:mem:sakila;DB_CLOSE_DELAY=-1");
		connection.createStatement().execute("create table actor(first_name varchar(45), last_name varchar(45));"
			+"insert into actor values ('PENELOPE', 'GUINESS'), ('NICK', 'WAHL,BERG')");
		// The driver jar path is taken from the code source location of H2's own Driver class.
		runner.setParameter("DatabaseDriverJar", new File(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		runner.setParameter("DatabaseDriverClass", "org.h2.Driver");
		runner.setParameter("DatabaseConnection", "jdbc:h2:mem:sakila");

		// A leading SQL query acts like a data file, giving one run per row. Columns come back
		// upper-cased, hence {FIRST_NAME}.
		assertTrue(runner.runScript(new String[] { "select first_name from actor", file("a.txt", "Echo {FIRST_NAME} {Iteration}\n") }));
		assertEquals(Arrays.asList("PENELOPE 1", "NICK 2"), Echo.calls);

		// executeSql returns CSV with a header and CRLF rows, and a value containing a comma is
		// quoted.
		assertEquals("LAST_NAME\r\n\"WAHL,BERG\"", runner.executeSql((String) runner.getParameter("DatabaseDriverJar"), "org.h2.Driver",
			"jdbc:h2:mem:sakila", "select last_name from actor where first_name = 'NICK'"));
		// Invalid SQL yields null and logs a line beginning "SQL Exception: ".
		assertNull(runner.executeSql((String) runner.getParameter("DatabaseDriverJar"), "org.h2.Driver", "jdbc:h2:mem:sakila", "select nothing"));
		assertTrue(recorder.has("SQL Exception: "));
		// A null value becomes an empty field, so a null X and a count of 2 give ",2".
		assertEquals("X,Y\r\n,2", runner.executeSql((String) runner.getParameter("DatabaseDriverJar"), "org.h2.Driver",
			"jdbc:h2:mem:sakila", "select cast(null as varchar) as x, count(*) as y from information_schema.sessions"));
		connection.close();
	}

	@Test
	public void callsCustomCommands() throws IOException
	{
		// Store.started is static and counts across tests, so the check is relative to its value
		// at the start.
		int started = Store.started;
		String script = file("a.txt", "Store color {c}\nEcho fail\n");
		assertFalse(runner.runScript(new String[] { "c=red", script }));
		assertEquals(started+1, Store.started);
		assertEquals("{c}", Store.lastRaw);
		assertEquals(runner, Store.lastRunner);
		assertEquals("red", runner.getParameter("color"));
		assertTrue(recorder.has("log 1 color = \"red\""));
		assertTrue(recorder.has("error 2 Echo failed"));
		assertTrue(recorder.has("scriptFailed "+script));
	}

	@Test
	public void collectsAndRunsCustomBlocks() throws IOException
	{
		// The outer Repeat runs twice with {Iteration} 1 and 2, the inner one twice per outer
		// pass, and "after" runs once, for 7 calls in all.
		String script = file("a.txt", "Repeat 2\nEcho outer {Iteration}\nRepeat 2\nEcho inner\nEndRepeat\nEndRepeat\nEcho after\n");
		assertTrue(runner.runScript(script));
		assertEquals(Arrays.asList("outer 1", "inner", "inner", "outer 2", "inner", "inner", "after"), Echo.calls);
	}

	@Test
	public void sendsWidgetLinesOnlyToTheirClass() throws IOException
	{
		String widgetScript = file("w.txt", "Echo in widget\n");
		// The Widget line runs the named script, and the locations seen before it differ from the
		// runner's afterwards.
		assertTrue(runner.runScript(file("a.txt", "Widget button.wid "+widgetScript+"\n")));
		assertEquals(Arrays.asList("in widget"), Echo.calls);
		assertNotSame(Widget.locationsBefore, runner.getLocations());

		// A line with an unknown first word and a .wid argument fails the run without an "Unknown
		// command" message.
		assertFalse(runner.runScript(file("b.txt", "Nothing button.wid\n")));
		assertFalse(recorder.has("Unknown command"));
	}

	@Test
	public void recoversInBeginCatchEnd() throws IOException
	{
		String script = file("a.txt", "Begin \"one\"\nEcho fail\nEcho skipped\nCatch\nEcho caught\nEnd\n"
			+"Begin \"two\"\nEcho ok\nCatch\nEcho skipped\nEnd\nBegin \"three\"\nEcho fail\nEcho skipped\nEnd\nEcho never\n");
		assertFalse(runner.runScript(script));
		assertEquals(Arrays.asList("fail", "caught", "ok", "fail"), Echo.calls);
		assertTrue(recorder.has("passed 6 End"));
		assertTrue(recorder.has("passed 11 End"));
		assertTrue(recorder.has("failed 15 End"));
	}

	@Test
	public void callsChildScriptWithOffsetLines() throws IOException
	{
		String child = file("child.txt", "Echo child\nStore fromChild yes\n");
		assertTrue(runner.runScript(file("a.txt", "Echo one\nCall "+child+"\nEcho {fromChild}\n")));
		assertEquals(Arrays.asList("one", "child", "yes"), Echo.calls);
		assertTrue(recorder.has("passed 3 Echo child"));
		assertTrue(recorder.has("passed 4 Store fromChild yes"));
		assertFalse(recorder.has("completed "+child));
	}

	@Test(timeout = 8000)
	public void stopsRunningScriptAndChildren() throws Exception
	{
		int stopped = Store.stopped;
		// Another thread sets stop after runner.wait(1000), and the 8000 ms timeout requires the
		// child's Pause to end early.
		String child = file("child.txt", "Pause 20000\n");
		String script = file("a.txt", "Call "+child+"\nEcho never\n");
		new Thread(() -> {
			runner.wait(1000);
			runner.setStop(true);
		}).start();
		assertFalse(runner.runScript(script));
		assertTrue(Echo.calls.isEmpty());
		// The parent is reported as stopped, not failed, and Store.stopped grows, so custom
		// commands hear of the stop.
		assertTrue(recorder.has("stopped "+script));
		assertFalse(recorder.has("scriptFailed"));
		assertTrue(Store.stopped > stopped);
	}

	@Test
	public void listsUsedFiles() throws IOException
	{
		// Words that look like file names are listed after the script itself, while "plain" is
		// not; the used classpaths list Echo's class file.
		String script = file("a.txt", "Echo logo.png data.csv other.txt plain\n");
		assertTrue(runner.runScript(script));
		assertEquals(Arrays.asList(script, "logo.png", "data.csv", "other.txt"), runner.getUsedFilenames());
		assertEquals(Arrays.asList("custom/Echo.class"), runner.getUsedClasspaths());
	}

	@Test
	public void malformedLicenseKeyIsNotValidAndLeavesTheRun() throws IOException
	{
		// The key fails to parse, yet after setting it the script still runs and passes.
		assertFalse(new LicenseKey().parseLicenseKey("not a key"));
		runner.setLicenseKey("not a key");
		assertTrue(runner.runScript(file("a.txt", "Echo licensed\n")));
	}
}
