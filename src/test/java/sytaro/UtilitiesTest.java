/*
 * Checks helpers reached through ScriptRunner and CommandCall. It covers expression evaluation
 * over parameters, decryption of marked text, screenshot diffing, shell commands with exit codes
 * and a timeout, and mouse input and program start against a real window. The last two tests need
 * a Unix shell and a display.
 */
package sytaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilitiesTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ScriptRunner runner = Recorder.createRunner(new Recorder());

	/**
	 * Builds text in the layout decrypt is expected to read: 16 random salt bytes, then a 12-byte
	 * GCM nonce, then the ciphertext with its 128-bit tag, all in Base64. PBKDF2 with HMAC-SHA256
	 * and 65536 rounds derives the 128-bit AES key from the password and salt.
	 */
	private static String encrypt(String password, String text) throws Exception
	{
		byte[] data = new byte[28];
		new SecureRandom().nextBytes(data);
		PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), Arrays.copyOf(data, 16), 65536, 128);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(keySpec).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 16, 12));
		byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		// copyOf keeps the 28 header bytes and grows the array so the ciphertext can be copied in
		// after them.
		byte[] all = Arrays.copyOf(data, 28+encrypted.length);
		System.arraycopy(encrypted, 0, all, 28, encrypted.length);
		return Base64.getEncoder().encodeToString(all);
	}

	@Test
	public void evaluatesExpressions()
	{
		runner.setParameter("a", "3");
		runner.setParameter("b", "x");
		runner.setParameter("c", "y");
		// & and | join comparisons, parentheses group them, and {name} expands a parameter. So
		// 3>=3 and (x=x or y!=y) is true, while >=4 makes the whole thing false.
		assertTrue(runner.evaluate("{a}>=3&({b}=x|{c}!=y)"));
		assertFalse(runner.evaluate("{a}>=4&({b}=x|{c}!=y)"));
		assertFalse(runner.evaluate("{a}>=3&({b}=z|{c}!=y)"));
		assertTrue(runner.evaluate("{b}!=x|{c}=y"));
		assertFalse(runner.evaluate("!({a}=3)"));
		// Numbers compare as numbers (10>9, 3=03) and other text compares lexically (abc<abd). An
		// unknown {unknown} and a lone "{x" still compare, and text with no comparator is false.
		assertTrue(runner.evaluate("10>9"));
		assertTrue(runner.evaluate("{a}=03"));
		assertTrue(runner.evaluate("abc<abd"));
		assertTrue(runner.evaluate("{unknown}<{x"));
		assertFalse(runner.evaluate("no comparator"));
	}

	@Test
	public void decryptsMarkedText() throws Exception
	{
		// Text between the 007 and 700 markers is decrypted. Unmarked text comes back unchanged,
		// while a different password or non-Base64 content gives null.
		assertEquals("s3cret", runner.decrypt("007"+encrypt("verifyme", "s3cret")+"700"));
		assertEquals("plain text", runner.decrypt("plain text"));
		assertNull(runner.decrypt("007"+encrypt("another", "s3cret")+"700"));
		assertNull(runner.decrypt("007not base64!700"));
	}

	@Test
	public void findsChangedAreasOfScreenshots()
	{
		BufferedImage before = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		BufferedImage after = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = after.createGraphics();
		g.setColor(Color.white);
		// The first two rectangles overlap (x 23–52 and 45–64), so they merge into one box at
		// 23,17 that is 42 wide and 25 high. The 12×12 square is listed, but the 5×5 square at
		// 150,60 is not.
		g.fillRect(23, 17, 30, 25);
		g.fillRect(45, 30, 20, 5);
		g.fillRect(150, 60, 5, 5);
		g.fillRect(120, 70, 12, 12);
		assertEquals(Arrays.asList(new Rectangle(23, 17, 42, 25), new Rectangle(120, 70, 12, 12)), ScriptRunner.getDiffs(before, after));
		// Identical images give an empty list.
		assertEquals(0, ScriptRunner.getDiffs(before, before).size());
	}

	@Test(timeout = 20000)
	public void callsExternalCommands() throws Exception
	{
		folder.newFile("one.txt");
		folder.newFile("two.txt");
		StringBuffer out = new StringBuffer();
		StringBuffer err = new StringBuffer();
		// call returns the exit code, and output lines are joined with CRLF with no trailing
		// break. ls exits with 2 for a missing path and writes the path into err.
		assertEquals(0, new CommandCall(out, err).call("ls -1", folder.getRoot().getPath()));
		assertEquals("one.txt\r\ntwo.txt", out.toString());
		assertEquals(2, new CommandCall(out, err).call("ls /nonexistent"));
		assertTrue(err.toString().contains("/nonexistent"));

		CommandCall sleep = new CommandCall(out, err);
		// With a timeout of 1 the call returns -1, and the 4000 ms bound shows that the 10-second
		// sleep is not waited out.
		sleep.setTimeout(1);
		long start = System.currentTimeMillis();
		assertEquals(-1, sleep.call("sleep 10"));
		assertTrue(System.currentTimeMillis()-start < 4000);
	}

	@Test(timeout = 30000)
	public void clicksScrollsAndStartsPrograms() throws Exception
	{
		final List<String> events = new ArrayList<String>();
		JFrame frame = new JFrame("mouse");
		frame.setUndecorated(true);
		JPanel panel = new JPanel();
		panel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e)
			{
				events.add("click"+e.getButton()+"x"+e.getClickCount());
			}
		});
		panel.addMouseWheelListener(e -> events.add("wheel"+e.getWheelRotation()));
		frame.setContentPane(panel);
		frame.setBounds(0, 0, 400, 300);
		frame.setVisible(true);
		Thread.sleep(1000);
		// Each click lands in the frame at 100,100, and AWT numbers left, middle and right as
		// buttons 1, 2 and 3. The sleeps keep separate actions from merging into one multi-click,
		// so the double click reads as counts 1 then 2 and the triple as 1, 2, 3.
		runner.getVizionEngine().mouseMove(100, 100);
		runner.mouseLeftClick();
		runner.mouseRightClick();
		runner.mouseMiddleClick();
		Thread.sleep(600);
		runner.mouseDoubleClick();
		Thread.sleep(600);
		runner.mouseTripleClick();
		Thread.sleep(600);
		// A right press plus a release makes one right click, and a scroll of -1 is a wheel
		// rotation of -1.
		runner.mouseRightPress();
		runner.mouseRightRelease();
		runner.mouseScroll(-1);
		Thread.sleep(500);
		frame.dispose();
		assertEquals(Arrays.asList("click1x1", "click3x1", "click2x1", "click1x1", "click1x2", "click1x1", "click1x2", "click1x3",
			"click3x1", "wheel-1"), events);

		File script = new File(folder.getRoot(), "touch.sh");
		java.nio.file.Files.write(script.toPath(), "#!/bin/sh\ntouch started\n".getBytes());
		script.setExecutable(true);
		// The script runs with the temporary folder as its working directory, so touch creates
		// "started" there; a missing program makes start return false.
		assertTrue(ScriptRunner.start(folder.getRoot().getPath(), script.getPath()));
		Thread.sleep(1000);
		assertTrue(new File(folder.getRoot(), "started").exists());
		assertFalse(ScriptRunner.start(null, "/nonexistent/program"));
	}
}
