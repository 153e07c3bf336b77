/*
 * Exercises VizionEngine's screen capture, image search, waiting and input on synthetic images and
 * a real Swing window. button() and capture() draw test images in memory. showScreen() opens an
 * undecorated white frame at the screen origin that paints an image at 200,150 while showButton is
 * set, and toggleLater flips that flag from another thread so waits have something to see. setUp
 * resets the engine's static last position, and tearDown disposes any frame a test opened.
 */
package sytaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VizionEngineTest
{
	private ScriptRunner runner;
	private VizionEngine engine;
	private JFrame frame;
	/**
	 * Volatile because toggleLater's thread and the listeners write it, while painting reads it on
	 * the event thread.
	 */
	private volatile boolean showButton = true;
	/**
	 * Filled on the event thread by the panel's listener and read only after a sleep.
	 */
	private final List<Point> clicks = new ArrayList<Point>();

	@Before
	public void setUp()
	{
		runner = Recorder.createRunner(new Recorder());
		engine = runner.getVizionEngine();
		// This is static, so a position left by an earlier test would otherwise carry over.
		VizionEngine.resetLastPosition();
	}

	@After
	public void tearDown()
	{
		if (frame != null) {
			frame.dispose();
		}
	}

	/**
	 * A grey button with a black frame, a coloured block and a dot.
	 */
	private static BufferedImage button(int width, int height, Color color)
	{
		// For 80×30, this draws a grey fill, a black outline covering 2..77 by 2..27, a colour
		// block at 6,6 that is 26×18, and a 12-pixel dot at 40,8.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(220, 220, 220));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.black);
		g.drawRect(2, 2, width-5, height-5);
		g.setColor(color);
		g.fillRect(6, 6, width/3, height-12);
		g.setColor(Color.black);
		g.fillOval(width/2, 8, 12, 12);
		g.dispose();
		return image;
	}

	/**
	 * A white image with the given images drawn at the given places.
	 */
	private static BufferedImage capture(int width, int height, BufferedImage image, int... places)
	{
		BufferedImage capture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = capture.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);
		// places holds x,y pairs. With none, the image is never drawn, so null gives a plain white
		// image.
		for (int i = 0; i < places.length; i += 2) {
			g.drawImage(image, places[i], places[i+1], null);
		}
		g.dispose();
		return capture;
	}

	/**
	 * Covers the screen with a white window that shows the image at (200, 150) while showButton
	 * is set, and records its clicks.
	 */
	private void showScreen(final BufferedImage image) throws InterruptedException
	{
		frame = new JFrame("screen");
		frame.setUndecorated(true);
		JPanel panel = new JPanel() {
			private static final long serialVersionUID = 1L;

			protected void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				if (showButton) {
					g.drawImage(image, 200, 150, null);
				}
			}
		};
		panel.setBackground(Color.white);
		panel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e)
			{
				clicks.add(e.getPoint());
			}
		});
		frame.setContentPane(panel);
		// The frame spans 0,0 to 1000×800, so panel coordinates equal screen coordinates; the
		// sleep lets the window appear before anything is captured.
		frame.setBounds(0, 0, 1000, 800);
		frame.setVisible(true);
		Thread.sleep(1000);
	}

	/**
	 * The change lands about a second later, so a wait started right after this call sees the
	 * screen change.
	 */
	private void toggleLater(final boolean show)
	{
		new Thread(() -> {
			runner.wait(1000);
			showButton = show;
			frame.repaint();
		}).start();
	}

	@Test
	public void capturesScreenAndRegions() throws InterruptedException
	{
		showScreen(button(80, 30, Color.blue));
		BufferedImage full = engine.createFullScreenCapture();
		assertEquals(engine.fullScreenCaptureSize().getSize(), new java.awt.Dimension(full.getWidth(), full.getHeight()));
		BufferedImage part = engine.createScreenCapture(200, 150, 80, 30);
		assertEquals(button(80, 30, Color.blue).getRGB(10, 10), part.getRGB(10, 10));
		// At the button's centre, 240,165, an 80×30 capture at the pointer is expected to match
		// part at pixel 5,5.
		engine.mouseMove(240, 165);
		assertEquals(part.getRGB(5, 5), engine.createScreenCapture(80, 30).getRGB(5, 5));
		// The region starts 10 pixels up and left of the button, so region pixel 10,10 is the
		// button's 0,0.
		assertEquals("190 140 100 50", engine.setRegion(190, 140, 100, 50));
		BufferedImage region = engine.createScreenCapture();
		assertEquals(100, region.getWidth());
		assertEquals(part.getRGB(0, 0), region.getRGB(10, 10));
		engine.setRegion();
		assertNotNull(engine.waitStableScreen());
		// With a timeout of 1 and a still screen, waitUntilChange is false. Then the button is
		// hidden after about a second, and a timeout of 4 catches that within 5000 ms.
		engine.setTimeout(1);
		assertFalse(engine.waitUntilChange());

		engine.setTimeout(4);
		toggleLater(false);
		long start = System.currentTimeMillis();
		assertTrue(engine.waitUntilChange());
		assertTrue(System.currentTimeMillis()-start < 5000);
	}

	@Test
	public void findsImagesByPixels()
	{
		BufferedImage button = button(80, 30, new Color(30, 60, 160));
		// The copies sit at 100,120 and 250,40. The one at 300,270 touches the bottom edge
		// (270+30=300) and is still found. setIndexPosition(2) picks the second match, and 0
		// restores the first.
		BufferedImage capture = capture(400, 300, button, 100, 120, 250, 40);
		assertEquals(new Point(100, 120), engine.findImage(capture, button));
		assertEquals(Arrays.asList(new Point(100, 120), new Point(250, 40)), engine.findImages(capture, button));
		assertEquals(Arrays.asList(new Point(300, 270)), engine.findImages(capture(400, 300, button, 300, 270), button));
		engine.setIndexPosition(2);
		assertEquals(new Point(250, 40), engine.findImage(capture, button));
		engine.setIndexPosition(0);
		assertNull(engine.findImage(capture(400, 300, button), button));
		// verify gives a percentage: above 95 at the real place, and 0 at 10,10, where that 80×30
		// area is all white.
		assertTrue(engine.verify(capture, button, 100, 120) > 95);
		assertEquals(0.0, engine.verify(capture, button, 10, 10), 0);
	}

	@Test
	public void verifyDoubleChecksTheCapturedPlace()
	{
		// frameImage is a black outline on white, and filled adds a black block inside it. With
		// double check on, the filled place at 50,40 scores more than 10 below the exact copy at
		// 120,40; with it off, the two differ by at most 0.01.
		BufferedImage frameImage = capture(40, 30, null);
		Graphics2D g = frameImage.createGraphics();
		g.setColor(Color.black);
		g.drawRect(5, 5, 29, 19);
		BufferedImage filled = capture(40, 30, frameImage, 0, 0);
		g = filled.createGraphics();
		g.setColor(Color.black);
		g.fillRect(12, 10, 16, 10);
		BufferedImage capture = capture(200, 100, frameImage, 120, 40);
		capture.createGraphics().drawImage(filled, 50, 40, null);

		assertTrue(engine.verify(capture, frameImage, 50, 40) < engine.verify(capture, frameImage, 120, 40)-10);
		engine.setDoubleCheck(false);
		assertEquals(engine.verify(capture, frameImage, 120, 40), engine.verify(capture, frameImage, 50, 40), 0.01);
	}

	@Test
	public void fastModeNeedsTheColoursAndSensitivityAllowsNoise()
	{
		BufferedImage button = button(80, 30, new Color(30, 60, 160));
		BufferedImage capture = capture(400, 300, button, 100, 120);
		// darker applies Color.darker() to every pixel. noisy turns roughly 8 in 100 pixels
		// magenta, and seed 1 makes that pattern repeat.
		BufferedImage darker = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		BufferedImage noisy = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 400; x++) {
				darker.setRGB(x, y, new Color(capture.getRGB(x, y)).darker().getRGB());
				noisy.setRGB(x, y, random.nextInt(100) < 8 ? Color.magenta.getRGB() : capture.getRGB(x, y));
			}
		}
		// The default mode still finds the darker copy. MODE_FAST misses both variants until
		// sensitivity 60 lets the noisy one match.
		assertEquals(new Point(100, 120), engine.findImage(darker, button));
		engine.setMode(VizionEngine.MODE_FAST);
		assertNull(engine.findImage(darker, button));
		assertNull(engine.findImage(noisy, button));
		engine.setSensitivity(60);
		assertEquals(new Point(100, 120), engine.findImage(noisy, button));
	}

	@Test
	public void boxesCacheFindsTheBoxesOfACopy()
	{
		BufferedImage button = button(80, 30, Color.blue);
		BufferedImage copy = button(80, 30, Color.blue);
		// The cache is expected to match by content: a separately drawn equal copy returns the
		// same list instance, while another area box or a red block misses.
		List<Box> boxes = engine.createBoxes(button, null);
		BoxesCache cache = new BoxesCache();
		cache.put(button, null, boxes);
		assertSame(boxes, cache.get(copy, null));
		assertNull(cache.get(copy, new Box(0, 0, 9, 9)));
		assertNull(cache.get(button(80, 30, Color.red), null));
	}

	@Test
	public void findsImagesByLinesAtTheirScale()
	{
		// Draws two nested rectangles and a horizontal line, for which getLines is expected to
		// return 10 lines.
		BufferedImage outlined = capture(60, 30, null);
		Graphics2D g = outlined.createGraphics();
		g.setColor(Color.black);
		g.drawRect(3, 3, 53, 23);
		g.drawRect(8, 8, 43, 13);
		g.drawLine(12, 15, 47, 15);
		BufferedImage twice = new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB);
		// twice is outlined scaled to 120×60.
		twice.createGraphics().drawImage(outlined, 0, 0, 120, 60, null);

		assertEquals(10, VizionEngine.getLines(outlined).size());
		engine.setRecognition(VizionEngine.RECOGNITION_VECTORS);
		// Vector recognition finds the plain copy at 200,150 with ratio 1.0, and the doubled copy
		// at 351,200, one pixel right of where it was drawn, with ratio 2.0.
		assertEquals(new Point(200, 150), engine.findImage(capture(600, 400, outlined, 200, 150), outlined));
		assertEquals(1.0, engine.getMatchRatio(), 0);
		assertEquals(new Point(351, 200), engine.findImage(capture(600, 400, twice, 350, 200), outlined));
		assertEquals(2.0, engine.getMatchRatio(), 0);
		engine.setRecognition(VizionEngine.RECOGNITION_AUTO);
		assertEquals(new Point(200, 150), engine.findImage(capture(600, 400, outlined, 200, 150), outlined));

		List<Line> lines = VizionEngine.getLines(outlined);
		// The first line's start point is expected to be painted red.
		BufferedImage analysis = VizionEngine.createLineAnalysis(outlined, lines, null);
		assertEquals(Color.red.getRGB(), analysis.getRGB(lines.get(0).getX1(), lines.get(0).getY1()));
		assertNotNull(engine.createImageAnalysis(outlined, null));
	}

	@Test(timeout = 60000)
	public void waitsFindsAndMovesOnScreen() throws Exception
	{
		BufferedImage button = button(80, 30, new Color(30, 60, 160));
		showScreen(button);
		// waitAndFindImage returns the top-left corner, 200,150, while mouseMove goes to the
		// centre, 240,165.
		engine.setTimeout(4);
		assertEquals(new Point(200, 150), engine.waitAndFindImage(button));
		assertTrue(engine.mouseMove(button));
		assertEquals(new Point(240, 165), MouseInfo.getPointerInfo().getLocation());
		runner.mouseLeftClick();
		// Inside the region 100,100 500×400, the reported position is still the screen one, so
		// results do not depend on the region.
		engine.setRegion(100, 100, 500, 400);
		assertTrue(engine.waitMouseMove(button));
		assertEquals(new Point(240, 165), engine.getLastPosition());
		engine.setRegion();
		// The move adds 10,5 to the pointer, giving 250,170.
		engine.mouseMoveRelative(10, 5);
		assertEquals(new Point(250, 170), MouseInfo.getPointerInfo().getLocation());
		// With one image, the random choice is that image's centre. Only the earlier
		// mouseLeftClick is recorded, so the wait and move calls do not click.
		assertEquals(new Point(240, 165), engine.waitMouseMoveRandom(new BufferedImage[] { button }));
		Thread.sleep(300);
		assertEquals(Arrays.asList(new Point(240, 165)), clicks);

		// The button is hidden and then shown from other threads: waitNot returns once it is gone,
		// and wait returns once it is back, in under 3000 ms.
		toggleLater(false);
		assertTrue(engine.waitNot(button));
		toggleLater(true);
		long start = System.currentTimeMillis();
		assertTrue(engine.wait(button));
		assertTrue(System.currentTimeMillis()-start < 3000);
		// The red button is absent, so the position found is the blue one's.
		assertEquals(new Point(200, 150), engine.waitAndFindImages(engine.createScreenCapture(), Arrays.asList(button(50, 30, Color.red), button)));
		// Now the button stays hidden, so wait with a timeout of 1 gives false.
		showButton = false;
		frame.repaint();
		Thread.sleep(500);
		engine.setTimeout(1);
		assertFalse(engine.wait(button));
	}

	@Test(timeout = 60000)
	public void actsOnSearchItemsWhileWaiting() throws Exception
	{
		BufferedImage button = button(80, 30, new Color(30, 60, 160));
		showScreen(button);
		// With the button hidden, a focused field brings it back on Enter. The "[ENTER]" search
		// item must act during the wait for wait to succeed within the timeout of 5.
		showButton = false;
		frame.repaint();
		final JTextField field = new JTextField();
		field.addActionListener(e -> {
			showButton = true;
			frame.repaint();
		});
		frame.getContentPane().add(field);
		field.setBounds(10, 10, 100, 20);
		Thread.sleep(300);
		field.requestFocus();
		Thread.sleep(300);
		ArrayList<SearchItem> items = new ArrayList<SearchItem>();
		items.add(new SearchItem("[ENTER]"));
		engine.setSearch(items);
		engine.setTimeout(5);
		assertTrue(engine.wait(button));
	}

	@Test(timeout = 60000)
	public void typesPastesAndCopies() throws Exception
	{
		frame = new JFrame("keyboard");
		frame.setUndecorated(true);
		final JTextField field = new JTextField();
		final List<String> entered = new ArrayList<String>();
		field.addActionListener(e -> entered.add(field.getText()));
		frame.getContentPane().add(field);
		frame.setBounds(50, 50, 400, 40);
		frame.setVisible(true);
		Thread.sleep(1000);
		field.requestFocus();
		Thread.sleep(300);
		// write turns [ENTER] into the Enter key and fires the action with "Hi there". type's
		// [BACKSPACE] then removes the final e before "Ab" and the pasted text, giving "Hi therAb
		// pasted".
		engine.write("Hi there[ENTER]");
		Thread.sleep(300);
		assertEquals(Arrays.asList("Hi there"), entered);
		engine.type("[BACKSPACE]Ab");
		engine.paste(" pasted");
		Thread.sleep(300);
		assertEquals("Hi therAb pasted", field.getText());
		engine.copy("copied");
		assertEquals("copied", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	@Test(timeout = 60000)
	public void readsAndFindsRenderedText() throws Exception
	{
		// The rendered text is on white. Framing it by 5 pixels and trimming restores its width,
		// and countChanges is positive for the text but 0 for a blank 20×20.
		BufferedImage text = engine.imageFromText("Total 42");
		assertEquals(Color.white, VizionEngine.detectBackgroundColor(text));
		assertEquals(text.getWidth(), VizionEngine.trimFrame(engine.frameImage(text, Color.white, 5)).getWidth());
		assertTrue(engine.countChanges(text) > 0);
		assertEquals(0, engine.countChanges(capture(20, 20, text)));
		assertEquals("Total 42", engine.read(capture(120, 40, text, 20, 10)));

		showScreen(text);
		// loadImage("Total 42") is expected to give an image of that text, recorded by
		// getLoadedText and found on screen at 200,150.
		BufferedImage loaded = runner.loadImage("Total 42");
		assertEquals("Total 42", engine.getLoadedText());
		assertEquals(new Point(200, 150), engine.findImage(loaded));
		assertNull(engine.findImage(runner.loadImage("Nothing")));

		// Glyphs exist only for T, o, t, a, 4 and 2. After setting them, "Tota" is found at
		// 200,151, and reading gives "Tota42", without the l or the space.
		String characters = "Tota42";
		List<BufferedImage> glyphs = new ArrayList<BufferedImage>();
		for (char c : characters.toCharArray()) {
			glyphs.add(engine.imageFromText(""+c));
		}
		engine.setCharacters(characters);
		engine.setCharacterImages(glyphs);
		assertEquals(new Point(200, 151), engine.findImage(runner.loadImage("Tota")));
		assertEquals("Tota42", engine.read(engine.createScreenCapture(190, 140, 120, 30)));
	}

	@Test
	public void detectsBoxesAndScoresThem()
	{
		BufferedImage image = capture(200, 100, null);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(40, 80, 200));
		g.fillRect(50, 30, 60, 30);
		// The fillRect covers 50..109 by 30..59 inclusive, which is the box expected from 80,45;
		// with the last flag false, no box is returned.
		Box box = VizionEngine.detectBox(image, 80, 45, 100, 50, true);
		assertEquals(Arrays.asList(50, 30, 109, 59), Arrays.asList(box.getX(), box.getY(), box.getEndX(), box.getEndY()));
		assertNull(VizionEngine.detectBox(image, 80, 45, 100, 50, false));
		// A box that fits is left unchanged. One that overflows 100×50 is shifted back by 10, so
		// it ends at 99,49 and starts at 40,20.
		box.moveIntoFrame(0, 0, 200, 100);
		assertEquals(Arrays.asList(50, 30, 109, 59), Arrays.asList(box.getX(), box.getY(), box.getEndX(), box.getEndY()));
		box.moveIntoFrame(0, 0, 100, 50);
		assertEquals(Arrays.asList(40, 20, 99, 49), Arrays.asList(box.getX(), box.getY(), box.getEndX(), box.getEndY()));

		BufferedImage button = button(80, 30, new Color(30, 60, 160));
		// At the real offset, box 1 scores a match of 4, and at 10,10 it scores 0. Drawing uses
		// the first colour for box 0 and the second for box 1, checked at their corners.
		List<Box> boxes = engine.createBoxes(button, null);
		assertTrue(boxes.size() >= 2);
		engine.evaluateBoxes(capture(400, 300, button, 100, 120), boxes, 100, 120);
		assertEquals(4, boxes.get(1).getMatch());
		engine.evaluateBoxes(capture(400, 300, button, 100, 120), boxes, 10, 10);
		assertEquals(0, boxes.get(1).getMatch());
		BufferedImage drawn = engine.drawBoxRectangles(capture(80, 30, button, 0, 0), boxes, Color.red, Color.green);
		assertEquals(Color.red.getRGB(), drawn.getRGB(boxes.get(0).getX(), boxes.get(0).getY()));
		assertEquals(Color.green.getRGB(), drawn.getRGB(boxes.get(1).getX(), boxes.get(1).getY()));
	}
}
