/*
 * Runs scripts on a background thread while the test thread finds the visible ManualTestDialog,
 * fills in its result field and clicks a button. The tests then check the Future's outcome,
 * Echo.calls and the recorder's entries. setUp points the runner at temporary property files and
 * writes a 60 by 30 blue logo.png. tearDown restores the default property paths. The tests open
 * real windows and use Robot, so they need a display.
 */
package sytaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import custom.Echo;

public class DialogTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Recorder recorder = new Recorder();
	private ScriptRunner runner;
	/**
	 * One worker thread runs the script, leaving the test thread free to answer dialogs.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	@Before
	public void setUp() throws IOException
	{
		// Echo.calls is static, so it is cleared to keep one test's calls out of the next.
		Echo.calls.clear();
		runner = Recorder.createRunner(recorder);
		ScriptRunner.setParameterPropertiesFile(file("parameter.properties", "RootFolder="+folder.getRoot().getPath()));
		// Maps echo to "Press the button", the instruction that the manual recovery and manual run
		// tests expect to see.
		ScriptRunner.setManualTestPropertiesFile(file("manualtest.properties", "echo=Press the button"));
		BufferedImage logo = new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = logo.getGraphics();
		graphics.setColor(Color.blue);
		graphics.fillRect(0, 0, 60, 30);
		ImageIO.write(logo, "png", new File(folder.getRoot(), "logo.png"));
	}

	@After
	public void tearDown()
	{
		ScriptRunner.setParameterPropertiesFile("settings/parameter.properties");
		ScriptRunner.setManualTestPropertiesFile("settings/manualtest.properties");
		runner.setStop(true);
		executor.shutdownNow();
	}

	private String file(String name, String text) throws IOException
	{
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	private Future<Boolean> run(String script)
	{
		return executor.submit((Callable<Boolean>) () -> runner.runScript(script));
	}

	private static ManualTestDialog waitForDialog() throws InterruptedException
	{
		// Polls 100 times at 100 ms, about ten seconds, and returns the first visible
		// ManualTestDialog, or null.
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof ManualTestDialog && window.isVisible()) {
					return (ManualTestDialog) window;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	private static <T extends Component> T find(Container container, Class<T> type, String text)
	{
		for (Component component : container.getComponents()) {
			// The cast to AbstractButton happens only when text is given, so a lookup by any other
			// type must pass null text.
			if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText()))) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String answer(String button, String result) throws InterruptedException
	{
		ManualTestDialog dialog = waitForDialog();
		assertNotNull(dialog);
		Thread.sleep(500);
		// Reads the instruction before answering, so callers can check what the step showed.
		String instruction = find(dialog, JEditorPane.class, null).getText();
		find(dialog, JTextField.class, null).setText(result);
		find(dialog, AbstractButton.class, button).doClick();
		// Gives the runner a moment to act on the click before the next dialog is looked for.
		Thread.sleep(300);
		return instruction;
	}

	@Test(timeout = 30000)
	public void manualStepsPassFailAndKeepTheResult() throws Exception
	{
		Future<Boolean> result = run(file("a.txt", "Begin \"Check the logo\" logo.png\nEnd\nEcho {ManualTestResult}\nBegin \"Second\"\nEnd\n"));
		assertTrue(answer("Pass", "looks fine").contains("Check the logo"));
		answer("Fail", "");
		assertFalse(result.get());
		assertEquals(Arrays.asList("looks fine"), Echo.calls);
		assertTrue(recorder.has("passed 2 End <br><i> looks fine </i>"));
		assertTrue(recorder.has("failed 5 End"));
	}

	@Test(timeout = 30000)
	public void failAllFailsLaterManualSteps() throws Exception
	{
		Future<Boolean> result = run(file("a.txt", "Begin \"outer\"\nBegin \"First\"\nEnd\nCatch\nBegin \"Second\"\nEnd\nEnd\n"));
		answer("Fail all", "");
		assertFalse(result.get());
		assertTrue(recorder.has("error 6 Manual test \"Second\" failed"));
	}

	@Test(timeout = 30000)
	public void closingTheDialogFailsTheStep() throws Exception
	{
		Future<Boolean> result = run(file("a.txt", "Begin \"Close me\"\nEnd\n"));
		ManualTestDialog dialog = waitForDialog();
		Thread.sleep(500);
		// Sends the same event as closing from the window frame, which reaches WindowEventHandler.
		dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
		assertFalse(result.get());
		assertTrue(recorder.has("failed 2 End"));
		// The step fails at its End, yet no "Script failed:" entry is recorded.
		assertFalse(recorder.has("Script failed:"));
	}

	@Test(timeout = 30000)
	public void manualRecoveryTurnsFailureIntoPass() throws Exception
	{
		runner.setManualRecovery(true);
		Future<Boolean> result = run(file("a.txt", "Echo fail logo.png\nEcho after\n"));
		assertTrue(answer("Pass", "").contains("Press the button"));
		assertTrue(result.get());
		assertTrue(recorder.has("passed 1 Echo fail logo.png"));
		BufferedImage shown = ImageIO.read(new File(folder.getRoot(), "manual_test_dialog.png"));
		// The point (10, 15) lies on a radius 20 circle about the logo's centre (30, 15), drawn in
		// red.
		assertEquals(Color.red.getRGB(), shown.getRGB(10, 15));
	}

	@Test(timeout = 30000)
	public void manualRunAsksForTranslatedCommandsOnly() throws Exception
	{
		runner.setManualRun(true);
		// In manual run Echo is asked about through the dialog and never called, and Store does
		// not set x either.
		Future<Boolean> result = run(file("a.txt", "Echo hello\nStore x y\n"));
		assertTrue(answer("Pass", "").contains("Press the button"));
		assertTrue(result.get());
		assertTrue(Echo.calls.isEmpty());
		assertEquals(null, runner.getParameter("x"));
	}

	@Test(timeout = 30000)
	public void displayDialogShowsTextsInTurnAndCanBeDragged() throws Exception
	{
		runner.loadProperties();
		runner.loadCustom();
		DisplayDialog dialog = new DisplayDialog("Show", 100, 100, 300, 150);
		dialog.showDialog(Arrays.asList("<p>First</p><img src='logo.png'>", "<p>Second</p>"));
		Robot robot = new Robot();
		robot.setAutoWaitForIdle(true);
		robot.delay(1500);
		// The dialog's top-left corner is at (100, 100), so (110, 130) falls inside the blue logo
		// of the first text.
		assertEquals(Color.blue, robot.getPixelColor(110, 130));

		robot.mouseMove(250, 200);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.delay(200);
		robot.mouseMove(280, 220);
		robot.delay(200);
		robot.mouseMove(300, 240);
		robot.delay(200);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.delay(500);
		// Dragging from (250, 200) to (300, 240) moves the dialog by (50, 40), from (100, 100) to
		// (150, 140).
		assertEquals(new Point(150, 140), dialog.getLocation());

		robot.keyPress(KeyEvent.VK_ENTER);
		robot.keyRelease(KeyEvent.VK_ENTER);
		robot.delay(500);
		// Enter hides the first text and shows the second.
		assertFalse(dialog.getContentPane().getComponent(0).isVisible());
		assertTrue(dialog.getContentPane().getComponent(1).isVisible());

		robot.mouseMove(250, 200);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.delay(500);
		// A click on the last text closes the dialog for good.
		assertFalse(dialog.isDisplayable());

		dialog.showDialog(Arrays.asList("<p>Third</p>"));
		dialog.hideDialog();
		dialog.showDialog(Arrays.asList("<p>Fourth</p>"));
		robot.delay(500);
		assertTrue(dialog.isVisible());
		// Showing after a hide replaces the old texts, so only the one new text remains.
		assertEquals(1, dialog.getContentPane().getComponentCount());
		dialog.disposeDialog();
	}
}
