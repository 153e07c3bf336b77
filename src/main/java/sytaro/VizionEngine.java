/*
 * Locates template images on the screen or in a given capture, then moves the mouse, clicks,
 * scrolls and types through a shared java.awt.Robot, and reads text by matching rendered glyph
 * images. A pixel search samples high-contrast pixel pairs from the template, scans candidate
 * positions in rings around the last cursor position or row by row, scores each with verifyPixels
 * and confirms it with small sub-boxes built by createBoxes. A vector search instead aligns the
 * template's edge lines from getLines with lines found in the capture. waitAndFindImage,
 * waitAndFindImages and waitNot repeat capture and search every 250 ms until timeout seconds pass
 * or stop is set, running one search() step between tries. Static fields (robot, last position,
 * screen origin, box cache) are shared by all instances, while region, mode, sensitivity and the
 * other settings belong to each instance.
 */
package sytaro;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

import javax.imageio.ImageIO;

/** This is the main backend class of sytaro, handling
 * vision and automation features.
 *
 * Finds an image in a capture by matching horizontal and vertical edge lines rather than pixels.
 *
 * Finds rendered text and glyph images in captures by template matching and reads text by joining
 * the glyphs it finds.
 *
 * Sends keystrokes through a java.awt.Robot by turning characters into key presses and releases,
 * with an optional pause between them.
 */
public class VizionEngine {
	/**
	 * Static fields are shared by every VizionEngine instance. A last position set through one
	 * engine is seen by all of them.
	 * Static, so the robot and last cursor position are shared by all instances.
	 * This field is static, so one Robot is shared by every instance. It must be assigned before
	 * any typing. While it is null, each key call throws NullPointerException, which type()
	 * swallows and typeWrite() turns into false.
	 */
	private static Robot robot = null;

	private static final boolean USE_SCREENSHOT_FILE = false;
	private static final String SCREENSHOT_FILENAME = "FrameBuffer.bmp";

	/**
	 * verifyPixels only tests for 0: mode 0 demands colours within 3 per channel at each sampled
	 * pixel, while any other value only demands the same brighter-or-darker order between the two
	 * pixels of each pair, in either polarity. similarLineColor uses the same split for vector
	 * matching.
	 */
	public static final int MODE_FAST = 0;
	public static final int MODE_TOLERANT = 1;

	/**
	 * Read by the private findImage: pixels scores sampled pixel pairs, vectors aligns edge lines,
	 * and auto tries vectors first and falls back to pixels only when findVectorImages returns
	 * null, which happens when useVectors rejects the template.
	 */
	public static final int RECOGNITION_PIXELS = 0;
	public static final int RECOGNITION_VECTORS = 1;
	public static final int RECOGNITION_AUTO = 2;

	/**
	 * Percentages turned into an error budget by verifyPixelsFast and verifyPixelsTolerant: 95
	 * grants one more tolerated mismatch every 100 / (100 - 95) = 20 comparisons, 98 one every 50.
	 * read swaps in the read value for its glyph searches and restores the other afterwards.
	 */
	private static final int INITIAL_SENSITIVITY = 95;
	private static final int INITIAL_READ_SENSITIVITY = 98;

	/**
	 * Looked up with the template and target area before createBoxes runs, so repeating a search
	 * for the same template skips the box analysis. Being static, one cache serves every instance,
	 * and setUseBoxesCache only switches the lookup off: results are still stored.
	 */
	private static BoxesCache boxesCache = new BoxesCache();
	private static boolean useBoxesCache = true;

	/* last position */
	// remember last compare point
	private static int lastX = 0;
	/**
	 * Written by mouse moves that update the last position, with the region offset added; the
	 * pixel and vector searches start from here and sort by distance from it, and
	 * createScreenCapture(width, height) centres its window on it.
	 */
	private static int lastY = 0;

	/**
	 * Top-left corner of the combined screen area found by fullScreenCaptureSize, negative when a
	 * screen lies left of or above the origin; mouseMoveFullScreen adds it so capture coordinates
	 * land on the matching desktop pixel.
	 */
	private static int startScreenX = 0;
	private static int startScreenY = 0;

	/**
	 * Passed to verifyPixels and similarLineColor; see the MODE constants for how 0 and other
	 * values differ.
	 */
	private int mode = MODE_TOLERANT;
	private int recognition = RECOGNITION_PIXELS;
	/**
	 * Polled by the search and wait loops; once set, each returns its failure value at its next
	 * check, and it stays set until setStop(false) is called.
	 */
	private boolean stop = false;
	/**
	 * When set, a pixel hit is also checked in reverse: pairs sampled from the matched capture
	 * area must hold in the template too. It is applied only at scale 100, and in vector matching
	 * it makes unmatched capture lines count against a placement.
	 */
	private boolean doubleCheck = true;
	/**
	 * 1-based pick among several matches: 0 and 1 both return the first, a value above the match
	 * count gives null, and any value above 1 makes the pixel search scan every row so that
	 * several matches are collected.
	 */
	private int indexPosition = 0;

	/**
	 * A value of -1 in any of the four region fields means the full screen for captures; mouseMove
	 * and getActualLocation add regionX and regionY only when neither of those two is -1.
	 */
	private int regionX = -1;
	private int regionY = -1;
	private int regionWidth = -1;
	private int regionHeight = -1;

	/**
	 * Timeout and polling interval of waitStableScreen, both in milliseconds.
	 */
	private int stableScreenTimeout = 2000;
	private int stableScreenDelay = 500;
	/**
	 * Rebuilt on every full capture by fullScreenCaptureSize, one entry per screen pairing its
	 * display-mode size with its configuration bounds; adjustLocationFromScreenBounds maps cursor
	 * targets with it and triggers a rebuild while it is still null.
	 */
	private List<ScreenBounds> screenBoundsList = null;

	/* multithreading settings */
	private boolean isMultithread = true;

	/**
	 * Shared by all search threads of one findImages call: nextCurrentDelta hands each thread the
	 * next ring or row, and maxDelta limits the rings of the spiral search. findImages resets both
	 * before each scan.
	 */
	private int maxDelta; //maximum delta value
	private int currentDelta; //current delta value
	/**
	 * Set by whichever thread finds a perfect match or enough matches; every thread checks it
	 * before each position and returns.
	 */
	private boolean stopSearchingForMatches = false;
	/* default timeout and behavior */
	private int timeout = 30; //seconds to timeout
	/**
	 * When set, addMatch merges a new match lying within 2 pixels in both directions of an earlier
	 * one instead of adding it.
	 */
	private boolean preventDoubleMatches = true;
	/* default match sensitivity for search/read operations */
	private int sensitivity = INITIAL_SENSITIVITY;
	private int readSensitivity = INITIAL_READ_SENSITIVITY;

	// Removed selection
	/* previously removed selection */
	private Box removedSelection = null;

	// Search items
	/* vision search settings */
	private List<SearchItem> searchItems = null;
	/**
	 * Position in searchItems of the step search() runs next; it wraps to 0 after the last item.
	 */
	private int currentSearchItemIndex = 0;

	/**
	 * Makes search() advance past every odd-indexed item after a single step, so a sequence
	 * alternates between a repeated even step and one odd step.
	 */
	private boolean search2d = false;
	/**
	 * When set, mouseMoveFullScreen glides the cursor in nine eased steps over about 200 ms
	 * instead of jumping.
	 */
	private boolean animateCursor = false;

	// Current font
	/* vision read/OCR settings */
	private String currentFontName = "Arial";
	/**
	 * Font used to render text templates; createCurrentFont scales the size by screen resolution /
	 * 72.
	 */
	private int currentFontSize = 10;
	private int currentFontStyle = Font.PLAIN;
	private boolean currentFontKerning = false;
	private boolean currentFontUnderline = false;

	// Read characters
	private String readCharacters = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/**
	 * When non-empty, characterImages.get(i) must be the glyph image for characters.charAt(i);
	 * read, textToImages and the loaded-text search look glyphs up by that shared index.
	 */
	private String characters = null;
	private List<BufferedImage> characterImages = new ArrayList<BufferedImage>();

	/**
	 * verifyReadText makes read render the whole recognised text and search for it before
	 * returning it. While loadedText and a glyph set are both present, findImage searches for
	 * loadedText glyph by glyph and ignores the template passed in.
	 */
	private boolean verifyReadText = false;
	private String loadedText = null;

	/**
	 * Last full-screen capture taken, including the one made after each mouse move; it is never
	 * cut to the region.
	 */
	private BufferedImage lastScreenCapture = null;
	/**
	 * Size ratio of the match chosen last by findImage; mouse moves scale their offset into the
	 * template by it.
	 */
	private double matchRatio = 1f;

	// Adjustable search settings

	private int maxPixelsDiff = 1000; // Max. number of different pixels that is allowed when comparing two images
	/**
	 * A template, box or verified image needs at least minDerivates sampled pixel pairs to be
	 * searched.
	 */
	private int minDerivates = 15;
	/**
	 * getDerivatives keeps at most this many pairs; it is also the multiplier in its duplicate
	 * key.
	 */
	private int maxDerivates = 5000;

	/**
	 * A full scan stops once this many matches are collected.
	 */
	private long maxNoMatches = 200L;
	/**
	 * Smallest smoothed brightness difference a pixel pair needs to be sampled by getDerivatives.
	 */
	private int minimumDerivative = 35;
	/**
	 * Also the step counted as a change by countChanges and countDiff and the least contrast a
	 * pair needs in the tolerant check.
	 */
	private int minimumContrast = 15; // minimum contrast between two colors to be seen
	//--> Brightness range between 0 and 255

	private int cpuUsage = 0;
	/**
	 * Minimum percentage score for a pixel match in matchPoint, which it must reach, and for a
	 * vector match in findVectorImages, which it must exceed.
	 */
	private int confirmationLevel = 30;
	/**
	 * Level 1 lets validateBox and evaluateBox try the wide horizontal and vertical windows; level
	 * 2 also the full square window, which costs freedomMax squared verifyPixels calls per box.
	 */
	private int freedomLevel = 1; //0: no freedom, 1: normal freedom, 2: high freedom

	/**
	 * Both values should stay odd so each window is centred on the expected position.
	 * Allowed perpendicular offset, in image pixels, between an image line and a translated
	 * capture line.
	 */
	private int freedomMin = 3;
	/**
	 * Side of the relaxed search window in validateBox and evaluateBox: 201 spans 100 pixels
	 * either side of the expected place, while freedomMin 3 spans 1 either side. The setters keep
	 * freedomMin no larger than freedomMax.
	 */
	private int freedomMax = 201;

	// 100 = 100%, 50 = 50%
	private int scale = 100;

	/**
	 * Upper bound on the boxes createBoxes keeps for one template.
	 */
	private int maxNoBoxes = 35;
	/** The keyboard write delay (milliseconds) between keyboard actions. */
	private int writeDelay = 50;

	/**
	 * Runs shorter than this are not lines in getLines, and clipped capture lines shorter than
	 * this are dropped in evaluateMatch.
	 */
	private static final int MIN_LINE_LENGTH = 5;
	/**
	 * Brightness contrast a run needs against at least one neighbouring row or column in getLines.
	 */
	private static final int MIN_LINE_DIFF = 15;

	/**
	 * Every construction replaces the shared robot; if Robot creation throws, the exception is
	 * swallowed and the previous robot, possibly null, stays in use by all instances.
	 */
	public VizionEngine() {

		try {
			robot = new Robot();

		} catch (Exception e) {
		}
	}

	/**
	 * Captures the screen, cut to the region if one is set, and searches it; null when the capture
	 * fails or nothing matches.
	 */
	public Point findImage(BufferedImage imageToFind) {
		BufferedImage capture = createScreenCapture();
		if (capture == null)
			return null;

		return findImage(capture, imageToFind);
	}

	public Point findImage(BufferedImage imageToFind, Box targetArea) {
		BufferedImage capture = createScreenCapture();
		if (capture == null)
			return null;

		return findImage(capture, imageToFind, targetArea);
	}

	/**
	 * Searches without a target area, so createBoxes picks the target box itself.
	 */
	public Point findImage(BufferedImage capture, BufferedImage imageToFind) {
		return findImage(capture, imageToFind, null);
	}

	/**
	 * Uses the instance recognition setting.
	 */
	public Point findImage(BufferedImage capture, BufferedImage imageToFind, Box targetArea) {
		return findImage(capture, imageToFind, targetArea, recognition);
	}

	private Point findImage(BufferedImage capture, BufferedImage imageToFind, Box targetArea, int recognitionMode) {
		// With loaded text and a glyph set, the template argument is ignored and the loaded text
		// is searched glyph by glyph.
		if ((loadedText != null) && (characters != null)) {
			return findTextAI(capture, loadedText);
		}
		// Reached only without a glyph set: loaded text makes the whole template the selection, so
		// createBoxes uses all of it as the target box.
		if ((targetArea == null) && (loadedText != null))
			targetArea = new Box(0, 0, imageToFind.getWidth() - 1, imageToFind.getHeight() - 1);

		List<Box> boxes = null;

		// Cache first; on a miss the boxes are built and stored. A null or empty result ends the
		// search at once, and only non-empty lists are stored on this path.
		if (useBoxesCache)
			boxes = boxesCache.get(imageToFind, targetArea);
		if (boxes == null) {
			boxes = createBoxes(imageToFind, targetArea);
			if ((boxes == null) || (boxes.size() == 0))
				return null;
			boxesCache.put(imageToFind, targetArea, boxes);
		}

		// The search is centred on the shared last position.
		return findImage(capture, imageToFind, lastX, lastY, boxes, recognitionMode);
	}

	private Point findImage(BufferedImage capture, BufferedImage imageToFind, int startX, int startY,
			List<Box> boxes, int recognitionMode) {
		// Mode and match index come from the instance settings.
		return findImage(capture, imageToFind, mode, indexPosition, startX, startY, boxes, recognitionMode);
	}

	private Point findImage(BufferedImage capture, BufferedImage imageToFind, int mode, int index, int startX,
			int startY, List<Box> boxes, int recognitionMode) {
		List<Match> matches = null;
		// The first box is the target box; its pairs drive the pixel scan and its offset turns
		// match positions back into template coordinates.
		Box targetArea = getTargetBox(boxes);

		// Auto mode lets findVectorImages return null for templates without enough long lines,
		// which is the signal for the fallback below.
		if ((recognitionMode == RECOGNITION_VECTORS) || (recognitionMode == RECOGNITION_AUTO))
			matches = findVectorImages(capture, imageToFind, startX, startY, targetArea,
					recognitionMode == RECOGNITION_AUTO);
		// An empty list from the vector search is not null, so in auto mode it does not trigger
		// the pixel search.
		if ((recognitionMode == RECOGNITION_PIXELS)
				|| ((recognitionMode == RECOGNITION_AUTO) && (matches == null))) {
			// A second or later match needs the full row scan, which collects all matches; index 0
			// or 1 uses the ring scan, which can stop at the first perfect match.
			boolean findAllMatches = (index > 1);

			List<Derivative> derivatives;

			// Without boxes the whole template is sampled; with boxes only the target box's pairs,
			// stored on it by shouldAddBox, are used.
			if (targetArea == null)
				derivatives = getDerivatives(imageToFind);
			else
				derivatives = targetArea.getDerivatives();

			matches = findImages(capture, derivatives, imageToFind, mode, doubleCheck, startX, startY, findAllMatches,
					boxes);
		}
		if ((matches == null) || (matches.size() == 0))
			return null;

		// Example: with 3 matches, index 3 picks the last one and index 4 returns null.
		if (index >= matches.size() + 1)
			return null;

		Match match;
		if (index > 0) {
			match = matches.get(index - 1);
		} else {
			match = matches.get(0);
		}

		// Example: ratio 1.004 gives 100.4 + 0.5, truncated to 100, so the reverse check below
		// still runs; 1.01 gives 101 and skips it.
		matchRatio = match.getRatio();
		int scaleRatio = (int) (matchRatio * 100 + 0.5);

		// Pixel matches with a rectangular selection get an extra check of the selection alone at
		// its matched spot; failing it rejects the match even though the box scoring accepted it.
		if ((recognitionMode == RECOGNITION_PIXELS) && (targetArea != null) && !targetArea.isPoint()) {

			BufferedImage selectionImage = getSubimage(imageToFind, targetArea.getX(), targetArea.getY(),
					targetArea.getWidth(), targetArea.getHeight());
			List<Derivative> selectionDerivatives = getDerivatives(selectionImage);

			// Match positions refer to the template's top-left corner, so the selection's own
			// offset is added back.
			int selectionX = (match.getX() + targetArea.getX());
			int selectionY = (match.getY() + targetArea.getY());

			long success = verifyPixels(selectionX, selectionY, selectionDerivatives, capture, mode);

			if (success <= 0)
				return null;

			// Reverse check at full size only: pairs sampled from the capture cut must also hold
			// in the selection image, and a zero score rejects the match.
			if (doubleCheck && (scaleRatio == 100)) {
				BufferedImage imageCutDouble = getSubimage(capture, selectionX, selectionY, targetArea.getWidth(),
						targetArea.getHeight());

				List<Derivative> selectionDoubleDerivatives = getDerivatives(imageCutDouble);
				success = verifyPixels(0, 0, selectionDoubleDerivatives, selectionImage, mode);

				if (success == 0)
					return null;
			}
		}

		// The top-left corner of the template in capture coordinates, not its centre.
		return new Point(match.getX(), match.getY());
	}

	/**
	 * Builds a diagnostic picture of how the template will be searched: its boxes drawn over a
	 * copy and, if useVectors accepts the template, its edge lines as well. Null when no boxes can
	 * be built; a selection passed in may be clipped in place by createBoxes.
	 */
	public BufferedImage createImageAnalysis(BufferedImage imageToFind, Box targetArea) {
		List<Box> boxes = null;

		if (useBoxesCache)
			boxes = boxesCache.get(imageToFind, targetArea);
		if (boxes == null) {
			boxes = createBoxes(imageToFind, targetArea);
			if (boxes == null)
				return null;

			boxesCache.put(imageToFind, targetArea, boxes);
		}
		BufferedImage analysisImage = createBoxAnalysis(imageToFind, boxes);

		List<Line> lines = getLines(imageToFind);
		if (useVectors(imageToFind, lines))
			analysisImage = createLineAnalysis(analysisImage, lines, null);

		return analysisImage;

	}

	private BufferedImage createBoxAnalysis(BufferedImage imageToFind, List<Box> boxes) {
		if ((imageToFind == null) || (boxes == null))
			return null;

		// Drawn on a copy so the caller's template stays unmarked.
		BufferedImage analysisImage = copyImage(imageToFind);

		return drawBoxRectangles(analysisImage, boxes, Color.red, Color.blue);
	}

	/**
	 * Paints onto and returns the given image itself. The first box is the target box and gets
	 * targetBoxColor; one is taken off width and height because drawRect outlines width + 1 by
	 * height + 1 pixels.
	 */
	public BufferedImage drawBoxRectangles(BufferedImage image, List<Box> boxes, Color targetBoxColor, Color boxColor) {
		Graphics2D g2 = image.createGraphics();
		int boxNo = 1;
		for (Box box : boxes) {

			int width = box.getWidth() - 1;
			int height = box.getHeight() - 1;

			if (boxNo == 1)
				g2.setColor(targetBoxColor);
			else
				g2.setColor(boxColor);

			g2.drawRect(box.getX(), box.getY(), width, height);
			boxNo = boxNo + 1;
		}
		g2.dispose();

		return image;
	}

	/**
	 * The copy is a translucent image compatible with the default screen, so coloured overlays can
	 * be drawn on it without changing the source.
	 */
	private static BufferedImage copyImage(BufferedImage image) {
		GraphicsConfiguration configuration = GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice().getDefaultConfiguration();
		BufferedImage newImage = configuration.createCompatibleImage(image.getWidth(), image.getHeight(),
				Transparency.TRANSLUCENT);
		Graphics graphics = newImage.createGraphics();
		graphics.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), null);

		graphics.dispose();

		return newImage;
	}

	// CREATE REGION CAPTURE

	public BufferedImage createScreenCapture() {
		try {
			// Each call takes a fresh capture of all screens, which also refreshes
			// lastScreenCapture, the screen bounds and the desktop origin; only when all four
			// region values are set is it cut down, clamped to the capture by getSubimage.
			BufferedImage fullScreen = createFullScreenCapture();

			if ((regionX == -1) || (regionY == -1) || (regionWidth == -1) || (regionHeight == -1))
				return fullScreen;

			return getSubimage(fullScreen, regionX, regionY, regionWidth, regionHeight);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * Cuts a window centred on the shared last position. Example: last position (500, 300) and 200
	 * by 100 give the corners (400, 250) and (599, 349) before clipping to the capture.
	 */
	public BufferedImage createScreenCapture(int width, int height) {
		BufferedImage capture = createFullScreenCapture();
		Box box = new Box(lastX - width / 2, lastY - height / 2, lastX + width / 2 - 1, lastY + height / 2 - 1);
		box.cutFrame(0, 0, capture.getWidth(), capture.getHeight());

		capture = getSubimage(capture, box.getX(), box.getY(), box.getWidth(), box.getHeight());
		return capture;
	}

	/**
	 * The corners are computed so the box covers exactly width by height pixels before clipping.
	 */
	public BufferedImage createScreenCapture(int x, int y, int width, int height) {
		BufferedImage capture = createFullScreenCapture();

		Box box = new Box(x, y, x + width - 1, y + height - 1);
		box.cutFrame(0, 0, capture.getWidth(), capture.getHeight());
		capture = getSubimage(capture, box.getX(), box.getY(), box.getWidth(), box.getHeight());
		return capture;
	}

	/**
	 * Screens are numbered from 1 in the order getScreenSizes sorts them; any other number means
	 * the first. The position used is the laid-out one from getScreenSizes, screens placed side by
	 * side from x = 0.
	 */
	public BufferedImage createScreenCapture(int screenNo) {
		CompareableRectangle rectangle = getScreenSize(screenNo);

		int xValue = (int) rectangle.getX();
		int yValue = (int) rectangle.getY();
		int widthValue = (int) rectangle.getWidth();
		int heightValue = (int) rectangle.getHeight();

		BufferedImage capture = createFullScreenCapture();
		Box box = new Box(xValue, yValue, xValue + widthValue - 1, yValue + heightValue - 1);
		box.cutFrame(0, 0, capture.getWidth(), capture.getHeight());
		capture = getSubimage(capture, box.getX(), box.getY(), box.getWidth(), box.getHeight());
		return capture;
	}

	/**
	 * Uses the shared robot; without one this throws NullPointerException, which is not caught
	 * here.
	 */
	public BufferedImage createFullScreenCapture() {

		Rectangle size = fullScreenCaptureSize();
		BufferedImage fullScreenCapture = robot.createScreenCapture(size);
		lastScreenCapture = fullScreenCapture;
		return lastScreenCapture;
	}

	/**
	 * Lays screens side by side: widths add up, the height is the tallest screen, and the origin
	 * is the smallest x and y of the configuration bounds, starting from (0, 0). Example: 1920 by
	 * 1080 at (0, 0) and 1280 by 1024 at (-1280, 0) give a rectangle at (-1280, 0) of 3200 by
	 * 1080. Sizes come from each display mode, which can differ from the configuration bounds when
	 * the desktop is scaled; both are kept for cursor mapping.
	 */
	public Rectangle fullScreenCaptureSize() {
		// Reset first so that a failure below leaves a zero origin.
		startScreenX = 0;
		startScreenY = 0;

		try {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice[] screens = ge.getScreenDevices();
			Rectangle allScreenBounds = new Rectangle();

			screenBoundsList = new ArrayList<ScreenBounds>();
			for (GraphicsDevice screen : screens) {
				Rectangle defaultScreenBounds = screen.getDefaultConfiguration().getBounds();

				int width = screen.getDisplayMode().getWidth();
				int height = screen.getDisplayMode().getHeight();
				Rectangle screenBounds = new Rectangle((int) defaultScreenBounds.getX(),
						(int) defaultScreenBounds.getY(), width, height);

				screenBoundsList.add(new ScreenBounds(screenBounds, defaultScreenBounds));

				allScreenBounds.width += width;
				allScreenBounds.height = Math.max(allScreenBounds.height, height);

				allScreenBounds.x = Math.min(allScreenBounds.x, (int) defaultScreenBounds.getX());
				allScreenBounds.y = Math.min(allScreenBounds.y, (int) defaultScreenBounds.getY());

			}

			startScreenX = (int) allScreenBounds.getX();
			startScreenY = (int) allScreenBounds.getY();

			return allScreenBounds;

		} catch (Exception e) {
			// Without screen devices, only the primary screen size at (0, 0) is used.
			return new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		}
	}

	/**
	 * Out-of-range numbers, including 0, fall back to the first sorted screen.
	 */
	private CompareableRectangle getScreenSize(int screenNo) {
		List<CompareableRectangle> screenSizes = getScreenSizes();
		if ((screenNo < 1) || (screenNo > screenSizes.size()))
			return screenSizes.get(0);

		return screenSizes.get(screenNo - 1);
	}

	/**
	 * Sorts the screens by the rectangles' own ordering and then moves them side by side from (0,
	 * 0), so positions reflect layout order rather than the real desktop positions; on failure the
	 * primary screen size alone is returned.
	 */
	private List<CompareableRectangle> getScreenSizes() {
		List<CompareableRectangle> screenSizes = new ArrayList<CompareableRectangle>();

		try {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice[] screens = ge.getScreenDevices();

			for (GraphicsDevice screen : screens) {
				Rectangle screenBounds = screen.getDefaultConfiguration().getBounds();
				screenSizes.add(new CompareableRectangle(screenBounds));
			}

			Collections.sort(screenSizes);
			int startX = 0;
			for (CompareableRectangle screenSize : screenSizes) {
				screenSize.setLocation(startX, 0);
				startX = (int) (startX + screenSize.getWidth());
			}

			return screenSizes;
		} catch (Exception e) {
			Rectangle screenBounds = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
			screenSizes.add(new CompareableRectangle(screenBounds));
			return screenSizes;
		}

	}

	/**
	 * Returns the first capture that matches the previous one within maxPixelsDiff, or the latest
	 * capture once the summed delays reach stableScreenTimeout. With 500 ms and 2000 ms, at most
	 * four captures are taken and the fourth is returned after four sleeps even if it still
	 * differs. Null comes back only after 50 rounds without reaching the timeout, for example with
	 * a delay of 0.
	 */
	public BufferedImage waitStableScreen() {
		BufferedImage lastCapture = null;
		int totalTime = 0;

		for (int i = 0; i < 50; i++) {
			BufferedImage capture = createFullScreenCapture();
			// The first round compares against null, which isIdentical reports as different, so a
			// stable result needs at least two captures.
			if (isIdentical(lastCapture, capture, maxPixelsDiff))
				return capture;

			lastCapture = capture;

			try {
				Thread.sleep(stableScreenDelay);
			} catch (InterruptedException e) {
			}
			totalTime = totalTime + stableScreenDelay;

			if (totalTime >= stableScreenTimeout)
				return capture;
		}
		return null;
	}

	/**
	 * Uses the instance cap maxNoBoxes.
	 */
	public List<Box> createBoxes(BufferedImage imageToFind, Box targetArea) {
		return createBoxes(imageToFind, targetArea, maxNoBoxes);
	}

	/**
	 * Splits the template into small high-contrast boxes that confirm pixel matches. The first
	 * pick, the target box, is the selection or a small box detected around the centre; then every
	 * window with brightness changes is tried in sorted order and kept if it neither overlaps nor
	 * duplicates an earlier pick and passes shouldAddBox. Finally up to maxNo boxes are taken
	 * evenly from the result.
	 */
	public List<Box> createBoxes(BufferedImage imageToFind, Box targetArea, int maxNo) {

		// Templates under 10 pixels in either direction get no boxes, so findImage returns null
		// for them.
		if ((imageToFind.getHeight() < 10) || (imageToFind.getWidth() < 10))
			return null;

		int targetX = imageToFind.getWidth() / 2;
		int targetY = imageToFind.getHeight() / 2;

		if (targetArea != null) {
			// A point target sets the centre used for sorting but creates no selection box.
			if (targetArea.isPoint()) {
				targetX = targetArea.getX();
				targetY = targetArea.getY();
			} else {
				targetX = targetArea.getCenterX();
				targetY = targetArea.getCenterY();
			}
		}

		List<Box> boxesToAdd = new ArrayList<Box>();

		if ((targetArea != null) && !targetArea.isPoint()) {
			// The caller's Box is clipped in place, given its cut image and marked as the
			// selection, so the same object becomes the target box and is changed for the caller.
			targetArea.cutFrame(0, 0, imageToFind.getWidth(), imageToFind.getHeight());

			BufferedImage imageCut = getSubimage(imageToFind, targetArea.getX(), targetArea.getY(),
					targetArea.getWidth(), targetArea.getHeight());

			targetArea.setImage(imageCut);
			targetArea.setSelection(true);
			if (shouldAddBox(boxesToAdd, targetArea))
				boxesToAdd.add(targetArea);
		} else {

			// Without a selection, a box of at most 100 by 50 is detected around the centre and
			// accepted only if 8 to 49 pixels high, 8 to 99 wide and of area at least 100.
			Box filledBox = detectBox(imageToFind, targetX, targetY, 100, 50, false);

			if ((filledBox != null) && (filledBox.getHeight() < 50) && (filledBox.getWidth() < 100)
					&& (filledBox.getHeight() >= 8) &&
					(filledBox.getWidth() >= 8) &&
					(filledBox.getArea() >= 100)) {

				BufferedImage imageCut = getSubimage(imageToFind, filledBox.getX(), filledBox.getY(),
						filledBox.getWidth(), filledBox.getHeight());
				filledBox.setImage(imageCut);

				if (shouldAddBox(boxesToAdd, filledBox))
					boxesToAdd.add(filledBox);
			}
		}

		// Every 10 by 10 window, plus narrower windows at the side edges, whose interior has at
		// least one brightness change; checksums are made in the loop below.
		List<Box> allBoxes = createAllBoxes(imageToFind, 10, 10, false);

		// Box's static sort settings are set just before the mode 2 sort; being static, they are
		// shared with every other Box sort in the program.
		Box.setTargetX(targetX);
		Box.setTargetY(targetY);

		// Distance from the centre to the farthest corner. Example: a 200 by 100 template centred
		// at (100, 50) gives xDist 100, yDist 50 and sqrt(12500), truncated to 111.
		int xDist = Math.max(targetX, Math.abs(imageToFind.getWidth() - targetX));
		int yDist = Math.max(targetY, Math.abs(imageToFind.getHeight() - targetY));
		int maxDistance = (int) Math.sqrt(xDist * xDist + yDist * yDist);

		Box.setMaxDistance(maxDistance);

		int maxNoChanges = getMaxNoChanges(allBoxes);

		Box.setMaxNoChanges(maxNoChanges);
		Box.setSortOn(2);
		Collections.sort(allBoxes);

		for (Box box : allBoxes) {
			// Overlap with an earlier pick is tested before the sub-image and checksum are made,
			// which skips that work for most windows.
			if (!isOverlapping(boxesToAdd, box)) {
				BufferedImage imageCut = getSubimage(imageToFind, box.getX(), box.getY(), box.getWidth(),
						box.getHeight());
				box.setImage(imageCut);
				// The checksum lets isOverlappingOrIdentical reject a later window with exactly
				// the same content elsewhere.
				box.setChecksum(createQuickChecksum(imageCut));

				if (shouldAddBox(boxesToAdd, box))
					boxesToAdd.add(box);
			}
		}
		// Re-sorted on mode 0; getTargetBox later treats whichever box comes first after this sort
		// as the target box.
		Box.setSortOn(0);
		Collections.sort(boxesToAdd);

		// Pick at most maxNo boxes, spread evenly over the sorted list
		List<Box> boxes = new ArrayList<Box>();
		// Evenly spaced pick: 70 boxes with maxNo 35 give step 2, keeping indexes 0, 2, ..., 68;
		// 50 boxes give step 1.43, keeping 0, 1, 2, 4, 5, 7 and so on; 10 boxes give a step below
		// 1, raised to 1, so all are kept.
		double step = (double) boxesToAdd.size() / maxNo;
		if (step < 1)
			step = 1;
		double currentValue = 0;

		for (int i = 0; i < boxesToAdd.size(); i = (int) currentValue) {
			Box box = boxesToAdd.get(i);
			boxes.add(box);
			currentValue = currentValue + step;
		}
		return boxes;
	}

	/**
	 * The largest change count among the windows, passed to Box before sorting.
	 */
	private int getMaxNoChanges(List<Box> boxes) {
		int maxNoChanges = 0;

		for (Box box : boxes) {
			if (box.getNoChanges() > maxNoChanges)
				maxNoChanges = box.getNoChanges();
		}
		return maxNoChanges;
	}

	/**
	 * The first box is the target box by convention; null or an empty list gives null, which
	 * callers treat as a search without boxes.
	 */
	private Box getTargetBox(List<Box> boxes) {
		if ((boxes != null) && (boxes.size() != 0))
			return boxes.get(0);
		else
			return null;
	}

	/**
	 * Counts pairs after de-duplication and the maxDerivates cap.
	 */
	public int getNoDerivatives(BufferedImage image) {
		List<Derivative> derivatives = getDerivatives(image);
		return derivatives.size();
	}

	/**
	 * The compare point is set on every pair before the list is sorted by Derivative's own
	 * ordering.
	 */
	public List<Derivative> getDerivatives(BufferedImage image, Point point) {
		List<Derivative> derivatives = getDerivatives(image);

		for (Derivative derivative : derivatives) {
			derivative.setComparePoint(point);
		}
		Collections.sort(derivatives);
		return derivatives;
	}

	/**
	 * Samples pairs in a seeded random order, sorts them, then drops duplicates and stops at
	 * maxDerivates. Collections.sort is stable, so pairs that compare equal keep the shuffled
	 * order, and the same image keeps the same pairs on every call.
	 */
	public List<Derivative> getDerivatives(BufferedImage image) {
		List<Derivative> derivatives = randomDerivatives(image);

		Collections.sort(derivatives);

		List<Derivative> nonDuplicateDerivatives = new ArrayList<Derivative>();
		Hashtable<String, Derivative> derivativeHash = new Hashtable<String, Derivative>();

		for (int i = 0; (i < derivatives.size()) && (nonDuplicateDerivatives.size() < maxDerivates); i++) {
			Derivative derivative = derivatives.get(i);

			// The key depends only on the coordinate sums, so a pair and its reverse collide: (1,
			// 1) to (2, 1) and (2, 1) to (1, 1) both give (1 + 2) * 5000 + 1 + 1 = 15002 with
			// maxDerivates 5000, and only the first is kept.
			int key = ((derivative.getFromPixel().getX() + derivative.getToPixel().getX()) * maxDerivates
					+ derivative.getFromPixel().getY() + derivative.getToPixel().getY());
			String keyStr = "" + key;

			if (!derivativeHash.containsKey(keyStr)) {
				derivativeHash.put(keyStr, derivative);
				nonDuplicateDerivatives.add(derivative);
			}
		}

		return nonDuplicateDerivatives;
	}

	/**
	 * Gathers the strongest pairs of every pixel and inserts each at a seeded random index, so the
	 * order is spread over the whole image yet identical for identical images.
	 */
	private List<Derivative> randomDerivatives(BufferedImage image) {
		// Fixed seed keeps the derivative order reproducible
		Random generator = new Random(19580427L);

		List<Derivative> derivativeList = new ArrayList<Derivative>();

		int width = image.getWidth();
		int height = image.getHeight();

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				List<Derivative> derivatives = getDerivatives(image, x, y);

				for (Derivative derivative : derivatives) {
					if (derivativeList.size() == 0)
						derivativeList.add(derivative);
					else {
						int position = generator.nextInt(derivativeList.size());
						derivativeList.add(position, derivative);
					}
				}
			}
		}
		return derivativeList;
	}

	/**
	 * Compares the smoothed brightness of (x, y) with each neighbour in the surrounding 7 by 7
	 * window and keeps only the neighbours with the largest difference, provided it reaches
	 * minimumDerivative; ties at that maximum are all kept. Example with minimum 35: differences
	 * 40, 50 and 50 leave the two pairs at 50.
	 */
	private List<Derivative> getDerivatives(BufferedImage image, int x, int y) {
		List<Derivative> highDerivatives = new ArrayList<Derivative>();
		int highDerivative = 0;
		int adjustedValue;
		Pixel fromPixel;
		Pixel toPixel;
		int xc;
		int yc;
		int rgb;
		
		int middleAdjustedValue = adjustedBrightness(image, x, y);
		int derivative;
		
		rgb = image.getRGB(x, y);
		fromPixel = new Pixel(x, y, new Color(rgb), brightness(rgb), middleAdjustedValue);		
		
		for (int dy = -3; dy<=3; dy++) {
			for (int dx = -3; dx<=3; dx++) {
				xc = x+dx;
				yc = y+dy;
				// Neighbours outside the image are skipped, so border pixels have fewer
				// candidates.
				if (xc >= 0 && yc >= 0 && xc < image.getWidth() && yc < image.getHeight()) {
					if (dy != 0 || dx != 0) {
						adjustedValue = adjustedBrightness(image, xc, yc);
						derivative = Math.abs(middleAdjustedValue - adjustedValue);
						if (derivative >= minimumDerivative) {
							if (derivative == highDerivative) {
								rgb = image.getRGB(xc, yc);
								highDerivative = derivative;
								toPixel = new Pixel(xc, yc, new Color(rgb), brightness(rgb), adjustedValue);								
								highDerivatives.add(new Derivative(fromPixel, toPixel, derivative));
							} else if (derivative > highDerivative) {
								rgb = image.getRGB(xc, yc);										
								highDerivative = derivative;
								// A larger difference discards the pairs kept so far.
								highDerivatives = new ArrayList<Derivative>();
								toPixel = new Pixel(xc, yc, new Color(rgb), brightness(rgb), adjustedValue);								
								highDerivatives.add(new Derivative(fromPixel, toPixel, derivative));
							}
						}	    						
					}				
				}			
			}					
		}	

		return highDerivatives;
	}

	/**
	 * True when each channel differs by at most 3; alpha is not compared.
	 */
	private static boolean compareColor(Color a, Color b) {
		if (Math.abs(a.getRed() - b.getRed()) < 4 &&
			Math.abs(a.getBlue() - b.getBlue()) < 4 &&
			Math.abs(a.getGreen() - b.getGreen()) < 4) {
			return true;
		}
		return false;		
	}

	/**
	 * Same test as compareColor on packed RGB ints, without creating Color objects.
	 */
	private static boolean compareRGB(int a, int b) {

		int aRed = (a >> 16) & 0xFF; 
		int aGreen = (a >> 8) & 0xFF;
		int aBlue = a & 0xFF;
		int bRed = (b >> 16) & 0xFF; 
		int bGreen = (b >> 8) & 0xFF;
		int bBlue = b & 0xFF;
		
		if (Math.abs(aRed - bRed) < 4 &&
			Math.abs(aBlue - bBlue) < 4 &&
			Math.abs(aGreen - bGreen) < 4) {
			return true;
		}
		return false;		
	}

	/**
	 * Lightness as the mean of the largest and smallest channel. Example: (200, 100, 50) gives
	 * (200 + 50) >> 1 = 125.
	 */
	private static int brightness(int rgb) {
		int red = (rgb >> 16) & 0xFF; 
		int green = (rgb >> 8) & 0xFF;
		int blue = rgb & 0xFF;
		int min = Math.min(red, Math.min(blue, green));
		int max = Math.max(red, Math.max(blue, green));
		return (max + min)>>1;
	}

	/**
	 * Captures the region or full screen and returns every match as a top-left point; null when
	 * the capture fails.
	 */
	public List<Point> findImages(BufferedImage imageToFind) {
		BufferedImage capture = createScreenCapture();
		if (capture == null) return null;		
		return findImages(capture, imageToFind);
	}

	public List<Point> findImages(BufferedImage imageToFind, Box targetArea) {
		BufferedImage capture = createScreenCapture();
		if (capture == null) return null;		
		return findImages(capture, imageToFind, targetArea);
	}

	/**
	 * Full row scan without boxes, so each hit rests on verifyPixels alone; a template with fewer
	 * than minDerivates pairs gives an empty list, not null.
	 */
	public List<Point> findImages(BufferedImage capture, BufferedImage imageToFind) {
				
		List<Point> points = new ArrayList<Point>();
		List<Derivative> derivatives = getDerivatives(imageToFind);
		if (derivatives.size() < minDerivates) return new ArrayList<Point>();
				
		List<Match> matches =  findImages(capture, derivatives, imageToFind, mode, doubleCheck, lastX, lastY, true, null);		
		
		for (Match match: matches) {
			points.add(new Point(match.getX(), match.getY()));			
		}		
		
		return points;
		
	}

	/**
	 * Like the version without a target area, but hits must also pass the box checks; null when no
	 * boxes can be built.
	 */
	public List<Point> findImages(BufferedImage capture, BufferedImage imageToFind, Box targetArea) {
				
		List<Point> points = new ArrayList<Point>();
		List<Derivative> derivatives = getDerivatives(imageToFind);
		if (derivatives.size() < minDerivates) return new ArrayList<Point>();
		List<Box> boxes = null;
		
		if (useBoxesCache) {
			boxes = boxesCache.get(imageToFind, targetArea);
		}		
		
		if (boxes == null) {
			boxes = createBoxes(imageToFind, targetArea);
			if (boxes == null) return null;
			boxesCache.put(imageToFind, targetArea, boxes);
		}		
		
		List<Match> matches = findImages(capture, derivatives, imageToFind, mode, doubleCheck, lastX, lastY, true, boxes);		
		
		for (Match match: matches) {
			points.add(new Point(match.getX(), match.getY()));			
		}		
		
		return points;		
	}

	/**
	 * Helper for read: samples the template and runs findImages with no boxes and the given mode
	 * and centre.
	 */
	private List<Match> findImages(BufferedImage capture, BufferedImage imageToFind, int mode, boolean doubleCheck, int centerX, int centerY, boolean findAllMatches) {
		
		List<Derivative> derivatives = getDerivatives(imageToFind);
		if (derivatives.size() < minDerivates) return new ArrayList<Match>();
		return findImages(capture, derivatives, imageToFind, mode, doubleCheck, centerX, centerY, findAllMatches, null);
		
	}

	/**
	 * Tests the start point first, then scans the rest of the capture on one or more threads that
	 * share the delta counter and the matches list, and finally sorts the matches: by distance
	 * from the centre when all were collected, otherwise by Match's default ordering.
	 */
	private List<Match> findImages(BufferedImage capture, List<Derivative> derivatives, BufferedImage imageToFind, int mode, boolean doubleCheck, int centerX, int centerY, boolean findAllMatches, List<Box> boxes) {

		int noThreads = 1;
		List<Match> matches = new ArrayList<Match>();
		
		// A centre beyond the capture is replaced by its middle; negative coordinates are left as
		// they are.
		if (centerX >= capture.getWidth() || centerY >= capture.getHeight()) {
			centerX = capture.getWidth() / 2;
			centerY = capture.getHeight() / 2;			
		}
		
		// A perfect hit at the start point ends a single-match search before any scan.
		Match match = matchPoint(capture, derivatives, imageToFind, mode, doubleCheck, centerX, centerY, boxes);
		if (match != null) {
			addMatch(matches, match);
			if (match.isPerfectMatch() && !findAllMatches) return matches; // it's perfect, no need to search further			
		}

		if (isMultithread) {
			// cpuUsage is a percentage of the processors. Example: 8 processors at 50 give 4
			// threads; the default 0 gives 1, which runs on the calling thread.
			int availableProcessors = Runtime.getRuntime().availableProcessors();
			noThreads = (availableProcessors  * cpuUsage) / 100;
			if (noThreads < 1) {
				noThreads = 1;
			} else {
				if (noThreads > availableProcessors) noThreads = availableProcessors;
			}			
		}		
		
		// Distance from the centre to the farthest capture edge, the largest ring the spiral
		// needs. Example: centre (100, 100) in 1920 by 1080 gives 1820.
		maxDelta = Math.max(Math.max(centerX, Math.abs(capture.getWidth() - centerX)), Math.max(centerY, Math.abs(capture.getHeight() - centerY)));
		// These are instance fields, so two searches running at the same time on one engine share
		// them.
		currentDelta = 0;
		stopSearchingForMatches = false;
		
		// search blocks until timeout reached or image found
		if (noThreads != 1) {
			// Each thread takes rings or rows from nextCurrentDelta, so the work is split without
			// overlap, and the caller blocks until all threads finish.
			Thread[] runners = new Thread[noThreads];	
			
			for (int i=0; i<runners.length; i++) {				
				runners[i] = new FindMatchesThread(capture, derivatives, imageToFind, mode, doubleCheck, matches, centerX, centerY, findAllMatches, boxes);				
				runners[i].start();	
			}
			try {
				for (int i=0; i<runners.length; i++) {
					runners[i].join();
				}
			} catch (InterruptedException e) {				
			}			
		} else {
			findMatches(capture, derivatives, imageToFind, mode, doubleCheck, matches, centerX, centerY, findAllMatches, boxes);
		}		
				
		// Match's static sort settings are set right before the sort; they are shared with every
		// other Match sort.
		Match.setLastX(centerX);
		Match.setLastY(centerY);
		Match.setCompareByDistance(findAllMatches);
		Collections.sort(matches);
						
		return matches;
	}

	/**
	 * Synchronized so that concurrent threads each receive a distinct ring or row number.
	 */
	private synchronized int nextCurrentDelta() {
    	currentDelta++;
    	return currentDelta;
    }

	/**
	 * Runs findMatches on its own thread; all threads add to the same matches list through the
	 * synchronized addMatch.
	 */
	private class FindMatchesThread extends Thread {

		private BufferedImage capture;
		private List<Derivative> derivatives;
		private BufferedImage imageToFind;
		private int mode;
		private boolean doubleCheck;
		private List<Match> matches;
		private int centerX;
		private int centerY;
		private boolean findAllMatches;
		private List<Box> boxes;
		
		public FindMatchesThread(BufferedImage capture, List<Derivative> derivatives, BufferedImage imageToFind, int mode, boolean doubleCheck, List<Match> matches, int centerX, int centerY, boolean findAllMatches, List<Box> boxes) {

			this.capture = capture;
			this.derivatives = derivatives;
			this.imageToFind = imageToFind;
			this.mode = mode;
			this.doubleCheck = doubleCheck;
			this.matches = matches;
			this.centerX = centerX;
			this.centerY = centerY;
			this.findAllMatches = findAllMatches;
			this.boxes = boxes;						
		}
		
		@Override
		public void run() {
			findMatches(capture, derivatives, imageToFind, mode, doubleCheck, matches, centerX, centerY, findAllMatches, boxes);
		}
	}

	/**
	 * Collecting all matches scans whole rows top to bottom; a single match uses rings around the
	 * centre, which reach nearby hits first.
	 */
	private void findMatches(BufferedImage capture, List<Derivative> derivatives, BufferedImage imageToFind, int mode, boolean doubleCheck, List<Match> matches, int centerX, int centerY, boolean findAllMatches, List<Box> boxes) {
				        
        if (findAllMatches) {
        	findMatchesRect(capture, derivatives, imageToFind, mode, doubleCheck, matches, findAllMatches, boxes);
        } else {
    		findMatchesSpiral(capture, derivatives, imageToFind, mode, doubleCheck, matches, centerX, centerY, findAllMatches, boxes);	    
        }
	}

	/**
	 * Each ring at distance delta is covered as four lines: top row, right column, bottom row and
	 * left column. Example: delta 2 around (100, 100) checks rows 98 and 102 from x 98 to 102 and
	 * columns 98 and 102 from y 98 to 102, corners twice. Timeout and stop are checked after each
	 * ring.
	 */
	private void findMatchesSpiral(BufferedImage capture, List<Derivative> derivatives, BufferedImage imageToFind, int mode, boolean doubleCheck, List<Match> matches, int centerX, int centerY, boolean findAllMatches, List<Box> boxes) {
		
        int delta = nextCurrentDelta();            	
    	long startTime = System.currentTimeMillis();		        
    	
    	for (;;) {
            // maxDelta is the shared field set by findImages.
            if (delta >= maxDelta) break;
            
            if (findMatchesLine(capture, derivatives, imageToFind, mode, doubleCheck, centerX-delta, centerY-delta, centerX+delta, centerY-delta, 1, 0, matches, findAllMatches, boxes)) return;
            if (findMatchesLine(capture, derivatives, imageToFind, mode, doubleCheck, centerX+delta, centerY-delta, centerX+delta, centerY+delta, 0, 1, matches, findAllMatches, boxes)) return;
            if (findMatchesLine(capture, derivatives, imageToFind, mode, doubleCheck, centerX-delta, centerY+delta, centerX+delta, centerY+delta, 1, 0, matches, findAllMatches, boxes)) return;
            // With an x step of 0, findMatchesLine checks only the first column, so this call
            // covers the left edge from (cx - d, cy - d) down to y = cy + d.
            if (findMatchesLine(capture, derivatives, imageToFind, mode, doubleCheck, centerX-delta, centerY-delta, centerX+delta, centerY+delta, 0, 1, matches, findAllMatches, boxes)) return;
            
            delta = nextCurrentDelta();
            
            long currentTime = System.currentTimeMillis();	            	
        	if (currentTime - startTime >= timeout * 1000) break;
        	if (stop) break;
    	}		    	
	}

	private void findMatchesRect(BufferedImage capture, List<Derivative> derivatives, BufferedImage imageToFind, int mode, boolean doubleCheck, List<Match> matches, boolean findAllMatches, List<Box> boxes) {

		// Rows run from 0 to the last top-left row where the whole template fits; the delta
		// counter starts at 1, hence delta - 1. This local limit hides the field of the same name.
		int maxDelta = capture.getHeight() - imageToFind.getHeight();
        int delta = nextCurrentDelta();            	
    	long startTime = System.currentTimeMillis();

		for (;;) {
	        if (delta-1 > maxDelta) break;
	        
	        if (findMatchesLine(capture, derivatives, imageToFind, mode, doubleCheck, 0, delta-1, capture.getWidth()-1, delta-1, 1, 0, matches, findAllMatches, boxes)) return;

            delta = nextCurrentDelta();            
            
            long currentTime = System.currentTimeMillis();
        	if (currentTime - startTime >= timeout * 1000) break;
        	if (stop) break;

		}
		
	}

	/**
	 * Tests each position from (firstX, firstY) to (lastX, lastY) stepping by the increments,
	 * where an increment of 0 fixes that coordinate. Returns true when the caller should stop
	 * scanning: a stop flag, enough matches or a perfect match; false for no result, a skipped
	 * line or an error.
	 */
	private boolean findMatchesLine(BufferedImage capture, List<Derivative> derivatives, BufferedImage imageToFind, int mode, boolean doubleCheck, int firstX, int firstY, int lastX, int lastY, int increaseX, int increaseY, List<Match> matches, boolean findAllMatches, List<Box> boxes) {
		
		try {
			
			int limitX;
			int limitY;
			
			Box targetBox = getTargetBox(boxes);
			
			// Positions are limited to where the target box, or the whole template without boxes,
			// still fits. Example: a 1920 wide capture and a 10 wide target box allow x up to
			// 1911.
			if (targetBox != null) {
				limitX = capture.getWidth() - targetBox.getWidth()  + 1;
				limitY = capture.getHeight() - targetBox.getHeight() + 1;				
			} else {
				limitX = capture.getWidth() - imageToFind.getWidth() + 1;
				limitY = capture.getHeight() - imageToFind.getHeight() + 1;
			}
			
			// A line that runs along a negative coordinate is clipped to 0, but a line fixed on a
			// negative row or column lies outside and is skipped.
			if (firstY < 0) {
				if (increaseY == 0) return false;
				firstY = 0;
			}
			
			if (firstX < 0) {
				if (increaseX == 0) return false;
				firstX = 0;
			}
			
			for (int y = firstY; (y <= lastY)&&(y <= limitY); y+=increaseY) {
				for (int x = firstX; (x <= lastX)&&(x <= limitX); x+=increaseX) {
					// Checked at every position so that other threads quit soon after one thread
					// ends the search.
					if (stop || stopSearchingForMatches) return true;
					Match match = matchPoint(capture, derivatives, imageToFind, mode, doubleCheck, x, y, boxes);
					if (match != null) {
						addMatch(matches, match);
						// A full scan stops once maxNoMatches matches exist; a single-match scan
						// stops at the first perfect match, while imperfect hits are kept and the
						// scan goes on.
						if (findAllMatches) {
							if (matches.size() >= maxNoMatches) {								
								stopSearchingForMatches = true;
								return true;
							}
						} else {
							if (match.isPerfectMatch()) {
								stopSearchingForMatches = true;
								return true;						
							}
						}
					} 
					// An x step of 0 means one point per row.
					if (increaseX == 0) break;
				}
				if (increaseY == 0) return false;
			}			
		} catch (Exception e) {
			// Any exception, such as a pixel read outside the capture, ends this line with no
			// result.
			return false;						
		}

		return false;
	}

	/**
	 * Scores one candidate position, where (x, y) is the top-left of the target box, or of the
	 * template without boxes. The pixel score from verifyPixels runs from 0 to 10000; with boxes
	 * it is combined with the box scores into a percentage that must reach confirmationLevel.
	 */
	private Match matchPoint(BufferedImage capture, List<Derivative> derivatives, BufferedImage imageToFind, int mode, boolean doubleCheck, int x, int y, List<Box> boxes) {
				
		long match = verifyPixels(x, y, derivatives, capture, mode);
		if (match == 0) return null;

		Box targetBox = getTargetBox(boxes);

		if (targetBox == null) {
			// Without boxes the hit is kept on its pixel score alone, out of 10000.
			return new Match(x, y, imageToFind.getWidth(), imageToFind.getHeight(), match, 10000);
		}
						
		// double-check match with small version of image
		if (doubleCheck && scale == 100) {
			// Reverse check at full scale: pairs sampled from the capture area must also hold in
			// the target box's image; the two scores are averaged, and a zero reverse score
			// rejects the position.
			BufferedImage imageCut = getSubimage(capture, x, y, targetBox.getWidth(), targetBox.getHeight());			
			List<Derivative> imageCutDerivatives = getDerivatives(imageCut);
			long doubleCheckMatch = verifyPixels(0, 0, imageCutDerivatives, targetBox.getImage(), mode);			
			if (doubleCheckMatch > 0) {
				match = (match + doubleCheckMatch) / 2;
			} else {
				return null;
			}
		}
						
		// Each box can score up to 4. Example: 10 boxes give a perfect score of 40; if
		// validateBoxes returns 30 and the pixel score is 9000, the target box's 4 points are
		// replaced by 4 * 9000, giving (30 - 4) * 10000 + 36000 = 296000 out of 400000, which is
		// 74 percent.
		long perfectMatch = boxes.size() * 4;
		long actualMatch = validateBoxes(capture, boxes, mode, x, y);
		
		// With fewer than 5 boxes every box must score the full 4; from 5 boxes on, the percentage
		// decides.
		if (boxes.size() >= 5 || actualMatch >= perfectMatch) {

			perfectMatch *= 10000;
			actualMatch = (actualMatch-4)*10000 + match*4;
			
		} else {
			return null;
		}
		
		long percentValid = (actualMatch * 100) / perfectMatch;
		
		if (percentValid >= confirmationLevel) {
			// Subtracting the target box offset turns the position into the template's top-left
			// corner.
			return new Match(x - targetBox.getX(), y - targetBox.getY(), imageToFind.getWidth(), imageToFind.getHeight(), actualMatch, perfectMatch);
		} 
		
		return null;
	}

	/**
	 * Synchronized because search threads call it on one list. A match within 2 pixels in both
	 * directions of a listed one is merged: if its score is higher, its score, position and size
	 * replace the listed values. Example: (10, 10) at 8000 and then (11, 12) at 9000 leave one
	 * match at (11, 12) with 9000, while (13, 10) is added separately.
	 */
	private synchronized void addMatch(List<Match> matches, Match match) {
			
		if (preventDoubleMatches) {
			for (Match m: matches) {
				if (Math.abs(m.getX() - match.getX()) <= 2 && Math.abs(m.getY() - match.getY()) <= 2) {
					if (match.getMatch() > m.getMatch()) {						
						m.setMatch(match.getMatch());						
						m.setX(match.getX());
						m.setY(match.getY());
						m.setWidth(match.getWidth());
						m.setHeight(match.getHeight());						
					}
					return;
				}
			}	 
			matches.add(match);
		} else {
			matches.add(match);			
		}
		
	}

    /**
     * Sleeps in whole seconds and checks stop between them; the last step sleeps a full second, so
     * the total rounds up. Example: 2500 ms sleeps three times, 3000 ms in all; 500 ms sleeps 1000
     * ms.
     */
    public void wait(int noMilliSeconds) {    	
    	if (noMilliSeconds <= 0)  {    		
    		return;
    	}
    	int number = noMilliSeconds;
    	for (;;) {
    		try {
    			if (stop) break;
    			if (number <= 1000) {    				
    				sleep(1000);
    				break;
    			}
    			number -= 1000;
    			sleep(1000);
    		} catch (Exception e) {}    		
    	}
    }

    /**
     * An interrupt ends the sleep early and is swallowed.
     */
    private void sleep(int milliseconds) {
    	try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
		}

    }

    /**
     * True if the template appears before the timeout.
     */
    public boolean wait(BufferedImage imageToFind) {
    	return wait(imageToFind, null);    	
    }

    public boolean wait(BufferedImage imageToFind, Box targetArea) {
    	Point point = waitAndFindImage(imageToFind, targetArea);
    	if (point != null) {
    		return true;
    	} else {
        	return false;
        }
    }

    /**
     * The first round searches the capture taken here, later rounds fresh captures; each template
     * is searched with itself as the selection.
     */
    public boolean wait(List<BufferedImage> imagesToFind) {
    	BufferedImage capture = createScreenCapture();    	
    	if (capture == null) return false;   	
    	Point point = waitAndFindImages(capture, imagesToFind);
    	if (point != null) {
    		return true;
    	} else {
        	return false;
        }
    }

    public boolean waitMouseMove(BufferedImage imageToFind) {
    	// Odd sizes round down.
    	int relativePosX = imageToFind.getWidth() / 2;
    	int relativePosY = imageToFind.getHeight() / 2;
    	// Offsets are measured from the template's top-left corner.
    	return waitMouseMove(imageToFind, relativePosX, relativePosY);
    }

    public boolean waitMouseMove(BufferedImage imageToFind, int relativePosX, int relativePosY) {    	
    	return waitMouseMove(imageToFind, relativePosX, relativePosY, null);    
    }

    public boolean waitMouseMove(BufferedImage imageToFind, int relativePosX, int relativePosY, Box targetArea) {    	
    	Point point = waitAndFindImage(imageToFind, targetArea);
    	if (point == null) return false;
    	// The offset into the template is scaled by matchRatio, so a vector match found at 1.5
    	// times the size lands on the same spot: an offset of 20 becomes 30. The region offset is
    	// added by mouseMove.
    	mouseMove((int) point.getX() + (int) (relativePosX * matchRatio), (int) point.getY() +  (int) (relativePosY * matchRatio));
    	return true;
    }

    /**
     * Each round picks one template at random, searches the whole capture for all its matches and
     * moves to the centre of a random one; returns the new last position, or null after timeout,
     * stop or timeout * 4 rounds. The generator is seeded from the clock, so picks differ between
     * calls.
     */
    public Point waitMouseMoveRandom(BufferedImage[] imagesToFind) {
    	
    	Random generator = new Random(System.currentTimeMillis());
    	    	
    	int noImages = imagesToFind.length;
    	
    	// An empty array gives null at once.
    	if (noImages == 0) return null;
    	
    	long startTime = System.currentTimeMillis();    	
    	int maxIterations = timeout * 4;
    	
    	for (int i=0; i<maxIterations; i++) {    		
    		try {    		
    			int randomImageIndex = generator.nextInt(noImages);
    			BufferedImage imageToFind = imagesToFind[randomImageIndex];

    			BufferedImage capture = createScreenCapture();
    			List<Point> images = findImages(capture, imageToFind);

    			if (images.size() > 0) {

    				int randomImageFoundIndex = generator.nextInt(images.size());
    				Point point = images.get(randomImageFoundIndex);

    				int relativePosX = imageToFind.getWidth() / 2;
    				int relativePosY = imageToFind.getHeight() / 2;
    				mouseMove((int) point.getX() + relativePosX, (int) point.getY() + relativePosY);
    				// The last position includes the region offset, so this point is in screen
    				// terms rather than capture terms.
    				return new Point(lastX, lastY);
    			}

    			long currentTime = System.currentTimeMillis();
    			if (currentTime - startTime >= timeout * 1000) return null;
    			if (stop) return null;
    			sleep(250);
    		} catch (Exception e) {   
    			
    		}
    	}	
    	
    	return null;
    }

    /**
     * Clamps the corner into the image and shortens the size to fit. Example: a 100 by 100 image
     * with x -5, y 95 and 20 by 20 gives x 0, y 95 and 20 by 5. The result shares pixels with the
     * source, as BufferedImage.getSubimage does.
     */
    private static BufferedImage getSubimage(BufferedImage capture, int x, int y, int width, int height) {

    	x = Math.min(Math.max(0, x), capture.getWidth() - 1);
    	y = Math.min(Math.max(0, y), capture.getHeight() - 1);
    	width = Math.min(width, capture.getWidth() - x);
    	height = Math.min(height, capture.getHeight() - y);
    	
    	return capture.getSubimage(x, y, width, height);
    }

	/**
	 * Uses the instance sensitivity.
	 */
	private long verifyPixels(int x, int y, List<Derivative> derivatives, BufferedImage capture, int mode) {
		return verifyPixels(x, y, derivatives, capture, mode, sensitivity);		
	}

	/**
	 * Mode 0 compares colours; any other mode compares brightness order.
	 */
	private long verifyPixels(int x, int y, List<Derivative> derivatives, BufferedImage capture, int mode, int sensitivity) {
		if (mode == 0) {
			return verifyPixelsFast(x, y, derivatives, capture, sensitivity);
		} else {
			return verifyPixelsTolerant(x, y, derivatives, capture, sensitivity);
		}		
	}

    /**
     * Walks the pairs and compares both pixels of each with the capture colour at the same offset
     * from (x, y), returning the share of agreeing pixels times 10000, or 0 once the error budget
     * runs out. Each pair counts as two comparisons.
     */
    private long verifyPixelsFast(int x, int y, List<Derivative> derivatives, BufferedImage capture, int sensitivity) {
        long noDiffs = 0;
        // The budget starts at 1, so a mismatch before any budget is earned fails at once. Example
        // at sensitivity 95: every 20th comparison adds one, so after 100 comparisons 5 mismatches
        // are tolerated if they did not come too early.
        int remainingErrors = 1;
        long noCorrectDiffs = 0;

        int increaseErrorsEvery = 100000;
        int increaseErrorsNotEvery = 100000;
        // At 100 the step is 100000, so one mismatch fails. At 0 the step is 1 and every
        // comparison adds one before it is checked, so below 100000 comparisons the check runs to
        // the end and returns the plain agreeing share; verify relies on this. A remainder, as for
        // 97 (100 % 3 = 1), adds a second step of 100 whose multiples earn nothing.
        if (sensitivity < 100) {
            increaseErrorsEvery = 100 / (100 - sensitivity);

            int increaseErrorsEveryRemaining = 100 % (100 - sensitivity);
            if (increaseErrorsEveryRemaining != 0) {
                increaseErrorsNotEvery = 100 / increaseErrorsEveryRemaining;
            }
        }

        try {
            for (Derivative derivative : derivatives) {
                Pixel fromPixel = derivative.getFromPixel();
                Pixel toPixel = derivative.getToPixel();

                noDiffs++;
                if (noDiffs % increaseErrorsNotEvery != 0 && noDiffs % increaseErrorsEvery == 0) {
                    remainingErrors++;
                }

                int fromX = x + fromPixel.getX();
                int fromY = y + fromPixel.getY();
                // Below scale 100 the template offsets shrink. Example: scale 50 maps template
                // pixel (40, 20) to offset (20, 10).
                if (scale != 100) {
                    fromX = x + (fromPixel.getX() * scale / 100);
                    fromY = y + (fromPixel.getY() * scale / 100);
                }
                Color pixelColor = new Color(capture.getRGB(fromX, fromY));
                if (!compareColor(pixelColor, fromPixel.getColor())) {
                    remainingErrors--;
                    if (remainingErrors <= 0) {
                        return 0;
                    }
                } else {
                    noCorrectDiffs++;
                }

                noDiffs++;
                if (noDiffs % increaseErrorsNotEvery != 0 && noDiffs % increaseErrorsEvery == 0) {
                    remainingErrors++;
                }

                int toX = x + toPixel.getX();
                int toY = y + toPixel.getY();
                if (scale != 100) {
                    toX = x + (toPixel.getX() * scale / 100);
                    toY = y + (toPixel.getY() * scale / 100);
                }
                pixelColor = new Color(capture.getRGB(toX, toY));

                if (!compareColor(pixelColor, toPixel.getColor())) {
                    remainingErrors--;
                    if (remainingErrors <= 0) {
                        return 0;
                    }
                } else {
                    noCorrectDiffs++;
                }
            }
        } catch (Exception ex) {
            // A pixel outside the capture throws, which counts as no match.
            return 0;
        }
        // No pairs gives a perfect score.
        if (noDiffs == 0) {
            return 10000;
        } else {
            // Example: 45 of 50 agreeing pixels give 9000.
            long percentCorrectDiffs = (noCorrectDiffs * 10000) / noDiffs;
            return percentCorrectDiffs;
        }
    }

    // this uses brightness compared to brightness to get the most variation between colors
    // then it adds up all differences and compares it to the total number of differences found
    private long verifyPixelsTolerant(int x, int y, List<Derivative> derivatives, BufferedImage capture, int sensitivity) {
        // For each pair, reads the brightness of both capture pixels and checks whether they
        // differ in the same direction as in the template (normal) or the opposite one (inverted),
        // with separate budgets and counts; the check fails only when both budgets are spent.
        // Unlike the fast check, each pair counts once.
        long noDiffs = 0;
        long noCorrectDiffs = 0;
        int remainingErrors = 1;
        long noCorrectDiffsInverted = 0;
        int remainingErrorsInverted = 1;

        int increaseErrorsEvery = 100000;
        int increaseErrorsNotEvery = 100000;
        if (sensitivity < 100) {
            increaseErrorsEvery = 100 / (100 - sensitivity);

            int increaseErrorsEveryRemaining = 100 % (100 - sensitivity);
            if (increaseErrorsEveryRemaining != 0) {
                increaseErrorsNotEvery = 100 / increaseErrorsEveryRemaining;
            }
        }

        try {
            for (Derivative derivative : derivatives) {
                Pixel fromPixel = derivative.getFromPixel();
                Pixel toPixel = derivative.getToPixel();
                int fromX = x + fromPixel.getX();
                int fromY = y + fromPixel.getY();
                int toX = x + toPixel.getX();
                int toY = y + toPixel.getY();
                if (scale != 100) {
                    fromX = x + (fromPixel.getX() * scale / 100);
                    fromY = y + (fromPixel.getY() * scale / 100);
                    toX = x + (toPixel.getX() * scale / 100);
                    toY = y + (toPixel.getY() * scale / 100);
                }
                int fromPixelBrightness = VizionEngine.brightness(capture.getRGB(fromX, fromY));
                int toPixelBrightness = VizionEngine.brightness(capture.getRGB(toX, toY));

                noDiffs++;
                if (noDiffs % increaseErrorsNotEvery != 0 && noDiffs % increaseErrorsEvery == 0) {
                    remainingErrors++;
                    remainingErrorsInverted++;
                }

                // see if pixel is correctly different, even if not the same color, brighter or darker is correct
                if (remainingErrors > 0) {
                    // Example with minimumContrast 15: a template pair from 200 to 50 agrees
                    // normally for capture values 180 and 60, inversely for 40 and 190, and is an
                    // error in both for 100 and 105.
                    if (Math.abs(fromPixelBrightness - toPixelBrightness) < minimumContrast) {
                        remainingErrors--;
                    } else {
                        if (fromPixel.getBrightness() > toPixel.getBrightness() && fromPixelBrightness > toPixelBrightness ||
                                fromPixel.getBrightness() < toPixel.getBrightness() && fromPixelBrightness < toPixelBrightness) {
                            noCorrectDiffs++;
                        } else {
                            remainingErrors--;
                        }
                    }

                }

                // check inverted also
                if (remainingErrorsInverted > 0) {
                    // Once a budget is spent its polarity is no longer counted, so its correct
                    // count freezes.
                    if (Math.abs(fromPixelBrightness - toPixelBrightness) < minimumContrast) {
                        remainingErrorsInverted--;
                    } else {
                        if (fromPixel.getBrightness() > toPixel.getBrightness() && fromPixelBrightness < toPixelBrightness ||
                                fromPixel.getBrightness() < toPixel.getBrightness() && fromPixelBrightness > toPixelBrightness) {
                            noCorrectDiffsInverted++;
                        } else {
                            remainingErrorsInverted--;
                        }
                    }
                }

                if (remainingErrors <= 0 && remainingErrorsInverted <= 0) {
                    return 0;
                }
            }
        } catch (Exception ex) {
            return 0;
        }
        if (noDiffs == 0) {
            return 10000;
        } else {
            // The normal share wins when it still has budget and at least as much as the inverted
            // one. Example: normal 2 left and inverted 3 left return the inverted share; both at 0
            // return 0.
            if (remainingErrors > 0 && remainingErrors >= remainingErrorsInverted) {
                long percentCorrectDiffs = (noCorrectDiffs * 10000) / noDiffs;
                return percentCorrectDiffs;
            } else if (remainingErrorsInverted > 0) {
                long percentCorrectDiffs = (noCorrectDiffsInverted * 10000) / noDiffs;
                return percentCorrectDiffs;
            } else {
                return 0;
            }
        }
    }

    /**
     * Compares a checkerboard sample, even rows and columns first, then odd ones, each differing
     * sample counting 2. Example: maxDiff 1000 fails at the 500th differing sample. Only the
     * overlapping area of different-sized images is compared, and a null image is never identical.
     */
    private static boolean isIdentical(BufferedImage image1, BufferedImage image2, int maxDiff) {
        if (image1 == null || image2 == null) {
            return false;
        }
        long total = 0;

        int width1 = image1.getWidth();
        int height1 = image1.getHeight();

        int width2 = image2.getWidth();
        int height2 = image2.getHeight();

        // sample every other pixel, even rows and columns first, then odd ones
        for (int y = 0; y < height1 && y < height2; y += 2) {
            for (int x = 0; x < width1 && x < width2; x += 2) {
                if (!compareRGB(image1.getRGB(x, y), image2.getRGB(x, y))) {
                    total += 2;
                    if (total >= maxDiff) {
                        return false;
                    }
                }
            }
        }
        for (int y = 1; y < height1 && y < height2; y += 2) {
            for (int x = 1; x < width1 && x < width2; x += 2) {
                if (!compareRGB(image1.getRGB(x, y), image2.getRGB(x, y))) {
                    total += 2;
                    if (total >= maxDiff) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Accepts a box that avoids the removed selection, neither overlaps nor shares the checksum of
     * any chosen box, has enough brightness changes in both directions and yields at least
     * minDerivates pairs; the sampled pairs are stored on the box as a side effect. Boxes exactly
     * 10 pixels wide need 14 changes, others 7.
     */
    private boolean shouldAddBox(List<Box> boxes, Box box) {
        if (removedSelection != null && isOverlapping(removedSelection, box)) {
            return false;
        }
        if (isOverlappingOrIdentical(boxes, box) == false) {
            int minChanges = box.getWidth() == 10 ? 14 : 7;
            if (countChanges(box.getImage(), minChanges) >= minChanges) {

                List<Derivative> derivatives = getDerivatives(box.getImage());
                box.setDerivatives(derivatives);

                if (derivatives.size() >= minDerivates) {
                    return true;
                }
            }
        }
        return false;
    }

    // detectBox finds boxes around the x, y coordinates and returns the smallest one that was detected
    public static Box detectBox(BufferedImage capture, int xc, int yc, int maxWidth, int maxHeight, boolean detectFadingBox) {
        if (capture == null) {
            return null;
        }
        // Only the upper end is clamped, into the last column and row.
        xc = Math.min(xc, capture.getWidth() - 1);
        yc = Math.min(yc, capture.getHeight() - 1);

        List<Box> boxes = new ArrayList<>();
        // The fading box needs an area of 100, the contrast boxes 50; the smallest qualifying box
        // wins, and null comes back when none qualifies.
        if (detectFadingBox) {
            Box box = detectFadingBox(capture, xc, yc, maxWidth, maxHeight, false);
            if (box.getArea() >= 100) {
                boxes.add(box);
            }
        }

        // One pass looks for content darker than a bright background, the other for brighter
        // content on a dark background.
        Box box1 = detectContrastBox(capture, xc, yc, maxWidth, maxHeight, true);
        if (box1.getArea() >= 50) {
            boxes.add(box1);
        }

        Box box2 = detectContrastBox(capture, xc, yc, maxWidth, maxHeight, false);
        if (box2.getArea() >= 50) {
            boxes.add(box2);
        }

        // find smallest box
        Box smallestBox = null;
        for (Box nextBox : boxes) {
            if ((smallestBox == null || nextBox.getArea() < smallestBox.getArea())) {
                smallestBox = nextBox;
            }
        }

        return smallestBox;
    }

    /**
     * Flood-fills from the centre inside a maxWidth by maxHeight window with a running average
     * brightness. A pixel darker than the average (bright background) or brighter (dark
     * background) refills the retry counters to 3 horizontally and 2 vertically; any other pixel
     * costs one of each. While both remain the fill spreads in eight directions, with one left
     * only along that axis, and with none it stops, so the box ends a few pixels into uniform
     * background past the last contrasting pixel.
     */
    private static Box detectContrastBox(BufferedImage capture, int xc, int yc, int maxWidth, int maxHeight, boolean brightBackground) {
        int x = xc;
        int y = yc;
        int endX = xc;
        int endY = yc;

        try {
            int subImageX = Math.max(0, xc - (maxWidth / 2));
            int subImageY = Math.max(0, yc - (maxHeight / 2));
            int subImageEndX = Math.min((xc + (maxWidth / 2)), capture.getWidth() - 1);
            int subImageEndY = Math.min((yc + (maxHeight / 2)), capture.getHeight() - 1);

            Hashtable<String, String> previousCoordinates = new Hashtable<>();
            List<CoordinateInfo> stack = new LinkedList<>(); // FIFO queue of CoordinateInfo items (x, y, number of retries remaining)

            int total = 0;
            int noValues = 0;

            // The first value added is the 5 by 5 average around the start rather than that single
            // pixel.
            stack.add(0, new CoordinateInfo(xc, yc, 3, 2));
            while (!stack.isEmpty()) {

                // Items are added at the front and taken from the back, so pixels are handled in
                // the order they were found.
                CoordinateInfo n = stack.get(stack.size() - 1);
                stack.remove(stack.size() - 1);

                // The key x + y * 5000 is unique while x stays below 5000.
                if (!previousCoordinates.containsKey(Integer.toString(n.getX() + (n.getY() * 5000)))) {
                    if (total == 0) {
                        total += VizionEngine.averageBrightness(capture, n.getX(), n.getY(), 2);
                    } else {
                        total += VizionEngine.brightness(capture.getRGB(n.getX(), n.getY()));
                    }
                    noValues++;
                    int average = total / noValues;

                    int noTriesLeftX = n.getRemainingX();
                    int noTriesLeftY = n.getRemainingY();

                    if (brightBackground && VizionEngine.brightness(capture.getRGB(n.getX(), n.getY())) < average
                            || (brightBackground == false && VizionEngine.brightness(capture.getRGB(n.getX(), n.getY())) > average)) {
                        // found a different color, reset the retries
                        noTriesLeftX = 3;
                        noTriesLeftY = 2;
                    } else {
                        // same color at this coordinate, decrement number of retries
                        noTriesLeftX--;
                        noTriesLeftY--;
                    }

                    if (noTriesLeftX <= 0 || noTriesLeftY <= 0) {
                        // retries left in one direction only, continue along that direction
                        if (noTriesLeftX > 0) {
                            x = Math.min(x, n.getX());
                            endX = Math.max(endX, n.getX());
                            y = Math.min(y, n.getY());
                            endY = Math.max(endY, n.getY());

                            previousCoordinates.put(Integer.toString(n.getX() + (n.getY() * 5000)), "");

                            if (n.getX() > subImageX) {
                                stack.add(0, new CoordinateInfo(n.getX() - 1, n.getY(), noTriesLeftX, noTriesLeftY));
                            }
                            if (n.getX() < subImageEndX) {
                                stack.add(0, new CoordinateInfo(n.getX() + 1, n.getY(), noTriesLeftX, noTriesLeftY));
                            }
                        } else if (noTriesLeftY > 0) {
                            x = Math.min(x, n.getX());
                            endX = Math.max(endX, n.getX());
                            y = Math.min(y, n.getY());
                            endY = Math.max(endY, n.getY());

                            previousCoordinates.put(Integer.toString(n.getX() + (n.getY() * 5000)), "");

                            if (n.getY() > subImageY) {
                                stack.add(0, new CoordinateInfo(n.getX(), n.getY() - 1, noTriesLeftX, noTriesLeftY));
                            }
                            if (n.getY() < subImageEndY) {
                                stack.add(0, new CoordinateInfo(n.getX(), n.getY() + 1, noTriesLeftX, noTriesLeftY));
                            }
                        }
                    } else {
                        x = Math.min(x, n.getX());
                        endX = Math.max(endX, n.getX());
                        y = Math.min(y, n.getY());
                        endY = Math.max(endY, n.getY());

                        previousCoordinates.put(Integer.toString(n.getX() + (n.getY() * 5000)), "");

                        if (n.getX() > subImageX) {
                            stack.add(0, new CoordinateInfo(n.getX() - 1, n.getY(), noTriesLeftX, noTriesLeftY));
                        }
                        if (n.getX() < subImageEndX) {
                            stack.add(0, new CoordinateInfo(n.getX() + 1, n.getY(), noTriesLeftX, noTriesLeftY));
                        }
                        if (n.getY() > subImageY) {
                            stack.add(0, new CoordinateInfo(n.getX(), n.getY() - 1, noTriesLeftX, noTriesLeftY));
                        }
                        if (n.getY() < subImageEndY) {
                            stack.add(0, new CoordinateInfo(n.getX(), n.getY() + 1, noTriesLeftX, noTriesLeftY));
                        }

                        // diagonals
                        if (n.getX() > subImageX && n.getY() > subImageY) {
                            stack.add(0, new CoordinateInfo(n.getX() - 1, n.getY() - 1, noTriesLeftX, noTriesLeftY));
                        }
                        if (n.getX() < subImageEndX && n.getY() > subImageY) {
                            stack.add(0, new CoordinateInfo(n.getX() + 1, n.getY() - 1, noTriesLeftX, noTriesLeftY));
                        }
                        if (n.getX() > subImageX && n.getY() < subImageEndY) {
                            stack.add(0, new CoordinateInfo(n.getX() - 1, n.getY() + 1, noTriesLeftX, noTriesLeftY));
                        }
                        if (n.getX() < subImageEndX && n.getY() < subImageEndY) {
                            stack.add(0, new CoordinateInfo(n.getX() + 1, n.getY() + 1, noTriesLeftX, noTriesLeftY));
                        }
                    }

                }
            }
        } catch (Exception ex) {
        }
        // Any error, such as a read outside the capture, ends the fill and returns the box found
        // so far, which contains the start point.
        return new Box(x, y, endX, endY);

    }

    /**
     * Flood-fills in four directions, accepting a pixel whose brightness differs by less than 15
     * from the neighbour that reached it, so slow gradients are followed across the window.
     * Example: a row of 100, 110, 120, 130 is fully taken, while a step from 100 to 120 stops it.
     * With cornerLimit it tracks the four extreme corners and returns the rectangle inside them.
     */
    private static Box detectFadingBox(BufferedImage capture, int xc, int yc, int maxWidth, int maxHeight, boolean cornerLimit) {

        int x = xc;
        int y = yc;
        int endX = xc;
        int endY = yc;

        // corner points, used to limit the box when cornerLimit is set
        Coordinate upperLeft = new Coordinate(xc, yc);
        Coordinate upperRight = new Coordinate(xc, yc);
        Coordinate lowerLeft = new Coordinate(xc, yc);
        Coordinate lowerRight = new Coordinate(xc, yc);

        int subImageX = Math.max(0, xc - (maxWidth / 2));
        int subImageY = Math.max(0, yc - (maxHeight / 2));
        int subImageEndX = Math.min((xc + (maxWidth / 2)), capture.getWidth() - 1);
        int subImageEndY = Math.min((yc + (maxHeight / 2)), capture.getHeight() - 1);

        Hashtable<String, String> previousCoordinates = new Hashtable<>();
        Stack<CoordinateBrightness> stack = new Stack<>(); // LIFO stack of coordinates with brightness

        int startRgb = VizionEngine.brightness(capture.getRGB(xc, yc));
        stack.push(new CoordinateBrightness(xc, yc, startRgb));
        while (!stack.isEmpty()) {
            CoordinateBrightness n = stack.pop();
            // Only accepted pixels are marked visited, so a rejected pixel can still be accepted
            // later from a neighbour closer to its brightness.
            if (!previousCoordinates.containsKey(Integer.toString(n.getX() + (n.getY() * 5000)))) {

                int rgb = VizionEngine.brightness(capture.getRGB(n.getX(), n.getY()));
                if (Math.abs(n.getBrightness() - rgb) < 15) { // about 5% difference max allowed
                    if (cornerLimit) {
                        if (n.getX() <= upperLeft.getX() && n.getY() <= upperLeft.getY()) {
                            upperLeft = new Coordinate(n.getX(), n.getY());
                        }
                        if (n.getX() >= upperRight.getX() && n.getY() <= upperRight.getY()) {
                            upperRight = new Coordinate(n.getX(), n.getY());
                        }
                        if (n.getX() <= lowerLeft.getX() && n.getY() >= lowerLeft.getY()) {
                            lowerLeft = new Coordinate(n.getX(), n.getY());
                        }
                        if (n.getX() >= lowerRight.getX() && n.getY() >= lowerRight.getY()) {
                            lowerRight = new Coordinate(n.getX(), n.getY());
                        }
                    } else {
                        x = Math.min(x, n.getX());
                        endX = Math.max(endX, n.getX());
                        y = Math.min(y, n.getY());
                        endY = Math.max(endY, n.getY());
                    }

                    previousCoordinates.put(Integer.toString(n.getX() + (n.getY() * 5000)), "");

                    // visit the four neighbours
                    if (n.getX() > subImageX) {
                        stack.push(new CoordinateBrightness(n.getX() - 1, n.getY(), rgb));
                    }
                    if (n.getX() < subImageEndX) {
                        stack.push(new CoordinateBrightness(n.getX() + 1, n.getY(), rgb));
                    }
                    if (n.getY() > subImageY) {
                        stack.push(new CoordinateBrightness(n.getX(), n.getY() - 1, rgb));
                    }
                    if (n.getY() < subImageEndY) {
                        stack.push(new CoordinateBrightness(n.getX(), n.getY() + 1, rgb));
                    }
                }
            }
        }
        // The inner rectangle uses the rightmost of the left corners, the leftmost of the right
        // corners, and likewise for top and bottom.
        if (cornerLimit) {
            x = Math.max(upperLeft.getX(), lowerLeft.getX());
            endX = Math.min(upperRight.getX(), lowerRight.getX());
            y = Math.max(upperLeft.getY(), upperRight.getY());
            endY = Math.min(lowerLeft.getY(), lowerRight.getY());
        }

        return new Box(x, y, endX, endY);
    }

    /**
     * Mean brightness over a square of side 2 * radius + 1, clipped at the image edge. Example:
     * radius 2 averages 25 pixels in the middle and 9 at a corner.
     */
    private static int averageBrightness(BufferedImage image, int x, int y, int radius) {
        int total = 0;
        int noValues = 0;
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int xc = x + dx;
                int yc = y + dy;
                if (xc >= 0 && yc >= 0 && xc < image.getWidth() && yc < image.getHeight()) {
                    int b = VizionEngine.brightness(image.getRGB(xc, yc));
                    total += b;
                    noValues++;
                }
            }
        }
        return total / noValues;
    }

    /**
     * Slides a window over every position and keeps those whose interior, without its one-pixel
     * rim, has at least one brightness change; near the left edge it adds windows ending at column
     * boxWidth - 1, near the right edge windows ending at the last column. Example for a 40 by 30
     * image: full windows start at x 0 to 29 and y 0 to 19, left windows at x 0 to 5, right
     * windows at x 31 to 34.
     */
    private List<Box> createAllBoxes(BufferedImage image, int boxWidth, int boxHeight, boolean createChecksum) {
        List<Box> boxes = new ArrayList<>();
        int[][] diffs = countDiffs(image);

        int halfBoxWidth = boxWidth / 2;
        for (int x = 0; x < image.getWidth() - halfBoxWidth; x++) {
            for (int y = 0; y < image.getHeight() - boxHeight; y++) {
                if (x < image.getWidth() - boxWidth) {
                    Box box = new Box(x, y, x + boxWidth - 1, y + boxHeight - 1);
                    // The rim is left out, so changes in the inner 8 by 8 pixels decide.
                    int noDiffs = this.countDiffsRect(diffs, x + 1, y + 1, boxWidth - 2, boxHeight - 2);
                    if (noDiffs > 0) {
                        box.setNoChanges(noDiffs);
                        if (createChecksum) {
                            box.setChecksum(VizionEngine.createQuickChecksum(image, x, y, boxWidth, boxHeight));
                        }
                        boxes.add(box);
                    }

                }
                if (x <= halfBoxWidth) {
                    int width = boxWidth - x;
                    Box box = new Box(x, y, x + width - 1, y + boxHeight - 1);
                    int noDiffs = this.countDiffsRect(diffs, x + 1, y + 1, width - 2, boxHeight - 2);
                    if (noDiffs > 0) {
                        box.setNoChanges(noDiffs);
                        if (createChecksum) {
                            box.setChecksum(VizionEngine.createQuickChecksum(image, x, y, width, boxHeight));
                        }
                        boxes.add(box);
                    }
                }
                if (x > image.getWidth() - boxWidth) {
                    int width = image.getWidth() - x;
                    Box box = new Box(x, y, x + width - 1, y + boxHeight - 1);
                    int noDiffs = this.countDiffsRect(diffs, x + 1, y + 1, width - 2, boxHeight - 2);
                    if (noDiffs > 0) {
                        box.setNoChanges(noDiffs);
                        if (createChecksum) {
                            box.setChecksum(VizionEngine.createQuickChecksum(image, x, y, width, boxHeight));
                        }
                        boxes.add(box);
                    }
                }
            }
        }
        return boxes;
    }

    /**
     * diffs is indexed row first.
     */
    private int countDiffsRect(int[][] diffs, int x, int y, int width, int height) {
        int noDiffs = 0;
        for (int xc = x; xc < x + width; xc++) {
            for (int yc = y; yc < y + height; yc++) {
                noDiffs += diffs[yc][xc];
            }
        }
        return noDiffs;
    }

    /**
     * Per-pixel count of neighbours, 0 to 4, whose brightness differs by at least minimumContrast.
     */
    private int[][] countDiffs(BufferedImage image) {
        int[][] noDiffs = new int[image.getHeight()][image.getWidth()];

        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                noDiffs[y][x] = this.countDiff(image, x, y);
            }
        }
        return noDiffs;
    }

	/**
	 * Compares the four direct neighbours only; edge pixels have fewer.
	 */
	private int countDiff(BufferedImage image, int x, int y) {
    	int min = minimumContrast;
		int noDiffs = 0;
    	int centerBrightness = brightness(image.getRGB(x, y));
    	if(x > 0) {
        	int diffBrightness = brightness(image.getRGB(x-1, y));
        	if(Math.abs(diffBrightness-centerBrightness) >= min) {
            	noDiffs++;
        	}
    	}
    	if(x < image.getWidth()-1) {
        	int diffBrightness = brightness(image.getRGB(x+1, y));
        	if(Math.abs(diffBrightness-centerBrightness) >= min) {
            	noDiffs++;
        	}
    	}
    	if(y > 0) {
        	int diffBrightness = brightness(image.getRGB(x, y-1));
        	if(Math.abs(diffBrightness-centerBrightness) >= min) {
            	noDiffs++;
        	}
    	}
    	if(y < image.getHeight()-1) {
        	int diffBrightness = brightness(image.getRGB(x, y+1));
        	if(Math.abs(diffBrightness-centerBrightness) >= min) {
            	noDiffs++;
        	}
    	}
    	return noDiffs;
	}

	/**
	 * Sums each checkerboard pixel's RGB value weighted by x times y, so pixels in row 0 or column
	 * 0 add nothing; the product is formed in int arithmetic before it is added to the long total.
	 * Equal images give equal sums, but different images can give the same sum.
	 */
	static public long createQuickChecksum(BufferedImage image) {
		long total = 0;
		int width = image.getWidth();
		int height = image.getHeight();
		int even = 2;
		for (int y=0; y<height; y+=even) {
			int ry = y;
			for (int x=0; x<width; x+=even) {
				total += image.getRGB(x,ry)*x*ry;
			}
		}
		for (int y=1; y<height; y+=2) {
			int ry = y;
			for (int x=1; x<width; x+=2) {
				total += image.getRGB(x,ry)*x*ry;
			}
		}
		return total;
	}

	/**
	 * Plain sum of the checkerboard pixels inside a rectangle, clipped to the image, without
	 * position weights.
	 */
	static public long createQuickChecksum(BufferedImage image, int xc, int yc, int widthRect, int heightRect) {
		long total = 0;
		int width = image.getWidth();
		int height = image.getHeight();
		int even = 2;
		for (int y=yc; y<height && y < yc+heightRect; y+=even) {
			int ry = y;
			for (int x=xc; x<width && x < xc+widthRect; x+=even) {
				total += image.getRGB(x,ry);
			}
		}
		for (int y=yc+1; y<height && y < yc+heightRect; y+=2) {
			int ry = y;
			for (int x=xc+1; x<width && x < xc+widthRect; x+=2) {
				total += image.getRGB(x,ry);
			}
		}
		return total;
	}

	/**
	 * True if the box intersects any of the listed boxes.
	 */
	private boolean isOverlapping(List<Box> nonOverlappingBoxes, Box box) {
		for (Box b : nonOverlappingBoxes) {
			if (isOverlapping(b, box)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rectangle.intersects needs a shared area, so boxes that only touch, such as x 0 to 9 and x
	 * 10 to 19, do not overlap.
	 */
	private boolean isOverlapping(Box b, Box box) {
		Rectangle boxRectangle = new Rectangle(box.getX(), box.getY(), box.getWidth(), box.getHeight());
		Rectangle bRectangle = new Rectangle(b.getX(), b.getY(), b.getWidth(), b.getHeight());
		if (bRectangle.intersects(boxRectangle)) {
			return true;
		}
		return false;
	}

	/**
	 * Also rejects a box whose checksum equals that of a chosen box, even at a distant position.
	 */
	private boolean isOverlappingOrIdentical(List<Box> nonOverlappingBoxes, Box box) {
		for (Box b : nonOverlappingBoxes) {
			Rectangle boxRectangle = new Rectangle(box.getX(), box.getY(), box.getWidth(), box.getHeight());
			Rectangle bRectangle = new Rectangle(b.getX(), b.getY(), b.getWidth(), b.getHeight());
			if (bRectangle.intersects(boxRectangle)) {
				return true;
			}
			if (b.getChecksum() == box.getChecksum()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Weighted 3 by 3 average with the centre counted 16 times. Example: centre 100 and eight
	 * neighbours at 200 give (1600 + 1600) / 24 = 133; at a corner only 3 neighbours count and the
	 * divisor is 19.
	 */
	private int adjustedBrightness(BufferedImage image, int x, int y) {
		int total = 0;
		int noValues = 0;
		int cb = brightness(image.getRGB(x, y));
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				int xc = x+dx;
				int yc = y+dy;
				if (xc < 0 || yc < 0  || xc >= image.getWidth() || yc >= image.getHeight()) {
					continue;
				}
				if (dy == 0 && dx == 0) {
					total += (cb)*16;
					noValues += 16;
				} else {
					int b = brightness(image.getRGB(xc, yc));
					total += b;
					noValues++;
				}
			}
		}
		return total/noValues;
	}

	/**
	 * Stores each box's score for a template placed with its top-left at (x, y).
	 */
	public void evaluateBoxes(BufferedImage capture, List<Box> boxes, int x, int y) {
		for (Box box : boxes) {
			int match = evaluateBox(capture, box, x, y);
			box.setMatch(match);
		}
	}

	/**
	 * Scores a box at its place for a template at (x, y): 4 if its pairs match within freedomMin
	 * of that place, 2 within the wide horizontal or vertical window at freedomLevel 1 or more, 1
	 * within the full square at level 2, else 0. With freedomMin 3 and freedomMax 201 the tiers
	 * test 9, 603 each and 40401 positions.
	 */
	private int evaluateBox(BufferedImage capture, Box box, int x, int y) {
		BufferedImage imageCut = box.getImage();

		int xc = x + box.getX();
		int yc = y + box.getY();

		if (xc < 0 || yc < 0 || xc + imageCut.getWidth() > capture.getWidth() || yc + imageCut.getHeight() > capture.getHeight()) {
			return 0;
		}

		if (box.getDerivatives() == null) {
			return 0;
		}

		//Accurate check:
		int xcSubimage = (freedomMin-1)/2;
		int ycSubimage = (freedomMin-1)/2;
		if (verifyRectangle(capture, box.getDerivatives(), xc - xcSubimage, yc - ycSubimage, freedomMin, freedomMin, mode)) {
			return 4;
		}

		//Relax for horizontal changes in image:
		if (freedomLevel >= 1) {
			xcSubimage = (freedomMax-1)/2;
			ycSubimage = (freedomMin-1)/2;
			if (verifyRectangle(capture, box.getDerivatives(), xc - xcSubimage, yc - ycSubimage, freedomMax, freedomMin, mode)) {
				return 2;
			}
			//Relax for vertical changes in image:
			xcSubimage = (freedomMin-1)/2;
			ycSubimage = (freedomMax-1)/2;
			if (verifyRectangle(capture, box.getDerivatives(), xc - xcSubimage, yc - ycSubimage, freedomMin, freedomMax, mode)) {
				return 2;
			}
		}

		//Relax for horizontal and vertical changes at the same time in two directions
		if (freedomLevel >= 2) {
			xcSubimage = (freedomMax-1)/2;
			ycSubimage = (freedomMax-1)/2;
			if (verifyRectangle(capture, box.getDerivatives(), xc - xcSubimage, yc - ycSubimage, freedomMax, freedomMax, mode)) {
				return 1;
			}
		}

		return 0;
	}

	/**
	 * The target box counts 4 without testing, since the position was found through it; every
	 * other box is scored by validateBox, so n boxes score at most 4n.
	 */
	private int validateBoxes(BufferedImage capture, List<Box> boxes, int mode, int x, int y) {
		Box targetBox = getTargetBox(boxes);
		if (targetBox == null) {
			return 0;
		}

		int match = 0;
		for (Box box : boxes) {
			if (box == targetBox) {
				match += 4;
				continue;
			}
			match += validateBox(capture, targetBox, box, mode, x, y);
		}
		return match;
	}

	private int validateBox(BufferedImage capture, Box targetBox, Box box, int mode, int x, int y) {
		BufferedImage imageCut = box.getImage();

		// Positions are relative to the target box. Example: with the target box at (20, 10) in
		// the template matched at (520, 310) in the capture, a box at (40, 30) is checked at (540,
		// 330).
		int xc = x - targetBox.getX() + box.getX();
		int yc = y - targetBox.getY() + box.getY();

		// A box that would reach past the capture scores 0.
		if (xc < 0 || yc < 0 || xc + imageCut.getWidth() > capture.getWidth() || yc + imageCut.getHeight() > capture.getHeight()) {
			return 0;
		}

		if (box.getDerivatives() == null) {
			return 0;
		}

		//Accurate check:
		int xcSubimage = (freedomMin-1)/2;
		int ycSubimage = (freedomMin-1)/2;
		if (verifyRectangle(capture, box.getDerivatives(), xc - xcSubimage, yc - ycSubimage, freedomMin, freedomMin, mode)) {
			return 4;
		}

		//Relax for horizontal changes in image:
		if (freedomLevel >= 1) {
			xcSubimage = (freedomMax-1)/2;
			ycSubimage = (freedomMin-1)/2;
			if (verifyRectangle(capture, box.getDerivatives(), xc - xcSubimage, yc - ycSubimage, freedomMax, freedomMin, mode)) {
				return 2;
			}
			//Relax for vertical changes in image:
			xcSubimage = (freedomMin-1)/2;
			ycSubimage = (freedomMax-1)/2;
			if (verifyRectangle(capture, box.getDerivatives(), xc - xcSubimage, yc - ycSubimage, freedomMin, freedomMax, mode)) {
				return 2;
			}
		}

		//Relax for horizontal and vertical changes at the same time in two directions
		if (freedomLevel >= 2) {
			xcSubimage = (freedomMax-1)/2;
			ycSubimage = (freedomMax-1)/2;
			if (verifyRectangle(capture, box.getDerivatives(), xc - xcSubimage, yc - ycSubimage, freedomMax, freedomMax, mode)) {
				return 1;
			}
		}
		
		return 0;
	}

	/**
	 * Tries each position column by column and stops at the first with a non-zero pixel score.
	 */
	private boolean verifyRectangle(BufferedImage capture, List<Derivative> derivatives, int x, int y, int width, int height, int mode) {
		for (int xc = x; xc < x+width; xc++) {
			for (int yc=y; yc < y+height; yc++) {
				long match = verifyPixels(xc, yc, derivatives, capture, mode);
				if(match > 0) {
					return true;
				}
			}
		}
		return false;
	}

	public Point waitAndFindImage(BufferedImage imageToFind) {
		// No target area.
		return waitAndFindImage(imageToFind, null);
	}

	/*
	 * Waits for the appearance of a given image, and returns its location.
	 * If the image is not found, returns null.
	 *
	 * The image is search by its defined timeout.
	 *
	 * @param imageToFind The image to find
	 * @return The image location
	 */
	public Point waitAndFindImage(BufferedImage imageToFind, Box targetArea) {
		// Up to timeout * 4 rounds; each takes a capture, searches it, checks time and stop, runs
		// one search() step and sleeps 250 ms. The search time counts against the timeout, so slow
		// searches get fewer rounds. An exception is swallowed and the next round starts at once.
		long startTime = System.currentTimeMillis();
		int maxIterations = timeout * 4;
		for (int i=0; i<maxIterations; i++) {
			try {

				BufferedImage capture = createScreenCapture();
				if (capture == null) {
					return null;
				}

				Point point = findImage(capture, imageToFind, targetArea);
				if (point != null) {
					return point;
				}

				long currentTime = System.currentTimeMillis();
				if (currentTime - startTime >= timeout * 1000) {
					return null;
				}

				if (stop) {
					return null;
				}

				// Runs one step of the configured search items, if any, between tries.
				search();

				sleep(250);

			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Waits for the appearance of any of the given images, and returns when
	 * one of them is found.
	 *
	 * If the image is not found, returns null.
	 *
	 * The image is search by its defined timeout.
	 * @param capture
	 * @param imagesToFind
	 *
	 * @return The image location
	 */
	public Point waitAndFindImages(BufferedImage capture, List<BufferedImage> imagesToFind) {
		// Uses the instance timeout in seconds.
		return waitAndFindImages(timeout, capture, imagesToFind);
	}

	/*
	 * Waits for the appearance of any of the given images, and returns its location.
	 * If no image is found, returns null.
	 *
	 * The image is search by its defined timeout.
	 *
	 * @param noSeconds  Timeout in seconds
	 * @param capture
	 * @param imagesToFind List of images to find
	 * @return The image location
	 */
	private Point waitAndFindImages(int noSeconds, BufferedImage capture, List<BufferedImage> imagesToFind) {
		// The first round searches the capture given; later rounds take new ones. Templates are
		// tried in list order with themselves as the selection, and the first one found wins.
		long startTime = System.currentTimeMillis();
		int maxIterations = noSeconds * 4;
		for (int i=0; i<maxIterations; i++) {
			try {
				if (i > 0) {
					capture = createScreenCapture();
				}
				if (capture == null) {
					return null;
				}

				for(BufferedImage imageToFind : imagesToFind) {


					Box box = new Box(0, 0, imageToFind.getWidth()-1, imageToFind.getHeight()-1);

					Point point = findImage(capture, imageToFind, box);
					if (point != null) {
						return point;
					}
				}


				long currentTime = System.currentTimeMillis();
				if (currentTime - startTime >= noSeconds * 1000) {
					return null;
				}

				if (stop) {
					return null;
				}

				search();

				sleep(250);

			} catch (Exception e) {
			}
		}
		return null;
	}

	/*
	 * @return True, if there is a search item left to operate on.
	 */
	public boolean isSearchEnabled() {
		// Items remain while the index lies inside the list; an empty or unset list disables
		// search().
		if (searchItems != null && currentSearchItemIndex < searchItems.size()) {
			return true;
		}
		return false;
	}

	/**
	 * Runs one step of the search sequence and moves the index. An image item is clicked when
	 * found, and the index advances only when it is not found. Key and scroll items act, then
	 * advance when the screen did not change. In 2D mode odd items advance after every step.
	 * Example with [scroll down, scroll right] in 2D: down repeats while the screen changes, then
	 * one scroll right, then down again. Indexes wrap to 0 after the last item.
	 */
	private boolean search() {
		if (!isSearchEnabled()) {
			return false;
		}
		SearchItem searchItem = searchItems.get(currentSearchItemIndex);

		if (searchItem.isImage()) {
			BufferedImage imageToFind = searchItem.getImage();

			BufferedImage capture = createScreenCapture();
			if (capture == null) {
				return false;
			}

			// false keeps the shared last position unchanged.
			boolean moved = mouseMove(capture, imageToFind, false);
			if (!moved) {

				if (currentSearchItemIndex >= searchItems.size() - 1) {
					currentSearchItemIndex = 0;
				} else {
					currentSearchItemIndex++;
				}
			} else {
				// Left click at the found image's centre.
				robot.mousePress(InputEvent.BUTTON1_MASK);
				robot.mouseRelease(InputEvent.BUTTON1_MASK);
				try {Thread.sleep(250);} catch (InterruptedException e) {}

				// In 2D search, odd items always move on to the next item
				if (search2d && currentSearchItemIndex % 2 == 1) {
					if (currentSearchItemIndex >= searchItems.size()-1) {
						currentSearchItemIndex = 0;
					} else {
						currentSearchItemIndex++;
					}
				}
			}
		} else if (searchItem.isKeys()) {
			BufferedImage lastCapture = createScreenCapture();
			if (lastCapture == null) {
				return false;
			}

			// Keys use the write syntax, with bracket tokens for special keys.
			write(searchItem.getKeys());
			try {Thread.sleep(250);} catch (InterruptedException e) {}

			if (search2d && currentSearchItemIndex % 2 == 1) {
				if (currentSearchItemIndex >= searchItems.size()-1) {
					currentSearchItemIndex = 0;
				} else {
					currentSearchItemIndex++;
				}
			} else {
				//Check if there was a change in the screen after the press, if not then goto next item:
				BufferedImage capture = createScreenCapture();
				if (capture == null) {
					return false;
				}
				// An unchanged screen means the keys had no visible effect, so the next item is
				// taken.
				boolean same = isIdentical(lastCapture, capture, maxPixelsDiff);
				if (same) {
					//Goto next point
					if (currentSearchItemIndex >= searchItems.size() - 1) {
						currentSearchItemIndex = 0;
					} else {
						currentSearchItemIndex++;
					}
				}
			}
		} else {
			BufferedImage lastCapture = createScreenCapture();
			if (lastCapture == null) {
				return false;
			}

			// As with Robot.mouseWheel, positive steps scroll down and negative steps up.
			robot.mouseWheel(searchItem.getScrollSteps());
			try {Thread.sleep(250);} catch (InterruptedException e) {}

			if (search2d && currentSearchItemIndex % 2 == 1) {
				if (currentSearchItemIndex >= searchItems.size()-1) {
					currentSearchItemIndex = 0;
				} else {
					currentSearchItemIndex++;
				}
			} else {
				//Check if there was a change in the screen after the scroll, if not then goto next item:
				BufferedImage capture = createScreenCapture();
				if (capture == null) {
					return false;
				}
				boolean same = isIdentical(lastCapture, capture, maxPixelsDiff);
				if (same) {
					//Goto next point
					if (currentSearchItemIndex >= searchItems.size() - 1) {
						currentSearchItemIndex = 0;
					} else {
						currentSearchItemIndex++;
					}
				}
			}
		}

		return true;
	}

	/*
	 * Waits for the given image to disappear from the main screen.
	 *
	 * @param imageToFind The image to disappear
	 *
	 * @return True for success, else False
	 */
	public boolean waitNot(BufferedImage imageToFind) {
		// Takes the first capture here; false if it fails.
		BufferedImage capture = createScreenCapture();
		if (capture == null) {
			return false;
		}
		return waitNot(timeout, capture, imageToFind, null);
	}

	/*
	 * Waits for the given image to disappear from a given box region in the main screen.
	 *
	 * @param imageToFind The image to disappear
	 * @param targetArea The customized region of the main screen
	 *
	 * @return True for success, else False
	 */
	public boolean waitNot(BufferedImage imageToFind, Box targetArea) {
		BufferedImage capture = createScreenCapture();
		if (capture == null) {
			return false;
		}
		return waitNot(timeout, capture, imageToFind, targetArea);
	}

	/*
	 * Waits for the given image to disappear from a given box region in the main screen.
	 *
	 * @param noSeconds Timeout in seconds
	 * @param imageToFind The image to disappear
	 * @param verifyBox The customized region of the main screen
	 *
	 * @return True for success, else False
	 */
	private boolean waitNot(int noSeconds, BufferedImage capture, BufferedImage imageToFind, Box verifyBox) {
		// True on the first round the template is not found; false after the timeout, on stop or
		// on a failed capture.
		long startTime = System.currentTimeMillis();
		int maxIterations = noSeconds * 4;
		for (int i=0; i<maxIterations; i++) {
			try {
				if (i > 0) {
					capture = createScreenCapture();
				}
				if (capture == null) {
					return false;
				}

				Point point = findImage(capture, imageToFind, verifyBox);
				if (point == null) {
					return true;
				}

				long currentTime = System.currentTimeMillis();
				if (currentTime - startTime >= noSeconds * 1000) {
					return false;
				}

				if (stop) {
					return false;
				}

				search();

				sleep(250);

			} catch (Exception e) {
			}
		}
		return false;
	}

	/*
	 * Search for a given image in the main screen, and if it is found, moves the mouse
	 * to its center.
	 *
	 * @param imageToFind The image to move to
	 *
	 * @return True if image was found & moved, else False
	 */
	public boolean mouseMove(BufferedImage imageToFind) {
		// Moves to the template centre and updates the shared last position.
		BufferedImage capture = createScreenCapture();
		if (capture == null) {
			return false;
		}
		return mouseMove(capture, imageToFind, true);
	}

	/*
	 * Search for a given image in the main screen, and if it is found, moves the mouse
	 * to its center.
	 *
	 * @param imageToFind The image to move to
	 *
	 * @return True if image was found & moved, else False
	 */
	public boolean mouseMove(BufferedImage capture, BufferedImage imageToFind) {
		return mouseMove(capture, imageToFind, true);
	}

	/*
	 * Search for a given image in the main screen, and if it is found, moves the mouse
	 * to its center.
	 *
	 * The default image search box is the entire main screen.
	 *
	 * @param imageToFind The image to move to
	 * @param modifyLast Whether modifying the last mouse location
	 *
	 * @return True if image was found & moved, else False
	 */
	private boolean mouseMove(BufferedImage capture, BufferedImage imageToFind, boolean modifyLast) {
		// Searches without a target area; false when not found.
		Point point = findImage(capture, imageToFind);
		if (point == null) {
			return false;
		}

		// Integer division happens first. Example: width 31 gives 15, and matchRatio 1.5 then
		// gives 22 after truncation.
		double relativePosX = imageToFind.getWidth()/2;
		double relativePosY = imageToFind.getHeight()/2;

		mouseMove((int)point.getX() + (int)(relativePosX*matchRatio), (int)point.getY() + (int)(relativePosY*matchRatio), modifyLast);

		return true;
	}

	/*
	 * Move the mouse pointer to an absolute location in the main screen.
	 *
	 * @param  p  The location to move to.
	 */
	public void mouseMove(Point p) {
		// Coordinates are truncated to ints.
		mouseMove((int) p.getX(), (int) p.getY());
	}

	/*
	 * Move the mouse pointer to an absolute location in the main screen.
	 *
	 * @param  x  The X value in pixels.
	 * @param  y  The Y value in pixels.
	 */
	public void mouseMove(int x, int y) {
		// Relative to the region, if set; updates the last position.
		mouseMove(x, y, true);
	}

	/*
	 * Move the mouse pointer by a relative location to its previous location in the main screen.
	 *
	 * @param  dx The X distance in pixels.
	 * @param  dy The Y distance in pixels.
	 */
	public void mouseMoveRelative(int dx, int dy) {
		// The last position already holds the region offset, so this moves by the distance without
		// adding the region again; screen scaling and origin are still applied in
		// mouseMoveFullScreen.
		lastX += dx;
		lastY += dy;
		mouseMoveFullScreen(lastX, lastY);
	}

	/**
	 * Turns a region-relative point into a full-screen one the same way mouseMove does, without
	 * moving.
	 */
	public Point getActualLocation(Point p) {
		int nextX;
		int nextY;
		if (regionX != -1 && regionY != -1) {
			nextX = (int)p.getX()+regionX;
			nextY = (int)p.getY()+regionY;
		} else {
			nextX = (int)p.getX();
			nextY = (int)p.getY();
		}
		return new Point(nextX, nextY);
	}

	/**
	 * Adds the region offset when regionX and regionY are set, moves, and stores the resulting
	 * point as the last position when modifyLast is set.
	 */
	private void mouseMove(int x, int y, boolean modifyLast) {
		int nextX;
		int nextY;

		if (regionX != -1 && regionY != -1) {
			nextX = x+regionX;
			nextY = y+regionY;
		} else {
			nextX = x;
			nextY = y;
		}
		mouseMoveFullScreen(nextX, nextY);

		if (modifyLast) {
			lastX = nextX;
			lastY = nextY;
		}
	}

	/*
	 * Move the mouse pointer to an absolute location in the FULL screen,
	 * i.e. a region is ignored.
	 *
	 * @param  x  The X value in pixels.
	 * @param  y  The Y value in pixels.
	 */
	private void mouseMoveFullScreen(int x, int y) {

		// Maps the point from display-mode pixels to configuration bounds, adds the desktop
		// origin, then moves either in one jump with a 50 ms pause or in eased steps; a full
		// capture afterwards refreshes lastScreenCapture and the screen bounds.
		Point adjustedLocation = adjustLocationFromScreenBounds(x, y);
		int nextX = (int)adjustedLocation.getX();
		int nextY = (int)adjustedLocation.getY();

		nextX += startScreenX;
		nextY += startScreenY;


		if (animateCursor) {
			Point location = null;
			try {
				PointerInfo pi = MouseInfo.getPointerInfo();
				location = pi.getLocation();
			} catch (Exception ex) {
				// Without pointer information the cursor jumps straight to the target.
				robot.mouseMove(nextX, nextY);
				return;
			}

			int deltaX = nextX-(int)location.getX();
			int deltaY = nextY-(int)location.getY();
			// Fractions of the way along the path. Example: from (0, 0) to (100, 0) the cursor
			// visits x 3, 12, 25, 41, 59, 75, 88, 97 and 100, with 25 ms before each step after
			// the first, 200 ms in all.
			double[] delta = new double[] {0.03, 0.12, 0.25, 0.41, 0.59, 0.75, 0.88, 0.97, 1};

			for(double d : delta) {
				if (d > 0.05) {
					// Slow down only after initial motion
					sleep(25);
				}
				robot.mouseMove( (int)(location.getX()+deltaX*d), (int)(location.getY()+deltaY*d));
			}

		} else {
			robot.mouseMove(nextX, nextY);
			// Sleep a bit after a mouse move, to allow the UI to respond
			sleep(50);
		}

		// Capture the screen once after the cursor has moved
		createScreenCapture();
}

	/**
	 * Walks the screens in screenBoundsList order, placed side by side from x 0 in display-mode
	 * widths, and scales the point on the screen it falls on to that screen's bounds. Example: a
	 * 3840 by 2160 display with 1920 by 1080 bounds maps (1000, 600) to (500, 300). A point past
	 * all screens is returned unchanged, and y is scaled without an offset.
	 */
	private Point adjustLocationFromScreenBounds(int x, int y) {
		int actualX = 0;
		int nextX = x;
		int nextY = y;
		int remainingX = x;

		if (screenBoundsList == null) {
			fullScreenCaptureSize(); // Recalculate screen sizes
		}

		if (screenBoundsList != null) {
			for (ScreenBounds screenBound : screenBoundsList) {
				int actualWidth = (int) screenBound.getFullScreenBounds().getWidth();
				int actualHeight = (int) screenBound.getFullScreenBounds().getHeight();

				if (x >= actualX && x < actualX+actualWidth) {
					//point is on the current screen:
					int virtualWidth = (int) screenBound.getDefaultScreenBounds().getWidth();
					int virtualHeight= (int) screenBound.getDefaultScreenBounds().getHeight();
					remainingX = x - actualX;

					//Adjust the virtual location to fit the actual location:
					nextX = actualX + (remainingX*virtualWidth)/actualWidth;
					nextY = (y*virtualHeight)/actualHeight;

					return new Point(nextX, nextY);
				}

				actualX += actualWidth;
			}
		}

		return new Point(nextX, nextY);
	}

	/*
	 * @return The current region in use (exclude default full screen) */
	public Rectangle getRegion() {
		// All -1 when no region is set.
		return new Rectangle(regionX, regionY, regionWidth, regionHeight);
	}

	/*
	 * Defines the customer's region to the full user screen.
	 *
	 * @return The text region representation in use
	 */
	public String setRegion() {
		// Resets to the full screen.
		return setRegion(new Rectangle(-1, -1, -1, -1));
	}

	/*
	 * Defines a customer's region in which VizionEngine will work with.
	 *
	 * @param region The region to set, all values -1 to set it to full screen.
	 *
	 * @return The text region representation in use
	 */
	public String setRegion(Rectangle region) {
		// Coordinates are truncated to ints and echoed as "x y width height".
		regionX = (int) region.getX();
		regionY = (int) region.getY();
		regionWidth = (int) region.getWidth();
		regionHeight = (int) region.getHeight();
		return Integer.toString(regionX) + " " + Integer.toString(regionY) + " " + Integer.toString(regionWidth) + " " + Integer.toString(regionHeight);
	}

	/*
	 * Defines a customer's region in which VizionEngine will work with.
	 *
	 * @param x The top-left corner X
	 * @param y The top-left corner Y
	 * @param width The region width
	 * @param height THe region height
	 *
	 * @return The text region representation in use
	 */
	public String setRegion(int x, int y, int width, int height) {
		// No checks; -1 in any value disables cropping.
		regionX = x;
		regionY = y;
		regionWidth = width;
		regionHeight = height;
		return Integer.toString(regionX) + " " + Integer.toString(regionY) + " " + Integer.toString(regionWidth) + " " + Integer.toString(regionHeight);
	}

	/**
	 * Uses the laid-out position and size of the numbered screen from getScreenSizes.
	 */
	public String setRegion(int screenNo) {
		
		CompareableRectangle box = getScreenSize(screenNo);
		
		regionX = (int)box.getX();
		
		regionY = (int)box.getY();
		
		regionWidth = (int)box.getWidth();
		
		regionHeight = (int)box.getHeight();
		
		String region = Integer.toString(regionX) + " " + Integer.toString(regionY) + " " + Integer.toString(regionWidth) + " " + Integer.toString(regionHeight);

		return region;
	}

	/**
	 * Includes the region offset of the move that set it.
	 */
	public Point getLastPosition() {
		
		return new Point(VizionEngine.lastX, VizionEngine.lastY);
	}

	public BufferedImage imageFromText(String text) {
		
		// Trimmed to the text's inked area.
		return imageFromText(text, true);
	}

	private BufferedImage imageFromText(String text, boolean trimFrame) {
		
		// Renders with the current font settings.
		return imageFromText(text, trimFrame, createCurrentFont());
	}

	/**
	 * Measures the text on a throwaway 10 by 10 image, then draws it black on white at the
	 * baseline in an image exactly as wide as the text advance and as tall as the line height.
	 * Example: text 42 pixels wide in a 16 pixel line gives a 42 by 16 image before trimming. Any
	 * error, including empty text or a one-colour result when trimming, gives null.
	 */
	private BufferedImage imageFromText(String text, boolean trimFrame, Font resultFont) {

		try {
			// Render with the desktop font hints so the text looks as it does on screen

			BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = image.createGraphics();
			Toolkit tk = Toolkit.getDefaultToolkit();
			@SuppressWarnings("unchecked")
			Map<?, ?> desktopHints = (Map<?, ?>) tk.getDesktopProperty("awt.font.desktophints");
			if (desktopHints != null) {
				g2.addRenderingHints(desktopHints);
			}
			g2.setFont(resultFont);
			FontMetrics fm = g2.getFontMetrics();
			int width = fm.stringWidth(text);
			int height = fm.getHeight();
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			g2.dispose();
			g2 = image.createGraphics();
			if (desktopHints != null) {
				g2.addRenderingHints(desktopHints);
			}
			g2.setColor(Color.WHITE);
			g2.fillRect(0, 0, image.getWidth(), image.getHeight());
			g2.setFont(resultFont);
			fm = g2.getFontMetrics();
			// Drawing at the ascent puts the top of the line at y 0, so untrimmed glyphs all share
			// the same top row.
			int ascent = fm.getAscent();
			g2.setColor(Color.BLACK);
			g2.drawString(text, 0, ascent);
			g2.dispose();

			if (trimFrame == false) {
				return image;
			} else {
				return trimFrame(image);
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Converts the size in points to pixels at the screen resolution. Example: 10 points at 96
	 * dots per inch give round(13.33) = 13 pixels; at 72 it stays 10. Kerning and underline are
	 * added through text attributes only when set.
	 */
	private Font createCurrentFont() {


		int screenRes = Toolkit.getDefaultToolkit().getScreenResolution();
		
		int actualFontSize = (int) Math.round(currentFontSize * screenRes / 72.0);
		
		Font resultFont = new Font(currentFontName, currentFontStyle, actualFontSize);
		
		if (currentFontKerning || currentFontUnderline) {
			Hashtable<TextAttribute, Object> map = new Hashtable<TextAttribute, Object>();
			if (currentFontKerning) {
				map.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
			}
			if (currentFontUnderline) {
				map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
			}
			resultFont = resultFont.deriveFont(map);
		}
		
		return resultFont;
	}

	/**
	 * Recognises text in an image: the capture is framed in its own background colour, single
	 * glyphs are found across it, the hits are sorted and joined into text, and the result is
	 * optionally verified by searching for the whole rendered text. The read sensitivity replaces
	 * the normal one during the glyph searches and is put back before returning. Null means
	 * nothing was read.
	 */
	public String read(BufferedImage capture) {
		
		Color backgroundColor = detectBackgroundColor(capture);
		
		// A 20 pixel border of background colour gives room to match glyphs that touch the capture
		// edge.
		capture = frameImage(capture, backgroundColor, 20);
		
		String ocrChars = readCharacters;
		
		int oldSensitivity = sensitivity;
		
		sensitivity = readSensitivity;
		
		List<ReadChar> readChars = new ArrayList<ReadChar>();
		
		if (characters == null || characters.length() == 0) {
		

			// Without a glyph set, each read character is rendered untrimmed and searched for in
			// tolerant mode 1 without the reverse check.
			for (int i = 0; i < ocrChars.length(); i++) {

				char nextOcrChar = ocrChars.charAt(i);

				String nextOcrString = Character.toString(nextOcrChar);

				BufferedImage imageToFind = imageFromText(nextOcrString, false);
				
				if (imageToFind == null) {

					sensitivity = oldSensitivity;

					return null;
				}

				// Centre (0, 0) and all matches, so every hit comes back sorted by distance from
				// the top-left corner.
				List<Match> matches = findImages(capture, imageToFind, 1, false, 0, 0, true);

				int changes = countChanges(imageToFind);

				for (Match match : matches) {

					readChars.add(new ReadChar(nextOcrChar, match.getX(), match.getY(), imageToFind.getWidth(), changes));
				}
			}

			// Untrimmed glyphs share a top row, so hits on one text line have the same y; only
			// hits at the most frequent y are kept. Example: 12 hits at y 25 and 3 at y 26 keep
			// the 12.
			Hashtable<Integer, Integer> yHash = new Hashtable<Integer, Integer>();

			for (ReadChar readChar : readChars) {

				Integer currentCount = yHash.get(readChar.getY());

				if (currentCount == null) {

					yHash.put(readChar.getY(), 1);

				} else {

					yHash.put(readChar.getY(), currentCount + 1);
				}
			}

			int commonY = 0;

			int commonYCount = 0;

			Enumeration<Integer> enumerationY = yHash.keys();

			while (enumerationY.hasMoreElements()) {

				Integer nextY = enumerationY.nextElement();

				Integer nextYCount = yHash.get(nextY);

				// A tie keeps whichever y the hashtable enumerates first.
				if (nextYCount > commonYCount) {

					commonY = nextY;

					commonYCount = nextYCount;
				}
			}

			List<ReadChar> correctReadChars = new ArrayList<ReadChar>();

			for (ReadChar readChar : readChars) {

				if (readChar.getY() == commonY) {

					correctReadChars.add(readChar);
				}
			}

			readChars = correctReadChars;	
			
		} else {
			
			// With a glyph set, each stored glyph image is searched in the current mode, and no
			// line filter is applied.
			for (int i = 0; i < characters.length(); i++) {

				char nextOcrChar = characters.charAt(i);

				BufferedImage imageToFind = characterImages.get(i);
				
				
				List<Match> matches = findImages(capture, imageToFind, mode, false, 0, 0, true);

				int changes = countChanges(imageToFind);

				for (Match match : matches) {

					readChars.add(new ReadChar(nextOcrChar, match.getX(), match.getY(), imageToFind.getWidth(), changes));
				}
			}			
		}

		// No hits at all means nothing could be read.
		if (readChars.size() == 0) {

			sensitivity = oldSensitivity;

			return null;
		}

		// Sorted by ReadChar's own ordering; the joining methods treat neighbouring entries as
		// candidates for consecutive characters.
		Collections.sort(readChars);

		String text;

		if (characters == null || characters.length() == 0) {
			
			text = readText(capture, readChars);
			
		} else {
			
			text = readTextUsingCharacters(capture, readChars);
		}

		sensitivity = oldSensitivity;

		if (text == null || text.length() == 0) {

			return null;
		}

		// Renders the recognised text, trimmed, and requires it to be found in pixel mode with
		// itself as the selection; otherwise null.
		if (verifyReadText) {

			BufferedImage imageToFind = imageFromText(text);

			Box box = new Box(0, 0, imageToFind.getWidth() - 1, imageToFind.getHeight() - 1);

			Point point = findImage(capture, imageToFind, box, 0);

			if (point == null) {

				return null;
			}
		}

		return text;
	}

	/**
	 * Chains glyph hits greedily: from each hit, the next 9 hits are tried as the following
	 * character by rendering the text so far plus both characters, first without and then with a
	 * space, and scoring it at the first character's position with verify. The best score of at
	 * least readSensitivity wins, ties going to the glyph with more brightness changes, and the
	 * scan jumps to the winning hit. A hit with no fitting successor is dropped.
	 */
	private String readText(BufferedImage capture, List<ReadChar> readChars) {

		if (readChars.size() == 1) {

			ReadChar c1 = readChars.get(0);

			return "" + c1.getCharacter();
		}

		String currentText = "";

		ReadChar firstChar = null;

		ReadChar remainingChar = null;

		for (int index = 0; index < readChars.size(); index++) {

			ReadChar c1 = readChars.get(index);

			String bestText = null;

			double bestMatch = 0;
			
			ReadChar bestRemainingChar = null;

			int bestNextIndex = 0;

			int bestChanges = 0;
			
			for (int nextIndex = index + 1; nextIndex < index + 10 && nextIndex < readChars.size(); nextIndex++) {

				ReadChar c2 = readChars.get(nextIndex);

				// First try without a space ...
				
				String text = currentText + c1.getCharacter() + c2.getCharacter();

				int x = c1.getX();

				int y = c1.getY();
				
				// Once text has started, its first character anchors the position, since the
				// rendered image holds the whole text.
				if (firstChar != null) {

					x = firstChar.getX();
					
					y = firstChar.getY();
				}
				
				BufferedImage imageToFind = imageFromText(text, false);
				
				// verify returns a percentage. Example: scores 9900 and 9800 give 98.5, which
				// passes a readSensitivity of 98.
				double match = verify(capture, imageToFind, x, y, true, 1, readSensitivity);
 
				if (match >= readSensitivity && (match > bestMatch || (match == bestMatch && c2.getChanges() > bestChanges))) {

					bestText = currentText + c1.getCharacter();
					
					bestRemainingChar = c2;
					
					bestMatch = match;

					bestNextIndex = nextIndex;

					bestChanges = c2.getChanges();
					
				} else {
				
					// Try with a space ...
					
					text = currentText + c1.getCharacter() + " " + c2.getCharacter();

					imageToFind = imageFromText(text, false);
					
					match = verify(capture, imageToFind, x, y, true, 1, readSensitivity);
					
					if (match >= readSensitivity && (match > bestMatch || (match == bestMatch && c2.getChanges() > bestChanges))) {

						bestText = currentText + c1.getCharacter() + " ";

						bestRemainingChar = c2;

						bestMatch = match;

						bestNextIndex = nextIndex;

						bestChanges = c2.getChanges();
					}
				
				}
			}
			
			if (bestText != null) {
				
				currentText = bestText;

				remainingChar = bestRemainingChar;
				
				if (firstChar == null) {

					firstChar = c1;
				}
				
				// The loop's increment lands on the winning hit next.
				index = bestNextIndex - 1;
			}
		}

		// The last accepted successor has not been appended yet.
		if (remainingChar != null) {
			currentText += remainingChar.getCharacter();
		}

		return currentText;
	}

	/**
	 * Same chaining with a glyph set, but a pair is accepted as soon as findTextAI finds the text
	 * so far plus both characters anywhere in the capture; no spaces are tried and the first
	 * fitting successor wins.
	 */
	private String readTextUsingCharacters(BufferedImage capture, List<ReadChar> readChars) {
		
		if (readChars.size() == 1) {

			ReadChar c1 = readChars.get(0);

			return "" + c1.getCharacter();
		}

		String currentText = "";
		
		ReadChar remainingChar = null;
		
		for (int index = 0; index < readChars.size(); index++) {

			ReadChar c1 = readChars.get(index);
	
			for (int nextIndex = index + 1; nextIndex < index + 10 && nextIndex < readChars.size(); nextIndex++) {
				
				ReadChar c2 = readChars.get(nextIndex);
				
				String text = currentText + c1.getCharacter() + c2.getCharacter();
				
				Point point = findTextAI(capture, text);
				
				if (point != null) {
					
					currentText += c1.getCharacter();
					
					remainingChar = c2;
				
					index = nextIndex - 1;
					
					break;
				}
			}
		}
		
		if (remainingChar != null) {
			currentText += remainingChar.getCharacter();
		}
			
		
		return currentText;
	}

	/**
	 * Cuts off border rows and columns that match the colour of their corner pixel. Example: a 50
	 * by 20 image with 2 blank rows on top and 3 at the bottom becomes 50 by 15 if no columns are
	 * blank. A one-colour image leaves no size, and getSubimage throws.
	 */
	public static BufferedImage trimFrame(BufferedImage image) {

		int width = image.getWidth();
		int height = image.getHeight();

		int topRows = countBlankTopRows(image);
		int bottomRows = countBlankBottomRows(image);
		int leftColumns = countBlankLeftColumns(image);
		int rightColumns = countBlankRightColumns(image);

		int newWidth = width - leftColumns - rightColumns;
		int newHeight = height - topRows - bottomRows;

		return image.getSubimage(leftColumns, topRows, newWidth, newHeight);
	}

	/**
	 * Counts full rows from the top equal in colour to the top-left pixel.
	 */
	private static int countBlankTopRows(BufferedImage image) {

		int count = 0;

		int width = image.getWidth();
		int height = image.getHeight();

		int firstColor = image.getRGB(0, 0);

		for (int y = 0; y < height; y++) {

			for (int x = 0; x < width; x++) {

				int color = image.getRGB(x, y);

				if (color != firstColor) {

					return count;
				}
			}

			count++;
		}

		return count;
	}

	/**
	 * Same from the bottom, against the bottom-left pixel.
	 */
	private static int countBlankBottomRows(BufferedImage image) {

		int count = 0;

		int width = image.getWidth();
		int height = image.getHeight();

		int firstColor = image.getRGB(0, height - 1);

		for (int y = height - 1; y >= 0; y--) {

			for (int x = 0; x < width; x++) {

				int color = image.getRGB(x, y);

				if (color != firstColor) {

					return count;
				}
			}

			count++;
		}

		return count;
	}

	/**
	 * Counts columns from the left against the top-left pixel.
	 */
	private static int countBlankLeftColumns(BufferedImage image) {

		int count = 0;

		int width = image.getWidth();
		int height = image.getHeight();

		int firstColor = image.getRGB(0, 0);

		for (int x = 0; x < width; x++) {

			for (int y = 0; y < height; y++) {

				int color = image.getRGB(x, y);

				if (color != firstColor) {

					return count;
				}
			}

			count++;
		}

		return count;
	}

	/**
	 * Counts columns from the right against the top-right pixel.
	 */
	private static int countBlankRightColumns(BufferedImage image) {

		int count = 0;

		int width = image.getWidth();
		int height = image.getHeight();

		int firstColor = image.getRGB(width - 1, 0);

		for (int x = width - 1; x >= 0; x--) {

			for (int y = 0; y < height; y++) {

				int color = image.getRGB(x, y);

				if (color != firstColor) {

					return count;
				}
			}

			count++;
		}

		return count;
	}

	/**
	 * Finds the first glyph of the text anywhere, then for each hit looks for every following
	 * glyph in a window to its right: the window starts half a glyph right of the previous one and
	 * half the first glyph's height above, is twice the glyph width plus 20 wide and twice the
	 * first glyph's height tall. Hits where every glyph is found survive. Example: a 10 by 16
	 * first glyph at (100, 50) puts the second glyph's window at (105, 42), 32 pixels tall.
	 */
	private Point findTextAI(BufferedImage capture, String textToFind) {
		
		try {
		
			List<BufferedImage> imagesToFind = textToImages(textToFind);
		
			if (imagesToFind.size() == 0) {

				return null;
			}
		
			BufferedImage firstImage = imagesToFind.get(0);
			
			List<Point> points = findImages(capture, firstImage);
			
			if (points.size() == 0) {

				return null;
			}

			boolean currentDoubleCheck = doubleCheck;
			
			// The reverse check is switched off during the chaining and restored afterwards.
			doubleCheck = false;

			int height = firstImage.getHeight() * 2;

			List<Point> remainingPoints = new ArrayList<Point>();
			
			for (Point point : points) {
				
				int nextX = (int)point.getX() + firstImage.getWidth() / 2;

				int nextY = (int)point.getY() - firstImage.getHeight() / 2;

				boolean allFound = true;

				for (int i = 1; i < imagesToFind.size(); i++) {

					BufferedImage imageToFind = imagesToFind.get(i);
					
					int width = imageToFind.getWidth() * 2 + 20;

					BufferedImage imageCut = getSubimage(capture, nextX, nextY, width, height);

					// A pixel search in the small window with no boxes, starting at its corner,
					// using the instance mode and match index.
					Point p = findImage(imageCut, imageToFind, 0, 0, null, 0);
					
					if (p == null) {
						
						allFound = false;

						break;
					}

					// p is relative to the window, so the next window starts where this glyph was
					// found plus half its width.
					nextX += (int)p.getX() + imageToFind.getWidth() / 2;
				}

				if (allFound) {

					remainingPoints.add(point);
				}
			}

			doubleCheck = currentDoubleCheck;
			
			if (remainingPoints.size() == 0) {

				return null;
			}
			
			if (remainingPoints.size() == 1) {

				return remainingPoints.get(0);
			}

			// With several survivors, indexPosition picks one counting from 1; otherwise the first
			// is returned.
			if (indexPosition > 0 && indexPosition <= remainingPoints.size()) {

				return remainingPoints.get(indexPosition - 1);
			}

			return remainingPoints.get(0);
			
		} catch (Exception e) {

			return null;
		}
	}

	/**
	 * Maps each character to its glyph image by its index in characters; characters without a
	 * glyph are skipped, so "a?b" without a glyph for '?' becomes the glyphs of "ab". An empty
	 * list comes back when there is no glyph set or no text.
	 */
	private List<BufferedImage> textToImages(String text) {

		List<BufferedImage> images = new ArrayList<BufferedImage>();
		
		if (characters == null || characters.length() == 0 || text == null) {
			
			return images;
		}
		
		for (int i = 0; i < text.length(); i++) {

			char c = text.charAt(i);
			
			int index = characters.indexOf(c);
	
			if (index == -1 || characterImages.size() <= index) {
				continue;
			}
			
			images.add(characterImages.get(index));
		}
		
		return images;
	}

	/**
	 * Looks only at border pixels, tracking the darkest and brightest brightness seen and how
	 * often each occurred; the darkest colour wins only when it occurs more often. Example: a
	 * border of 200 white and 40 black pixels gives white. For each extreme the first colour found
	 * at that brightness is returned.
	 */
	public static Color detectBackgroundColor(BufferedImage image) {

		Color lowest = null;
		
		int lowestBrightness = 255;
		
		int noLowest = 0;
		
		
		Color highest = null;
		
		int highestBrightness = 0;
		
		int noHighest = 0;
		
		
		int width = image.getWidth();
		
		int height = image.getHeight();

		for (int y = 0; y < height; y++){

			for (int x = 0; x < width; x++){

				if (y == 0 || y == height - 1 || x == 0 || x == width - 1) {
					
					Color color = new Color(image.getRGB(x, y));
			
					int brightness = brightness(image.getRGB(x, y));
					
					if (brightness == lowestBrightness) {
						
						if (lowest == null) {
							lowest = color;
						}
						
						noLowest++;
						
					} else if (brightness < lowestBrightness) {
						
						lowest = color;
						
						lowestBrightness = brightness;
						
						noLowest = 1;
					}
					
					if (brightness == highestBrightness) {
						
						if (highest == null) {
							
							highest = color;
						}
						
						noHighest++;
						
					} else if (brightness > highestBrightness) {
						
						highest = color;
						
						highestBrightness = brightness;
						
						noHighest = 1;
					}				
				}
			}
		}
		
		if (noLowest > noHighest) {
			return lowest;	
		} 
		
		return highest;
	}

	/**
	 * Returns a new RGB image with the source drawn at (frameWidth, frameWidth). Example: 100 by
	 * 30 with 20 gives 140 by 70. Transparent source pixels end up composited onto the frame
	 * colour.
	 */
	public BufferedImage frameImage(BufferedImage image, Color frameColor, int frameWidth) {
		
		int newWidth = image.getWidth() + frameWidth * 2;
		
		int newHeight = image.getHeight() + frameWidth * 2;
		
		BufferedImage framedImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
		
		Graphics2D g = framedImage.createGraphics();
		
		g.setBackground(frameColor);
		
		g.setColor(frameColor);
		
		g.fillRect(0, 0, newWidth, newHeight);
		
		g.drawImage(image, frameWidth, frameWidth, image.getWidth(), image.getHeight(), null);
		
		g.dispose();
		
		return framedImage;
	}

	/**
	 * Counts up to 9999 changes.
	 */
	public int countChanges(BufferedImage image) {
		
		return countChanges(image, 9999);
	}

	/**
	 * True only with at least one change in each direction, because countChanges returns the
	 * smaller count.
	 */
	public boolean containsChanges(BufferedImage image) {
		
		if (countChanges(image, 1) > 0) {
			
			return true;
		}
		
		return false;
	}

	/**
	 * Counts brightness steps of at least minimumContrast down every column and along every row
	 * and returns the smaller total, capped at maxChanges. Example: a 20 pixel horizontal line on
	 * white gives 40 vertical changes but only 2 horizontal ones, so 2, which fails the 7 change
	 * test in shouldAddBox.
	 */
	public int countChanges(BufferedImage image, int maxChanges) {		
		
		int noChangesVer = 0;

		int noChangesHor = 0;
		
		int min = minimumContrast;

		// Stop counting vertical changes once the limit is reached, then count horizontal ones
		verticalLoop:
		for (int x = 0; x < image.getWidth(); x++){
			
			int lastBrightness = brightness(image.getRGB(x, 0));
			
			for (int y = 1; y < image.getHeight(); y++){

				int brightness = brightness(image.getRGB(x, y));
				
				if (Math.abs(lastBrightness - brightness) >= min) {

					noChangesVer++;
					
					if (noChangesVer >= maxChanges) {
						
						break verticalLoop;
					}
				}
				
				lastBrightness = brightness;
			}
		}		
		
		for (int y = 0; y < image.getHeight(); y++) {

			int lastBrightness = brightness(image.getRGB(0, y));
			
			for (int x = 1; x < image.getWidth(); x++){

				int brightness = brightness(image.getRGB(x, y));

				if (Math.abs(lastBrightness - brightness) >= min) {

					noChangesHor++;
					
					if (Math.min(noChangesVer, noChangesHor) >= maxChanges) {
						
						return maxChanges;
					}
				}
				
				lastBrightness = brightness;
			}
		}
		
		return Math.min(noChangesVer, noChangesHor);
	}

	/**
	 * Captures the region or screen and scores the template at (x, y) in it; 0.0 when the capture
	 * fails.
	 */
	public double verify(BufferedImage imageToFind, int x, int y) {
		
		BufferedImage capture = createScreenCapture();

		if (capture == null) {

			return 0.0;
		}
		
		return verify(capture, imageToFind, x, y);
	}

	/**
	 * Uses the instance double-check and mode settings.
	 */
	public double verify(BufferedImage capture, BufferedImage imageToFind, int x, int y) {

		return verify(capture, imageToFind, x, y, doubleCheck, mode, sensitivity);
	}

	/**
	 * Returns the agreeing share as a percentage from 0 to 100: the forward score divided by 100,
	 * or with double check the sum of forward and reverse scores divided by 200. Example: 9500 and
	 * 8900 give 92.0. Too few pairs in either image, a zero score or any exception gives 0.0.
	 */
	private double verify(BufferedImage capture, BufferedImage imageToFind, int x, int y, boolean doubleCheck, int mode, int sensitivity) {
		
		long match;
		
		try {
			
			List<Derivative> derivatives = getDerivatives(imageToFind);	
			
			if (derivatives.size() < minDerivates) {
				
				return 0.0;
			}
	
			int oldSensitivity = sensitivity;
	
			// A sensitivity of 0 lets verifyPixels run through every pair without failing early,
			// so it reports the plain share of agreeing pixels.
			sensitivity = 0;
			
			match = verifyPixels(x, y, derivatives, capture, mode, sensitivity);
	
			sensitivity = oldSensitivity;
	
			if (match <= 0) {
	
				return 0.0;
			}
									
			if (doubleCheck) {
	
				// Unlike getSubimage, this cut is not clamped, so a template reaching past the
				// capture throws and gives 0.0.
				BufferedImage imageCut = capture.getSubimage(x, y, imageToFind.getWidth(), imageToFind.getHeight());
	
				List<Derivative> imageCutDerivatives = getDerivatives(imageCut);	
				
				if (imageCutDerivatives.size() < minDerivates) {
					
					return 0.0;
				}
								
				sensitivity = 0;
				
				long imageCutMatch = verifyPixels(0, 0, imageCutDerivatives, imageToFind, mode, sensitivity);
	
				sensitivity = oldSensitivity;
	
				if (imageCutMatch == 0) {
					
					return 0.0;
				}
				
				match += imageCutMatch;
				
				return match / 200.0;
			}
			
		} catch (Exception e) {
			
			return 0.00;
		}
		
		return match / 100.0;
	}

	public String getLoadedText() {
		return loadedText;
	}

	/**
	 * While set together with a glyph set, every findImage call searches for this text instead of
	 * its template.
	 */
	public void setLoadedText(String loadedText) {
		this.loadedText = loadedText;
	}

	public String getReadCharacters() {
		return readCharacters;
	}

	public void setReadCharacters(String readCharacters) {
		this.readCharacters = readCharacters;
	}

	public String getCharacters() {
		return characters;
	}

	public void setCharacters(String characters) {
		// Must stay paired by index with characterImages.
		this.characters = characters;
	}

	/**
	 * The live list is returned, so changes by the caller affect reading.
	 */
	public List<BufferedImage> getCharacterImages() {
		return characterImages;
	}

	public void setCharacterImages(List<BufferedImage> characterImages) {
		this.characterImages = characterImages;
	}

	public boolean isVerifyReadText() {
		return verifyReadText;
	}

	public void setVerifyReadText(boolean verifyReadText) {
		this.verifyReadText = verifyReadText;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean isStop() {
		return stop;
	}

	/**
	 * Searches and waits poll this flag; none of them clears it.
	 */
	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public boolean isDoubleCheck() {
		return doubleCheck;
	}

	public void setDoubleCheck(boolean doubleCheck) {
		this.doubleCheck = doubleCheck;
	}

    public int getIndexPosition() {
        return indexPosition;
    }

    /**
     * 1-based; values above 1 make pixel searches collect every match.
     */
    public void setIndexPosition(int indexPosition) {
        this.indexPosition = indexPosition;
    }

    public int getStableScreenTimeout() {
        return stableScreenTimeout;
    }

    public void setStableScreenTimeout(int stableScreenTimeout) {
        this.stableScreenTimeout = stableScreenTimeout;
    }

    public int getStableScreenDelay() {
        return stableScreenDelay;
    }

    public void setStableScreenDelay(int stableScreenDelay) {
        this.stableScreenDelay = stableScreenDelay;
    }

    public boolean isMultithread() {
        return isMultithread;
    }

    /**
     * With false, one thread scans regardless of cpuUsage.
     */
    public void setMultithread(boolean isMultithread) {
        this.isMultithread = isMultithread;
    }

    public int getMaxDelta() {
        return maxDelta;
    }

    /**
     * findImages overwrites this at the start of each scan.
     */
    public void setMaxDelta(int maxDelta) {
        this.maxDelta = maxDelta;
    }

    public int getCurrentDelta() {
        return currentDelta;
    }

    /**
     * Reset to 0 by findImages before each scan.
     */
    public void setCurrentDelta(int currentDelta) {
        this.currentDelta = currentDelta;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Seconds; the wait loops also allow at most timeout * 4 rounds.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getConfirmationLevel() {
        return confirmationLevel;
    }

    /**
     * Percent from 0 to 100.
     */
    public void setConfirmationLevel(int confirmationLevel) {
        this.confirmationLevel = confirmationLevel;
    }

    public int getFreedomLevel() {
        return freedomLevel;
    }

    /**
     * 0 allows only the exact place, 1 the wide row or column windows, 2 the full square.
     */
    public void setFreedomLevel(int freedomLevel) {
        this.freedomLevel = freedomLevel;
    }

    public int getFreedomMin() {
        return freedomMin;
    }

    /**
     * Raises freedomMax too if needed, keeping freedomMin no larger than freedomMax.
     */
    public void setFreedomMin(int freedomMin) {
        this.freedomMin = freedomMin;
        if (this.freedomMin > freedomMax) {
            freedomMax = this.freedomMin;
        }
    }

    public int getFreedomMax() {
        return freedomMax;
    }

    /**
     * Lowers freedomMin too if needed.
     */
    public void setFreedomMax(int freedomMax) {
        this.freedomMax = freedomMax;
        if (this.freedomMax < freedomMin) {
            freedomMin = this.freedomMax;
        }
    }

    public boolean isPreventDoubleMatches() {
        return preventDoubleMatches;
    }

    public void setPreventDoubleMatches(boolean preventDoubleMatches) {
        this.preventDoubleMatches = preventDoubleMatches;
    }

    public int getSensitivity() {
        return sensitivity;
    }

    /**
     * Percent from 0 to 100; 100 tolerates a single mismatch, 0 lets the check run to the end.
     */
    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }

    public int getReadSensitivity() {
        return readSensitivity;
    }

    public void setReadSensitivity(int readSensitivity) {
        this.readSensitivity = readSensitivity;
    }

    public Box getRemovedSelection() {
        return removedSelection;
    }

    /**
     * Boxes overlapping this box are refused by shouldAddBox; lists already in the box cache are
     * not rebuilt when it changes.
     */
    public void setRemovedSelection(Box removedSelection) {
        this.removedSelection = removedSelection;
    }

    /** Reset the removed selection.
     */
    public void resetRemovedSelection() {
        this.removedSelection = null;
    }

    public boolean isAnimateCursor() {
        return animateCursor;
    }

    public void setAnimateCursor(boolean animateCursor) {
        this.animateCursor = animateCursor;
    }

    /**
     * Sets all font settings used to render text templates at once.
     */
    public void setFont(String font, int size, int style,
            boolean kerning, boolean underline) {
        this.currentFontName = font;
        this.currentFontSize = size;
        this.currentFontStyle = style;
        this.currentFontKerning = kerning;
        this.currentFontUnderline = underline;
    }

    public String getCurrentFontName() {
        return currentFontName;
    }

    public void setCurrentFontName(String currentFontName) {
        this.currentFontName = currentFontName;
    }

    public int getCurrentFontSize() {
        return currentFontSize;
    }

    public void setCurrentFontSize(int currentFontSize) {
        this.currentFontSize = currentFontSize;
    }

    public int getCurrentFontStyle() {
        return currentFontStyle;
    }

    public void setCurrentFontStyle(int currentFontStyle) {
        this.currentFontStyle = currentFontStyle;
    }

    public boolean isCurrentFontKerning() {
        return currentFontKerning;
    }

    public void setCurrentFontKerning(boolean currentFontKerning) {
        this.currentFontKerning = currentFontKerning;
    }

    public boolean isCurrentFontUnderline() {
        return currentFontUnderline;
    }

    public void setCurrentFontUnderline(boolean currentFontUnderline) {
        this.currentFontUnderline = currentFontUnderline;
    }

    public int getMaxPixelsDiff() {
        return maxPixelsDiff;
    }

    /**
     * Used by isIdentical, where each differing sampled pixel adds 2.
     */
    public void setMaxPixelsDiff(int maxPixelsDiff) {
        this.maxPixelsDiff = maxPixelsDiff;
    }

    public int getMinDerivates() {
        return minDerivates;
    }

    public void setMinDerivates(int minDerivates) {
        this.minDerivates = minDerivates;
    }

    public int getMaxDerivates() {
        return maxDerivates;
    }

    public void setMaxDerivates(int maxDerivates) {
        this.maxDerivates = maxDerivates;
    }

    public long getMaxNoMatches() {
        return maxNoMatches;
    }

    public void setMaxNoMatches(long maxNoMatches) {
        this.maxNoMatches = maxNoMatches;
    }

    public int getMinimumDerivative() {
        return minimumDerivative;
    }

    public void setMinimumDerivative(int minimumDerivative) {
        this.minimumDerivative = minimumDerivative;
    }

    public int getMinimumContrast() {
        return minimumContrast;
    }

    public void setMinimumContrast(int minimumContrast) {
        this.minimumContrast = minimumContrast;
    }

    public int getCpuUsage() {
        return cpuUsage;
    }

    public void setCpuUsage(int cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    public static boolean isUseBoxesCache() {
        return useBoxesCache;
    }

    /**
     * Static, so it affects every instance; with false, results are still stored but never read.
     */
    public static void setUseBoxesCache(boolean useBoxesCache) {
        VizionEngine.useBoxesCache = useBoxesCache;
    }

    public static int getLastX() {
        return lastX;
    }

    /**
     * Static and shared by every instance; the next search centres on the new value.
     */
    public static void setLastX(int lastX) {
        VizionEngine.lastX = lastX;
    }

    public static int getLastY() {
        return lastY;
    }

    public static void setLastY(int lastY) {
        VizionEngine.lastY = lastY;
    }

    /**
     * The next search starts at the top-left corner.
     */
    public static void resetLastPosition() {
        VizionEngine.lastX = 0;
        VizionEngine.lastY = 0;
    }

    /**
     * Null when the file is missing or cannot be read as an image.
     */
    public BufferedImage loadImage(String path) {
        try {
            File f = new File(path);
            if (!f.exists()) {
                return null;
            }
            return ImageIO.read(f);
        } catch (Exception err) {
        }
        return null;
    }

    /** Sleep until screen changes.
     */
    public boolean waitUntilChange() {
        // Takes a baseline capture and polls every 250 ms until isIdentical reports a difference;
        // false on timeout, stop or a failed capture. Exceptions are swallowed and polling
        // continues.
        BufferedImage img = createScreenCapture();
        if (img == null) {
            return false;
        }
        long currentTime = 0;
        long startTime = System.currentTimeMillis();
        while (true) {
            try {
                sleep(250);
                BufferedImage capture = createScreenCapture();
                if (capture == null) {
                    return false;
                }
                boolean identical = isIdentical(img, capture,
                        maxPixelsDiff);
                if (!identical) {
                    break;
                }
                currentTime = System.currentTimeMillis();
                if (currentTime - startTime >= timeout * 1000) {
                    return false; //timeout reached
                }
                if (stop) {
                    return false; //stop
                }
            } catch (Exception err) {
            }
        }
        return true;
    }

    /**
     * Reading and the loaded-text search fall back to rendered read characters.
     */
    public void clearCharacters() {
        this.characters = null;
        characterImages = new ArrayList<BufferedImage>();
    }

    public List<SearchItem> getSearchItems() {
        return searchItems;
    }

    public void setSearchItems(List<SearchItem> searchItems) {
        // Leaves the index and the 2D flag as they are; setSearch and setSearch2d reset them.
        this.searchItems = searchItems;
    }

    public int getCurrentSearchItemIndex() {
        return currentSearchItemIndex;
    }

    /**
     * No bounds check; an index past the list disables search().
     */
    public void setCurrentSearchItemIndex(int currentSearchItemIndex) {
        this.currentSearchItemIndex = currentSearchItemIndex;
    }

    public void setSearch2d(boolean search2d) {
        this.search2d = search2d;
    }

    public boolean isSearch2d() {
        return search2d;
    }

    /**
     * Disables the search step between waiting rounds.
     */
    public void clearSearch() {
        searchItems = null;
        currentSearchItemIndex = 0;
        search2d = false;
    }

    /**
     * Starts a plain sequence at its first item.
     */
    public void setSearch(ArrayList<SearchItem> items) {
        {
            searchItems = items;
            currentSearchItemIndex = 0;
            search2d = false;
        }
    }

    /**
     * Starts a 2D sequence at its first item; odd items advance after each step.
     */
    public void setSearch2d(ArrayList<SearchItem> items) {
        {
            searchItems = items;
            currentSearchItemIndex = 0;
            search2d = true;
        }
    }

    /**
     * The full capture of all screens, not cut to the region.
     */
    public BufferedImage getLastScreenCapture() {
        return lastScreenCapture;
    }

    public int getScale() {
        return scale;
    }

    /**
     * Percent of template size expected on screen; at values other than 100 the reverse checks are
     * skipped and template offsets shrink.
     */
    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getMaxNoBoxes() {
        return maxNoBoxes;
    }

    /**
     * Lists already in the box cache are not rebuilt when this changes.
     */
    public void setMaxNoBoxes(int maxNoBoxes) {
        this.maxNoBoxes = maxNoBoxes;
    }

    /**
     * Splits the text into plain runs and bracket tokens; plain characters are typed with key
     * events where typeWrite knows them and pasted through the clipboard otherwise, and each token
     * is sent as its special key. Example: "Hi [ENTER]!" types H, i and space, presses Enter, then
     * pastes "!". The write delay follows each run and token.
     */
    public void write(String text) {
        List<String> stringList = splitTextAndSpecial(text);
        for (String val : stringList) {
            if (!val.startsWith("[")) {
                //write string by trying keyboard event first
                for (int i = 0; i < val.length(); i++) {
                    char c = val.charAt(i);
                    if (!typeWrite(c)) {
                        //fall back to paste
                        paste(String.valueOf(c));
                    }
                }
            } else {
                writeSpecial(val); //write special
            }
            writeDelayIfNeeded();
        }
    }

    /** Set text to clipboard and paste.
     */
    public void paste(String text) {
        // Replaces the system clipboard contents, which are not restored.
        writeToClipboard(text);
        pasteClipboard();
    }

    public void copy(String text) {
        writeToClipboard(text);
    }

    /**
     * A backslash takes the next character literally; '[' ends the current run and starts a token,
     * which ']' closes. Example: "a\[b[TAB]c" gives "a[b", "[TAB]" and "c". Text after an unclosed
     * '[' stays one chunk starting with '[', which write hands to writeSpecial.
     */
    private List<String> splitTextAndSpecial(String text) {
        List<String> list = new ArrayList<String>();
        StringBuffer buf = new StringBuffer();
        boolean inSpecial = false;
        boolean escaped = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (escaped) {
                buf.append(c);
                escaped = false;
            } else {
                if (c == '[') {
                    inSpecial = true;
                    if (buf.length() > 0) {
                        list.add(buf.toString());
                    }
                    buf = new StringBuffer();
                    buf.append(c);
                } else if (c == ']' && inSpecial) {
                    inSpecial = false;
                    buf.append(c);
                    list.add(buf.toString());
                    buf = new StringBuffer();
                } else if (c == '\\' && !escaped) {
                    escaped = true;
                } else {
                    buf.append(c);
                }
            }
        }
        if (buf.length() > 0) {
            list.add(buf.toString());
        }
        return list;
    }

    /** Private method writing text to the system clipboard.
     */
    private void writeToClipboard(String s) {
        // With a null owner no callback is made when the contents are later replaced.
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable transferable = new StringSelection(s);
        clipboard.setContents(transferable, null);
    }

    /** Private method paste.
     */
    private void pasteClipboard() {
        // Command on systems whose os.name starts with "Mac OS X", Control elsewhere; the write
        // delay separates each of the four key events.
        String osName = System.getProperty("os.name");
        boolean isOSX = osName.startsWith("Mac OS X");
        if (isOSX) {
            robot.keyPress(KeyEvent.VK_META);
            writeDelayIfNeeded();
            robot.keyPress(KeyEvent.VK_V);
            writeDelayIfNeeded();
            robot.keyRelease(KeyEvent.VK_V);
            writeDelayIfNeeded();
            robot.keyRelease(KeyEvent.VK_META);
        } else {
            robot.keyPress(KeyEvent.VK_CONTROL);
            writeDelayIfNeeded();
            robot.keyPress(KeyEvent.VK_V);
            writeDelayIfNeeded();
            robot.keyRelease(KeyEvent.VK_V);
            writeDelayIfNeeded();
            robot.keyRelease(KeyEvent.VK_CONTROL);
        }
    }

    /** Private method handling special characters and actions.
     */
    private void writeSpecial(String val) {
        // Tokens must match exactly, including case; unknown tokens do nothing. PRESS tokens leave
        // the key held until the matching RELEASE token, and any exception is swallowed.
        try {
            if ("[ENTER]".equals(val)) {
                doType(KeyEvent.VK_ENTER);
            } else if ("[TAB]".equals(val)) {
                doType(KeyEvent.VK_TAB);
            } else if ("[ALT_PRESS]".equals(val)) {
                robot.keyPress(KeyEvent.VK_ALT);
            } else if ("[ALT_RELEASE]".equals(val)) {
                robot.keyRelease(KeyEvent.VK_ALT);
            } else if ("[SHIFT_PRESS]".equals(val)) {
                robot.keyPress(KeyEvent.VK_SHIFT);
            } else if ("[SHIFT_RELEASE]".equals(val)) {
                robot.keyRelease(KeyEvent.VK_SHIFT);
            } else if ("[CTRL_PRESS]".equals(val)) {
                robot.keyPress(KeyEvent.VK_CONTROL);
            } else if ("[CTRL_RELEASE]".equals(val)) {
                robot.keyRelease(KeyEvent.VK_CONTROL);
            } else if ("[META_PRESS]".equals(val)) {
                robot.keyPress(KeyEvent.VK_META);
            } else if ("[META_RELEASE]".equals(val)) {
                robot.keyRelease(KeyEvent.VK_META);
            } else if ("[ALT_GR_PRESS]".equals(val)) {
                //AltGr key code
                robot.keyPress(65406);
            } else if ("[ALT_GR_RELEASE]".equals(val)) {
                robot.keyRelease(65406);
            } else if ("[DELETE]".equals(val)) {
                doType(KeyEvent.VK_DELETE);
            } else if ("[ESCAPE]".equals(val)) {
                doType(KeyEvent.VK_ESCAPE);
            } else if ("[BACKSPACE]".equals(val)) {
                doType(KeyEvent.VK_BACK_SPACE);
            } else if ("[SPACE]".equals(val)) {
                doType(KeyEvent.VK_SPACE);
            } else if ("[SPACE_PRESS]".equals(val)) {
                robot.keyPress(KeyEvent.VK_SPACE);
            } else if ("[SPACE_RELEASE]".equals(val)) {
                robot.keyRelease(KeyEvent.VK_SPACE);
            } else if ("[F1]".equals(val)) {
                doType(KeyEvent.VK_F1);
            } else if ("[F2]".equals(val)) {
                doType(KeyEvent.VK_F2);
            } else if ("[F3]".equals(val)) {
                doType(KeyEvent.VK_F3);
            } else if ("[F4]".equals(val)) {
                doType(KeyEvent.VK_F4);
            } else if ("[F5]".equals(val)) {
                doType(KeyEvent.VK_F5);
            } else if ("[F6]".equals(val)) {
                doType(KeyEvent.VK_F6);
            } else if ("[F7]".equals(val)) {
                doType(KeyEvent.VK_F7);
            } else if ("[F8]".equals(val)) {
                doType(KeyEvent.VK_F8);
            } else if ("[F9]".equals(val)) {
                doType(KeyEvent.VK_F9);
            } else if ("[F10]".equals(val)) {
                doType(KeyEvent.VK_F10);
            } else if ("[F11]".equals(val)) {
                doType(KeyEvent.VK_F11);
            } else if ("[F12]".equals(val)) {
                doType(KeyEvent.VK_F12);
            } else if ("[PAGE_UP]".equals(val)) {
                doType(KeyEvent.VK_PAGE_UP);
            } else if ("[PAGE_DOWN]".equals(val)) {
                doType(KeyEvent.VK_PAGE_DOWN);
            } else if ("[HOME]".equals(val)) {
                doType(KeyEvent.VK_HOME);
            } else if ("[END]".equals(val)) {
                doType(KeyEvent.VK_END);
            } else if ("[INSERT]".equals(val)) {
                doType(KeyEvent.VK_INSERT);
            } else if ("[PRINT_SCREEN]".equals(val)) {
                doType(KeyEvent.VK_PRINTSCREEN);
            } else if ("[UP]".equals(val)) {
                doType(KeyEvent.VK_UP);
            } else if ("[DOWN]".equals(val)) {
                doType(KeyEvent.VK_DOWN);
            } else if ("[LEFT]".equals(val)) {
                doType(KeyEvent.VK_LEFT);
            } else if ("[RIGHT]".equals(val)) {
                doType(KeyEvent.VK_RIGHT);
            } else if ("[NUMPAD0]".equals(val)) {
                doType(KeyEvent.VK_NUMPAD0);
            } else if ("[NUMPAD1]".equals(val)) {
                doType(KeyEvent.VK_NUMPAD1);
            } else if ("[NUMPAD2]".equals(val)) {
                doType(KeyEvent.VK_NUMPAD2);
            } else if ("[NUMPAD3]".equals(val)) {
                doType(KeyEvent.VK_NUMPAD3);
            } else if ("[NUMPAD4]".equals(val)) {
                doType(KeyEvent.VK_NUMPAD4);
            } else if ("[NUMPAD5]".equals(val)) {
                doType(KeyEvent.VK_NUMPAD5);
            } else if ("[NUMPAD6]".equals(val)) {
                doType(KeyEvent.VK_NUMPAD6);
            } else if ("[NUMPAD7]".equals(val)) {
                doType(KeyEvent.VK_NUMPAD7);
            } else if ("[NUMPAD8]".equals(val)) {
                doType(KeyEvent.VK_NUMPAD8);
            } else if ("[NUMPAD9]".equals(val)) {
                doType(KeyEvent.VK_NUMPAD9);
            } else if ("[NUMPAD_ADD]".equals(val)) {
                doType(KeyEvent.VK_ADD);
            } else if ("[NUMPAD_SUBTRACT]".equals(val)) {
                doType(KeyEvent.VK_SUBTRACT);
            } else if ("[NUMPAD_MULTIPLY]".equals(val)) {
                doType(KeyEvent.VK_MULTIPLY);
            } else if ("[NUMPAD_DIVIDE]".equals(val)) {
                doType(KeyEvent.VK_DIVIDE);
            } else if ("[WINDOWS]".equals(val)) {
                doType(KeyEvent.VK_WINDOWS);
            } else if ("[WINDOWS_PRESS]".equals(val)) {
                robot.keyPress(KeyEvent.VK_WINDOWS);
            } else if ("[WINDOWS_RELEASE]".equals(val)) {
                robot.keyRelease(KeyEvent.VK_WINDOWS);
            }
        } catch (Exception err) {
        }
    }

    /** Writes text sending keyboard events to system.
     */
    public void type(String text) {
        //map special tokens to '\r'-prefixed codes handled by type(char, boolean)
        text = removeChar(text, '\r');
        // Carriage returns are removed first so that only the codes below start with one. Each
        // token includes its closing bracket, so "[F1]" cannot match inside "[F10]".
        text = replaceAllStrings(text, "[ENTER]", "\n");
        text = replaceAllStrings(text, "[TAB]", "\t");
        text = replaceAllStrings(text, "[ALT_PRESS]", "\r0");
        text = replaceAllStrings(text, "[ALT_RELEASE]", "\r1");
        text = replaceAllStrings(text, "[SHIFT_PRESS]", "\r2");
        text = replaceAllStrings(text, "[SHIFT_RELEASE]", "\r3");
        text = replaceAllStrings(text, "[CTRL_PRESS]", "\r4");
        text = replaceAllStrings(text, "[CTRL_RELEASE]", "\r5");
        text = replaceAllStrings(text, "[ALT_GR_PRESS]", "\r6");
        text = replaceAllStrings(text, "[ALT_GR_RELEASE]", "\r7");
        text = replaceAllStrings(text, "[DELETE]", "\r8");
        text = replaceAllStrings(text, "[ESCAPE]", "\r9");
        text = replaceAllStrings(text, "[BACKSPACE]", "\ra");
        text = replaceAllStrings(text, "[SPACE]", " ");
        text = replaceAllStrings(text, "[F1]", "\rb");
        text = replaceAllStrings(text, "[F2]", "\rc");
        text = replaceAllStrings(text, "[F3]", "\rd");
        text = replaceAllStrings(text, "[F4]", "\re");
        text = replaceAllStrings(text, "[F5]", "\rf");
        text = replaceAllStrings(text, "[F6]", "\rg");
        text = replaceAllStrings(text, "[F7]", "\rh");
        text = replaceAllStrings(text, "[F8]", "\ri");
        text = replaceAllStrings(text, "[F9]", "\rj");
        text = replaceAllStrings(text, "[F10]", "\rk");
        text = replaceAllStrings(text, "[F11]", "\rl");
        text = replaceAllStrings(text, "[F12]", "\rm");
        text = replaceAllStrings(text, "[PAGE_UP]", "\rn");
        text = replaceAllStrings(text, "[PAGE_DOWN]", "\ro");
        text = replaceAllStrings(text, "[HOME]", "\rp");
        text = replaceAllStrings(text, "[END]", "\rq");
        text = replaceAllStrings(text, "[INSERT]", "\rr");
        text = replaceAllStrings(text, "[PRINT_SCREEN]", "\rs");
        text = replaceAllStrings(text, "[UP]", "\rt");
        text = replaceAllStrings(text, "[DOWN]", "\ru");
        text = replaceAllStrings(text, "[LEFT]", "\rv");
        text = replaceAllStrings(text, "[RIGHT]", "\rw");
        text = replaceAllStrings(text, "[NUMPAD0]", "\rA");
        text = replaceAllStrings(text, "[NUMPAD1]", "\rB");
        text = replaceAllStrings(text, "[NUMPAD2]", "\rC");
        text = replaceAllStrings(text, "[NUMPAD3]", "\rD");
        text = replaceAllStrings(text, "[NUMPAD4]", "\rE");
        text = replaceAllStrings(text, "[NUMPAD5]", "\rF");
        text = replaceAllStrings(text, "[NUMPAD6]", "\rG");
        text = replaceAllStrings(text, "[NUMPAD7]", "\rH");
        text = replaceAllStrings(text, "[NUMPAD8]", "\rI");
        text = replaceAllStrings(text, "[NUMPAD9]", "\rJ");
        text = replaceAllStrings(text, "[WINDOWS]", "\rK");
        text = replaceAllStrings(text, "[WINDOWS_PRESS]", "\rP");
        text = replaceAllStrings(text, "[WINDOWS_RELEASE]", "\rQ");
        text = replaceAllStrings(text, "[SPACE_PRESS]", "\rL");
        text = replaceAllStrings(text, "[SPACE_RELEASE]", "\rM");
        text = replaceAllStrings(text, "[META_PRESS]", "\rN");
        text = replaceAllStrings(text, "[META_RELEASE]", "\rO");
        text = replaceAllStrings(text, "[NUMPAD_ADD]", "\rR");
        text = replaceAllStrings(text, "[NUMPAD_SUBTRACT]", "\rS");
        text = replaceAllStrings(text, "[NUMPAD_MULTIPLY]", "\rT");
        text = replaceAllStrings(text, "[NUMPAD_DIVIDE]", "\rU");

        int len = text.length();
        char c;
        // A delay precedes each character. A carriage return takes the next character as a code
        // for type(char, true), and a trailing one is ignored. Example: "ab[F5]" becomes "ab",
        // carriage return, "f", and types a, b, then F5.
        for (int i = 0; i < len; i++) {
            writeDelayIfNeeded();
            c = text.charAt(i);
            if (c == '\r') {
                if (++i < len) {
                    c = text.charAt(i);
                    type(c, true);
                }
            } else {
                type(c, false);
            }
        }
    }

    /**
     * Types a single character.
     * When special is set, the character is a code for a modifier press/release or a special key.
     */
    private void type(char c, boolean special) {
        // Characters missing from either table do nothing, and exceptions such as a missing robot
        // are swallowed.
        try {
            if (special) {
                switch (c) {
                    // Press and release codes leave modifiers held until their counterpart code
                    // arrives, so a text has to release what it presses.
                    case '0':
                        robot.keyPress(KeyEvent.VK_ALT);
                        break;
                    case '1':
                        robot.keyRelease(KeyEvent.VK_ALT);
                        break;
                    case '2':
                        robot.keyPress(KeyEvent.VK_SHIFT);
                        break;
                    case '3':
                        robot.keyRelease(KeyEvent.VK_SHIFT);
                        break;
                    case '4':
                        robot.keyPress(KeyEvent.VK_CONTROL);
                        break;
                    case '5':
                        robot.keyRelease(KeyEvent.VK_CONTROL);
                        break;
                    case '6':
                        robot.keyPress(KeyEvent.VK_ALT_GRAPH);
                        break;
                    case '7':
                        robot.keyRelease(KeyEvent.VK_ALT_GRAPH);
                        break;
                    case '8':
                        robot.keyPress(KeyEvent.VK_DELETE);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_DELETE);
                        break;
                    case '9':
                        robot.keyPress(KeyEvent.VK_ESCAPE);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_ESCAPE);
                        break;
                    case 'A':
                        robot.keyPress(KeyEvent.VK_NUMPAD0);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_NUMPAD0);
                        break;
                    case 'B':
                        robot.keyPress(KeyEvent.VK_NUMPAD1);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_NUMPAD1);
                        break;
                    case 'C':
                        robot.keyPress(KeyEvent.VK_NUMPAD2);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_NUMPAD2);
                        break;
                    case 'D':
                        robot.keyPress(KeyEvent.VK_NUMPAD3);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_NUMPAD3);
                        break;
                    case 'E':
                        robot.keyPress(KeyEvent.VK_NUMPAD4);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_NUMPAD4);
                        break;
                    case 'F':
                        robot.keyPress(KeyEvent.VK_NUMPAD5);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_NUMPAD5);
                        break;
                    case 'G':
                        robot.keyPress(KeyEvent.VK_NUMPAD6);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_NUMPAD6);
                        break;
                    case 'H':
                        robot.keyPress(KeyEvent.VK_NUMPAD7);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_NUMPAD7);
                        break;
                    case 'I':
                        robot.keyPress(KeyEvent.VK_NUMPAD8);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_NUMPAD8);
                        break;
                    case 'J':
                        robot.keyPress(KeyEvent.VK_NUMPAD9);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_NUMPAD9);
                        break;
                    case 'K':
                        robot.keyPress(KeyEvent.VK_WINDOWS);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_WINDOWS);
                        break;
                    case 'L':
                        robot.keyPress(KeyEvent.VK_SPACE);
                        break;
                    case 'M':
                        robot.keyRelease(KeyEvent.VK_SPACE);
                        break;
                    case 'N':
                        robot.keyPress(KeyEvent.VK_META);
                        break;
                    case 'O':
                        robot.keyRelease(KeyEvent.VK_META);
                        break;
                    case 'P':
                        robot.keyPress(KeyEvent.VK_WINDOWS);
                        break;
                    case 'Q':
                        robot.keyRelease(KeyEvent.VK_WINDOWS);
                        break;
                    case 'R':
                        robot.keyPress(KeyEvent.VK_ADD);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_ADD);
                        break;
                    case 'S':
                        robot.keyPress(KeyEvent.VK_SUBTRACT);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_SUBTRACT);
                        break;
                    case 'T':
                        robot.keyPress(KeyEvent.VK_MULTIPLY);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_MULTIPLY);
                        break;
                    case 'U':
                        robot.keyPress(KeyEvent.VK_DIVIDE);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_DIVIDE);
                        break;
                    case 'a':
                        robot.keyPress(KeyEvent.VK_BACK_SPACE);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_BACK_SPACE);
                        break;
                    case 'b':
                        robot.keyPress(KeyEvent.VK_F1);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_F1);
                        break;
                    case 'c':
                        robot.keyPress(KeyEvent.VK_F2);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_F2);
                        break;
                    case 'd':
                        robot.keyPress(KeyEvent.VK_F3);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_F3);
                        break;
                    case 'e':
                        robot.keyPress(KeyEvent.VK_F4);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_F4);
                        break;
                    case 'f':
                        robot.keyPress(KeyEvent.VK_F5);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_F5);
                        break;
                    case 'g':
                        robot.keyPress(KeyEvent.VK_F6);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_F6);
                        break;
                    case 'h':
                        robot.keyPress(KeyEvent.VK_F7);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_F7);
                        break;
                    case 'i':
                        robot.keyPress(KeyEvent.VK_F8);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_F8);
                        break;
                    case 'j':
                        robot.keyPress(KeyEvent.VK_F9);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_F9);
                        break;
                    case 'k':
                        robot.keyPress(KeyEvent.VK_F10);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_F10);
                        break;
                    case 'l':
                        robot.keyPress(KeyEvent.VK_F11);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_F11);
                        break;
                    case 'm':
                        robot.keyPress(KeyEvent.VK_F12);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_F12);
                        break;
                    case 'n':
                        robot.keyPress(KeyEvent.VK_PAGE_UP);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_PAGE_UP);
                        break;
                    case 'o':
                        robot.keyPress(KeyEvent.VK_PAGE_DOWN);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_PAGE_DOWN);
                        break;
                    case 'p':
                        robot.keyPress(KeyEvent.VK_HOME);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_HOME);
                        break;
                    case 'q':
                        robot.keyPress(KeyEvent.VK_END);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_END);
                        break;
                    case 'r':
                        robot.keyPress(KeyEvent.VK_INSERT);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_INSERT);
                        break;
                    case 's':
                        robot.keyPress(KeyEvent.VK_PRINTSCREEN);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_PRINTSCREEN);
                        break;
                    case 't':
                        robot.keyPress(KeyEvent.VK_UP);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_UP);
                        break;
                    case 'u':
                        robot.keyPress(KeyEvent.VK_DOWN);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_DOWN);
                        break;
                    case 'v':
                        robot.keyPress(KeyEvent.VK_LEFT);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_LEFT);
                        break;
                    case 'w':
                        robot.keyPress(KeyEvent.VK_RIGHT);
                        writeDelayIfNeeded();
                        robot.keyRelease(KeyEvent.VK_RIGHT);
                        break;
                    default:
                        break;
                }
            } else {
                switch (c) {
                    case '\t':
                        doType(KeyEvent.VK_TAB);
                        break;
                    case '\n':
                        doType(KeyEvent.VK_ENTER);
                        break;
                    case ' ':
                        doType(KeyEvent.VK_SPACE);
                        break;
                    case '!':
                        doType(KeyEvent.VK_EXCLAMATION_MARK);
                        break;
                    case '"':
                        doType(KeyEvent.VK_QUOTEDBL);
                        break;
                    case '#':
                        doType(KeyEvent.VK_NUMBER_SIGN);
                        break;
                    case '$':
                        doType(KeyEvent.VK_DOLLAR);
                        break;
                    case '%':
                        // On a US layout Shift+5 gives the percent sign; what appears depends on
                        // the keyboard layout, as for the other shifted keys.
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_5);
                        break;
                    case '&':
                        doType(KeyEvent.VK_AMPERSAND);
                        break;
                    case '\'':
                        doType(KeyEvent.VK_QUOTE);
                        break;
                    case '(':
                        doType(KeyEvent.VK_LEFT_PARENTHESIS);
                        break;
                    case ')':
                        doType(KeyEvent.VK_RIGHT_PARENTHESIS);
                        break;
                    case '*':
                        doType(KeyEvent.VK_ASTERISK);
                        break;
                    case '+':
                        doType(KeyEvent.VK_PLUS);
                        break;
                    case ',':
                        doType(KeyEvent.VK_COMMA);
                        break;
                    case '-':
                        doType(KeyEvent.VK_MINUS);
                        break;
                    case '.':
                        doType(KeyEvent.VK_PERIOD);
                        break;
                    case '/':
                        doType(KeyEvent.VK_SLASH);
                        break;
                    case '0':
                        doType(KeyEvent.VK_0);
                        break;
                    case '1':
                        doType(KeyEvent.VK_1);
                        break;
                    case '2':
                        doType(KeyEvent.VK_2);
                        break;
                    case '3':
                        doType(KeyEvent.VK_3);
                        break;
                    case '4':
                        doType(KeyEvent.VK_4);
                        break;
                    case '5':
                        doType(KeyEvent.VK_5);
                        break;
                    case '6':
                        doType(KeyEvent.VK_6);
                        break;
                    case '7':
                        doType(KeyEvent.VK_7);
                        break;
                    case '8':
                        doType(KeyEvent.VK_8);
                        break;
                    case '9':
                        doType(KeyEvent.VK_9);
                        break;
                    case ':':
                        doType(KeyEvent.VK_COLON);
                        break;
                    case ';':
                        doType(KeyEvent.VK_SEMICOLON);
                        break;
                    case '<':
                        doType(KeyEvent.VK_LESS);
                        break;
                    case '=':
                        doType(KeyEvent.VK_EQUALS);
                        break;
                    case '>':
                        doType(KeyEvent.VK_GREATER);
                        break;
                    case '?':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_SLASH);
                        break;
                    case '@':
                        // Alt + numpad code 64
                        doType(new int[]{KeyEvent.VK_ALT, KeyEvent.VK_NUMPAD6, KeyEvent.VK_NUMPAD4});
                        break;
                    case 'A':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_A);
                        break;
                    case 'B':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_B);
                        break;
                    case 'C':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_C);
                        break;
                    case 'D':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_D);
                        break;
                    case 'E':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_E);
                        break;
                    case 'F':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_F);
                        break;
                    case 'G':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_G);
                        break;
                    case 'H':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_H);
                        break;
                    case 'I':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_I);
                        break;
                    case 'J':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_J);
                        break;
                    case 'K':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_K);
                        break;
                    case 'L':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_L);
                        break;
                    case 'M':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_M);
                        break;
                    case 'N':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_N);
                        break;
                    case 'O':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_O);
                        break;
                    case 'P':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_P);
                        break;
                    case 'Q':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_Q);
                        break;
                    case 'R':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_R);
                        break;
                    case 'S':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_S);
                        break;
                    case 'T':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_T);
                        break;
                    case 'U':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_U);
                        break;
                    case 'V':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_V);
                        break;
                    case 'W':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_W);
                        break;
                    case 'X':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_X);
                        break;
                    case 'Y':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_Y);
                        break;
                    case 'Z':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_Z);
                        break;
                    case '[':
                        doType(KeyEvent.VK_OPEN_BRACKET);
                        break;
                    case '\\':
                        doType(KeyEvent.VK_BACK_SLASH);
                        break;
                    case ']':
                        doType(KeyEvent.VK_CLOSE_BRACKET);
                        break;
                    case '^':
                        doType(KeyEvent.VK_CIRCUMFLEX);
                        break;
                    case '_':
                        doType(KeyEvent.VK_UNDERSCORE);
                        break;
                    case '`':
                        doType(KeyEvent.VK_BACK_QUOTE);
                        break;
                    case 'a':
                        doType(KeyEvent.VK_A);
                        break;
                    case 'b':
                        doType(KeyEvent.VK_B);
                        break;
                    case 'c':
                        doType(KeyEvent.VK_C);
                        break;
                    case 'd':
                        doType(KeyEvent.VK_D);
                        break;
                    case 'e':
                        doType(KeyEvent.VK_E);
                        break;
                    case 'f':
                        doType(KeyEvent.VK_F);
                        break;
                    case 'g':
                        doType(KeyEvent.VK_G);
                        break;
                    case 'h':
                        doType(KeyEvent.VK_H);
                        break;
                    case 'i':
                        doType(KeyEvent.VK_I);
                        break;
                    case 'j':
                        doType(KeyEvent.VK_J);
                        break;
                    case 'k':
                        doType(KeyEvent.VK_K);
                        break;
                    case 'l':
                        doType(KeyEvent.VK_L);
                        break;
                    case 'm':
                        doType(KeyEvent.VK_M);
                        break;
                    case 'n':
                        doType(KeyEvent.VK_N);
                        break;
                    case 'o':
                        doType(KeyEvent.VK_O);
                        break;
                    case 'p':
                        doType(KeyEvent.VK_P);
                        break;
                    case 'q':
                        doType(KeyEvent.VK_Q);
                        break;
                    case 'r':
                        doType(KeyEvent.VK_R);
                        break;
                    case 's':
                        doType(KeyEvent.VK_S);
                        break;
                    case 't':
                        doType(KeyEvent.VK_T);
                        break;
                    case 'u':
                        doType(KeyEvent.VK_U);
                        break;
                    case 'v':
                        doType(KeyEvent.VK_V);
                        break;
                    case 'w':
                        doType(KeyEvent.VK_W);
                        break;
                    case 'x':
                        doType(KeyEvent.VK_X);
                        break;
                    case 'y':
                        doType(KeyEvent.VK_Y);
                        break;
                    case 'z':
                        doType(KeyEvent.VK_Z);
                        break;
                    case '{':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_OPEN_BRACKET);
                        break;
                    case '|':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_BACK_SLASH);
                        break;
                    case '}':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_CLOSE_BRACKET);
                        break;
                    case '~':
                        doType(KeyEvent.VK_SHIFT, KeyEvent.VK_BACK_QUOTE);
                        break;
                    case '\u00c4':
                        // Keys nest: the dead diaeresis, Shift and A are pressed in that order and
                        // released in reverse, so the dead key is held while the letter is typed.
                        doType(new int[]{KeyEvent.VK_DEAD_DIAERESIS, KeyEvent.VK_SHIFT, KeyEvent.VK_A});
                        break;
                    case '\u00c5':
                        // Alt + numpad code 143
                        doType(KeyEvent.VK_ALT, KeyEvent.VK_NUMPAD1, KeyEvent.VK_NUMPAD4, KeyEvent.VK_NUMPAD3);
                        break;
                    case '\u00d6':
                        doType(new int[]{KeyEvent.VK_DEAD_DIAERESIS, KeyEvent.VK_SHIFT, KeyEvent.VK_O});
                        break;
                    case '\u00dc':
                        doType(new int[]{KeyEvent.VK_DEAD_DIAERESIS, KeyEvent.VK_SHIFT, KeyEvent.VK_U});
                        break;
                    case '\u00e4':
                        doType(KeyEvent.VK_DEAD_DIAERESIS, KeyEvent.VK_A);
                        break;
                    case '\u00e5':
                        // Alt + numpad code 134
                        doType(KeyEvent.VK_ALT, KeyEvent.VK_NUMPAD1, KeyEvent.VK_NUMPAD3, KeyEvent.VK_NUMPAD4);
                        break;
                    case '\u00f6':
                        doType(KeyEvent.VK_DEAD_DIAERESIS, KeyEvent.VK_O);
                        break;
                    case '\u00fc':
                        doType(KeyEvent.VK_DEAD_DIAERESIS, KeyEvent.VK_U);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Types only space, plus, comma, minus, period, less-than, greater-than, digits and ASCII
     * letters with key events and returns true; everything else, or any exception, returns false
     * so that write pastes the character instead.
     */
    private boolean typeWrite(char c) {
        try {
            switch (c) {
                case ' ':
                    doType(KeyEvent.VK_SPACE);
                    return true;
                case '+':
                    doType(KeyEvent.VK_PLUS);
                    return true;
                case ',':
                    doType(KeyEvent.VK_COMMA);
                    return true;
                case '-':
                    doType(KeyEvent.VK_MINUS);
                    return true;
                case '.':
                    doType(KeyEvent.VK_PERIOD);
                    return true;
                case '0':
                    doType(KeyEvent.VK_0);
                    return true;
                case '1':
                    doType(KeyEvent.VK_1);
                    return true;
                case '2':
                    doType(KeyEvent.VK_2);
                    return true;
                case '3':
                    doType(KeyEvent.VK_3);
                    return true;
                case '4':
                    doType(KeyEvent.VK_4);
                    return true;
                case '5':
                    doType(KeyEvent.VK_5);
                    return true;
                case '6':
                    doType(KeyEvent.VK_6);
                    return true;
                case '7':
                    doType(KeyEvent.VK_7);
                    return true;
                case '8':
                    doType(KeyEvent.VK_8);
                    return true;
                case '9':
                    doType(KeyEvent.VK_9);
                    return true;
                case '<':
                    doType(KeyEvent.VK_LESS);
                    return true;
                case '>':
                    doType(KeyEvent.VK_GREATER);
                    return true;
                case 'A':
                    doType(KeyEvent.VK_SHIFT, KeyEvent.VK_A);
                    return true;
                case 'B':
                    doType(KeyEvent.VK_SHIFT, KeyEvent.VK_B);
                    return true;
                case 'C':
                    doType(KeyEvent.VK_SHIFT, KeyEvent.VK_C);
                    return true;
                case 'D':
                    doType(KeyEvent.VK_SHIFT, KeyEvent.VK_D);
                    return true;
                case 'E':
                    doType(KeyEvent.VK_SHIFT, KeyEvent.VK_E);
                    return true;
                case 'F':
                    doType(KeyEvent.VK_SHIFT, KeyEvent.VK_F);
                    return true;
                case 'G':
                    doType(KeyEvent.VK_SHIFT, KeyEvent.VK_G);
                    return true;
                case 'H':
                    doType(KeyEvent.VK_SHIFT, KeyEvent.VK_H);
                    return true;
                case 'I':
                    doType(KeyEvent.VK_SHIFT, KeyEvent.VK_I);
                    return true;
                case 'J':
                    doType(KeyEvent.VK_SHIFT, KeyEvent.VK_J);
                    return true;
                case 'K':
                    doType(KeyEvent.VK_SHIFT, KeyEvent.VK_K);
                    return true;
                case 'L':
                    doType(KeyEvent.VK_SHIFT, KeyEvent.VK_L);
                    return true;
                case 'M':
                    doType(KeyEvent.VK_SHIFT, KeyEvent.VK_M);
                    return true;
                case 'N':
                    doType(KeyEvent.VK_SHIFT, KeyEvent.VK_N);
                    return true;
                case 'O':
                    doType(KeyEvent.VK_SHIFT, KeyEvent.VK_O);
                    return true;
                case 'P':
                    doType(KeyEvent.VK_SHIFT, KeyEvent.VK_P);
                    return true;
                case 'Q':
                    doType(KeyEvent.VK_SHIFT, KeyEvent.VK_Q);
                    return true;
                case 'R':
                    doType(KeyEvent.VK_SHIFT, KeyEvent.VK_R);
                    return true;
                case 'S':
                    doType(KeyEvent.VK_SHIFT, KeyEvent.VK_S);
                    return true;
                case 'T':
                    doType(KeyEvent.VK_SHIFT, KeyEvent.VK_T);
                    return true;
                case 'U':
                    doType(KeyEvent.VK_SHIFT, KeyEvent.VK_U);
                    return true;
                case 'V':
                    doType(KeyEvent.VK_SHIFT, KeyEvent.VK_V);
                    return true;
                case 'W':
                    doType(KeyEvent.VK_SHIFT, KeyEvent.VK_W);
                    return true;
                case 'X':
                    doType(KeyEvent.VK_SHIFT, KeyEvent.VK_X);
                    return true;
                case 'Y':
                    doType(KeyEvent.VK_SHIFT, KeyEvent.VK_Y);
                    return true;
                case 'Z':
                    doType(KeyEvent.VK_SHIFT, KeyEvent.VK_Z);
                    return true;
                case 'a':
                    doType(KeyEvent.VK_A);
                    return true;
                case 'b':
                    doType(KeyEvent.VK_B);
                    return true;
                case 'c':
                    doType(KeyEvent.VK_C);
                    return true;
                case 'd':
                    doType(KeyEvent.VK_D);
                    return true;
                case 'e':
                    doType(KeyEvent.VK_E);
                    return true;
                case 'f':
                    doType(KeyEvent.VK_F);
                    return true;
                case 'g':
                    doType(KeyEvent.VK_G);
                    return true;
                case 'h':
                    doType(KeyEvent.VK_H);
                    return true;
                case 'i':
                    doType(KeyEvent.VK_I);
                    return true;
                case 'j':
                    doType(KeyEvent.VK_J);
                    return true;
                case 'k':
                    doType(KeyEvent.VK_K);
                    return true;
                case 'l':
                    doType(KeyEvent.VK_L);
                    return true;
                case 'm':
                    doType(KeyEvent.VK_M);
                    return true;
                case 'n':
                    doType(KeyEvent.VK_N);
                    return true;
                case 'o':
                    doType(KeyEvent.VK_O);
                    return true;
                case 'p':
                    doType(KeyEvent.VK_P);
                    return true;
                case 'q':
                    doType(KeyEvent.VK_Q);
                    return true;
                case 'r':
                    doType(KeyEvent.VK_R);
                    return true;
                case 's':
                    doType(KeyEvent.VK_S);
                    return true;
                case 't':
                    doType(KeyEvent.VK_T);
                    return true;
                case 'u':
                    doType(KeyEvent.VK_U);
                    return true;
                case 'v':
                    doType(KeyEvent.VK_V);
                    return true;
                case 'w':
                    doType(KeyEvent.VK_W);
                    return true;
                case 'x':
                    doType(KeyEvent.VK_X);
                    return true;
                case 'y':
                    doType(KeyEvent.VK_Y);
                    return true;
                case 'z':
                    doType(KeyEvent.VK_Z);
                    return true;
                default:
                    return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Presses the keys in order and releases them in reverse.
     */
    private void doType(int... keyCodes) {
        doType(keyCodes, 0, keyCodes.length);
    }

    /**
     * Press, delay, release.
     */
    private void doType(int keyCode) {
        robot.keyPress(keyCode);
        writeDelayIfNeeded();
        robot.keyRelease(keyCode);
    }

    /**
     * Presses the first key, recurses for the rest, then releases it, so keys nest like held
     * modifiers. Example with Shift and A: press Shift, delay, press A, delay, release A, delay,
     * release Shift. Returns false only for an empty list, which skips the delay after the
     * innermost release.
     */
    private boolean doType(final int[] keyCodes, final int offset, final int length) {
        if (length == 0) {
            return false;
        }

        final int keyCode = keyCodes[offset];

        robot.keyPress(keyCode);
        writeDelayIfNeeded();

        //recursive call for typing the remaining keys till length == 0
        if (doType(keyCodes, offset + 1, length - 1)) {
            writeDelayIfNeeded();
        }

        robot.keyRelease(keyCode);
        return true;
    }

    /**
     * Gets the write delay between keystrokes (type actions)
     *
     * @return The write delay in milliseconds
     */
    public int getWriteDelay() {
        return writeDelay;
    }

    /**
     * Sets the key press delay for type() actions.
     *
     * @param delay The writeDelay to set.
     */
    public void setWriteDelay(int delay) {
        writeDelay = delay;
    }

    /**
     * A delay of 0 or less skips sleeping.
     */
    private void writeDelayIfNeeded() {
        if (writeDelay > 0) {
            sleep(writeDelay);
        }
    }

    /**
     * Replaces occurrences one at a time, at most 1000 of them. The identity test works because
     * replaceString returns the same string object when nothing is found.
     */
    private static String replaceAllStrings(String text, String ch1, String ch2) {
        String notReplaced = text;
        for (int n = 0; n < 1000; n++) {
            String replaced = replaceString(notReplaced, ch1, ch2);
            if (replaced == notReplaced) {
                return replaced;
            }
            notReplaced = replaced;
        }
        return notReplaced;
    }

    /**
     * Replaces the first occurrence of ch1 within a text string by ch2<br/>
     *
     * @return The modified string
     */
    private static String replaceString(String text, String ch1, String ch2) {
        // Replaces the first occurrence only.
        int fromPos = text.indexOf(ch1);
        if (fromPos != -1) {
            int len = ch1.length();
            int toPos = fromPos + len - 1;
            return replaceString(text, ch2, fromPos, toPos);
        } else {
            return text;
        }
    }

    /**
     * fromPos and toPos are inclusive. Example: "ab[TAB]c" with 2, 6 and a tab gives "ab", tab,
     * "c".
     */
    private static String replaceString(String text, String ch, int fromPos, int toPos) {
        String string = text.substring(0, fromPos);
        string = string + ch;
        if (text.length() > toPos + 1) {
            string = string + text.substring(toPos + 1);
        }
        return string;
    }

    /**
     * Copies every character except subt.
     */
    private static String removeChar(String src, char subt) {
        StringBuffer rs = new StringBuffer();
        for (int i = 0; i < src.length(); i++) {
            char cs = src.charAt(i);
            if (cs != subt) {
                rs.append(cs);
            }
        }
        return rs.toString();
    }

	/**
	 * Finds horizontal and vertical edge segments: runs of pixels that keep the colour of the
	 * run's start while one side changes colour and the other keeps its start colour, at least
	 * MIN_LINE_LENGTH long and passing the brightness test. Rows 1 to height - 2 are scanned
	 * first, then columns 1 to width - 2, and finally lines lying beside a longer parallel line
	 * are removed.
	 */
	public static List<Line> getLines(BufferedImage image) {
		
		int maxLength = Math.max(image.getWidth(), image.getHeight());
		int rgbTopArray[] = new int[maxLength];
		int rgbArray[] = new int[maxLength];
		int rgbBottomArray[] = new int[maxLength];
		List<Line> lines = new ArrayList<Line>();

		int width = image.getWidth();
		int height = image.getHeight();
		int x, y, rgb, rgbTop, rgbBottom, startRgb, startRgbTop, startRgbBottom, averageRgb, averageRgbTop, averageRgbBottom, count;
		Line line;

		for (y = 1; y < height - 1; y++) {
			count = 0;
			rgb = 0;
			// The first pixel of each row starts the run, and its neighbours above and below are
			// the references for the run.
			startRgb = image.getRGB(0, y);
			startRgbTop = image.getRGB(0, y - 1);
			startRgbBottom = image.getRGB(0, y + 1);
			for (x = 0; x < width; x++) {
				rgb = image.getRGB(x, y);
				rgbTop = image.getRGB(x, y - 1);
				rgbBottom = image.getRGB(x, y + 1);
				rgbTopArray[count] = rgbTop;
				rgbArray[count] = rgb;
				rgbBottomArray[count] = rgbBottom;
				// A pixel continues the run when its colour stays within 3 of the start colour and
				// either it differs from the pixel below while the pixel above keeps the start's
				// upper colour, or it differs from above while below keeps the start's lower
				// colour. Example: along the bottom edge of a dark bar on white, the run continues
				// while the pixel below stays white.
				if (compareRGB(startRgb, rgb)
						&& (!compareRGB(rgb, rgbBottom) && compareRGB(startRgbTop, rgbTop)
						|| !compareRGB(rgb, rgbTop) && compareRGB(startRgbBottom, rgbBottom))) {
					count++;
				} else {
					if (count >= MIN_LINE_LENGTH) {
						averageRgbTop = calcAverage(rgbTopArray, count);
						averageRgb = calcAverage(rgbArray, count);
						averageRgbBottom = calcAverage(rgbBottomArray, count);
						// A run becomes a line only if its average brightness is not between its
						// neighbors' averages and differs from at least one by MIN_LINE_DIFF or more.
						// Example: top 100, run 120, bottom 110 is kept (120 - 100 = 20); with
						// bottom 130 the run lies between and is rejected.
						if (((averageRgb <= averageRgbTop && averageRgb <= averageRgbBottom) 
								|| (averageRgb >= averageRgbTop && averageRgb >= averageRgbBottom))
								&& (Math.abs(averageRgbTop - averageRgb) >= MIN_LINE_DIFF
								|| Math.abs(averageRgbBottom - averageRgb) >= MIN_LINE_DIFF)) {
							// The breaking pixel is not part of the run, so the line ends one
							// pixel before it and starts count pixels earlier.
							line = new Line(x - count, y, x - 1, y);
							line.setRgb(startRgb);
							line.setBrightness(brightness(startRgb));
							lines.add(line);
						}
					}
					// The breaking pixel starts the next run but is not counted in it, so a run
					// after a break spans one pixel more than its count.
					count = 0;
					startRgb = rgb;
					startRgbTop = rgbTop;
					startRgbBottom = rgbBottom;
				}
			}
			// A run reaching the right edge is closed here and takes its colour from the last
			// pixel rather than the start.
			if (count >= MIN_LINE_LENGTH) {
				averageRgbTop = calcAverage(rgbTopArray, count);
				averageRgb = calcAverage(rgbArray, count);
				averageRgbBottom = calcAverage(rgbBottomArray, count);
				if (((averageRgb <= averageRgbTop && averageRgb <= averageRgbBottom)
						|| (averageRgb >= averageRgbTop && averageRgb >= averageRgbBottom))
						&& (Math.abs(averageRgbTop - averageRgb) >= MIN_LINE_DIFF
						|| Math.abs(averageRgbBottom - averageRgb) >= MIN_LINE_DIFF)) {
					line = new Line(width - count, y, width - 1, y);
					line.setRgb(rgb);
					line.setBrightness(brightness(rgb));
					lines.add(line);
				}
			}
		}

		// Columns are scanned the same way, with the left and right neighbours in the roles of
		// above and below.
		for (x = 1; x < width - 1; x++) {
			count = 0;
			rgb = 0;
			startRgb = image.getRGB(x, 0);
			startRgbTop = image.getRGB(x - 1, 0);
			startRgbBottom = image.getRGB(x + 1, 0);
			for (y = 0; y < height; y++) {
				rgb = image.getRGB(x, y);
				rgbTop = image.getRGB(x - 1, y);
				rgbBottom = image.getRGB(x + 1, y);
				rgbTopArray[count] = rgbTop;
				rgbArray[count] = rgb;
				rgbBottomArray[count] = rgbBottom;
				if (compareRGB(startRgb, rgb)
						&& (!compareRGB(rgb, rgbBottom) && compareRGB(startRgbTop, rgbTop)
						|| !compareRGB(rgb, rgbTop) && compareRGB(startRgbBottom, rgbBottom))) {
					count++;
				} else {
					if (count >= MIN_LINE_LENGTH) {
						averageRgbTop = calcAverage(rgbTopArray, count);
						averageRgb = calcAverage(rgbArray, count);
						averageRgbBottom = calcAverage(rgbBottomArray, count);
						if (((averageRgb <= averageRgbTop && averageRgb <= averageRgbBottom) 
								|| (averageRgb >= averageRgbTop && averageRgb >= averageRgbBottom))
								&& (Math.abs(averageRgbTop - averageRgb) >= MIN_LINE_DIFF
								|| Math.abs(averageRgbBottom - averageRgb) >= MIN_LINE_DIFF)) {
							line = new Line(x, y - count, x, y - 1);
							line.setRgb(startRgb);
							line.setBrightness(brightness(startRgb));
							lines.add(line);
						}
					}
					count = 0;
					startRgb = rgb;
					startRgbTop = rgbTop;
					startRgbBottom = rgbBottom;
				}
			}
			if (count >= MIN_LINE_LENGTH) {
				averageRgbTop = calcAverage(rgbTopArray, count);
				averageRgb = calcAverage(rgbArray, count);
				averageRgbBottom = calcAverage(rgbBottomArray, count);
				if (((averageRgb <= averageRgbTop && averageRgb <= averageRgbBottom)
						|| (averageRgb >= averageRgbTop && averageRgb >= averageRgbBottom))
						&& (Math.abs(averageRgbTop - averageRgb) >= MIN_LINE_DIFF
						|| Math.abs(averageRgbBottom - averageRgb) >= MIN_LINE_DIFF)) {
					line = new Line(x, height - count, x, height - 1);
					line.setRgb(rgb);
					line.setBrightness(brightness(rgb));
					lines.add(line);
				}
			}
		}
		
		// Parallel duplicates one pixel apart are thinned out.
		return removeCloseLines(lines);
	}

	/**
	 * Indexes horizontal lines by row and vertical ones by column, then drops every line lying
	 * fully within the span of a longer parallel line in the next row or column on either side.
	 * Example: a line on row 10 from x 5 to 50 removes one on row 11 from x 8 to 40. Lines are
	 * identified by their text form, so lines with the same text are removed together.
	 */
	private static List<Line> removeCloseLines(List<Line> lines) {		
		LineHashtable hLineHash = new LineHashtable();
		LineHashtable vLineHash = new LineHashtable();
		
		Iterator<Line> lineIt = lines.iterator();
		Line line1;
		while (lineIt.hasNext()) {
			line1 = lineIt.next();
			if (line1.isHorizontal()) {
				hLineHash.addLine(line1.getY1(), line1);
			} else {
				vLineHash.addLine(line1.getX1(), line1);
			}
		}
		
		Hashtable<String, Line> removedLinesHash = new Hashtable<String, Line>();
		
		List<Line> closeLines;
		Iterator<Line> lineIt2;
		Line line2;
		
		lineIt = lines.iterator();
		while (lineIt.hasNext()) {
			line1 = lineIt.next();
			if (line1.isHorizontal()) {
				closeLines = hLineHash.getLines(line1.getY1()-1);
				if (closeLines != null) {
					lineIt2 = closeLines.iterator();
					while (lineIt2.hasNext()) {
						line2 = lineIt2.next();
						if (line1.getLength() < line2.getLength()
								&& line1.getX1() >= line2.getX1()
								&& line1.getX2() <= line2.getX2()) {
								removedLinesHash.put(line1.toString(), line1);
						}
					}
				}
				closeLines = hLineHash.getLines(line1.getY1()+1);
				if (closeLines != null) {
					lineIt2 = closeLines.iterator();
					while (lineIt2.hasNext()) {
						line2 = lineIt2.next();
						if (line1.getLength() < line2.getLength()
								&& line1.getX1() >= line2.getX1()
								&& line1.getX2() <= line2.getX2()) {
								removedLinesHash.put(line1.toString(), line1);
						}
					}
				}
			} else {
				closeLines = vLineHash.getLines(line1.getX1()-1);
				if (closeLines != null) {
					lineIt2 = closeLines.iterator();
					while (lineIt2.hasNext()) {
						line2 = lineIt2.next();
						if (line1.getLength() < line2.getLength()
								&& line1.getY1() >= line2.getY1()
								&& line1.getY2() <= line2.getY2()) {
								removedLinesHash.put(line1.toString(), line1);
						}
					}
				}
				closeLines = vLineHash.getLines(line1.getX1()+1);
				if (closeLines != null) {
					lineIt2 = closeLines.iterator();
					while (lineIt2.hasNext()) {
						line2 = lineIt2.next();
						if (line1.getLength() < line2.getLength()
								&& line1.getY1() >= line2.getY1()
								&& line1.getY2() <= line2.getY2()) {
								removedLinesHash.put(line1.toString(), line1);
						}
					}
				}
			}
		}
		
		List<Line> remainingLines = new ArrayList<Line>();
		lineIt = lines.iterator();
		while (lineIt.hasNext()) {
			line1 = lineIt.next();
			if (!removedLinesHash.containsKey(line1.toString()) ) {
				remainingLines.add(line1);
			}
		}
		
		return remainingLines;
	}

	/**
	 * Mean brightness of the first count entries; every caller passes at least MIN_LINE_LENGTH.
	 */
	private static int calcAverage(int[] rgbArray, int count) {
		long total = 0;
		for (int i = 0; i < count; i++) {
			total += brightness(rgbArray[i]);
		}
		return (int)(total/count);
	}

	/**
	 * Draws the lines in red, or the target line in orange, on a copy of the template; null for a
	 * missing image or list.
	 */
	public static BufferedImage createLineAnalysis(BufferedImage imageToFind, List<Line> lines, Line targetLine) {
		if (imageToFind == null || lines == null) {
			return null;
		} else {
			BufferedImage analysisImage = copyImage(imageToFind);
			return drawLines(analysisImage, lines, targetLine, Color.orange, Color.red);
		}
	}

	private static BufferedImage drawLines(BufferedImage image, List<Line> lines, 
										   Line targetLine, Color targetBoxColor, Color boxColor) {
		Graphics2D g2 = image.createGraphics();
		Iterator<Line> it = lines.iterator();
		while (it.hasNext()) {
			Line line = it.next();
			g2.setColor(boxColor);
			// The target line is matched by identity, not by equal coordinates.
			if (targetLine != null && line == targetLine) {
				g2.setColor(targetBoxColor);
			}
			g2.drawLine(line.getX1(), line.getY1(), line.getX2(), line.getY2());
		}
		g2.dispose();
		return image;
	}

	/**
	 * Writes a PNG file and reports failure on standard output.
	 */
	public static boolean savePngImage(BufferedImage image, String filepath) {
		try { 
			ImageIO.write(image, "png", new File(filepath));
			return true;
		} catch(Exception e) {
			System.out.println("Failed to save image: "+e.toString());
			return false;
		}   
	}

	/**
	 * Line matching needs a template at least 20 pixels on its short side and 40 on its long side,
	 * with at least 4 lines and at least 4 of them 15 pixels or longer. Example: a 30 by 50
	 * template with lines of 20, 18, 16, 12 and 10 pixels has only 3 long ones and is refused.
	 */
	private boolean useVectors(BufferedImage imageToFind, List<Line> lines) {
		int shortestEdge = Math.min(imageToFind.getWidth(), imageToFind.getHeight());
		int longestEdge = Math.max(imageToFind.getWidth(), imageToFind.getHeight());
		
		if (shortestEdge < 20 || longestEdge < 40) {
			return false;
		}
		
		if (lines.size() < 4) {
			return false;
		}
		
		int longLines = 0;
		Iterator<Line> it = lines.iterator();
		while (it.hasNext()) {
			Line line = it.next();
			if (line.getLength() >= 15) {
				longLines++;
			}
		}
		
		if (longLines < 4) {
			return false;
		}
		
		return true;
	}

	/**
	 * Never refuses a template, so it returns a list, possibly empty.
	 */
	public List<Match> findVectorImages(BufferedImage capture, BufferedImage imageToFind, Box targetArea) {
		return findVectorImages(capture, imageToFind, lastX, lastY, targetArea, false);
	}

	/**
	 * Extracts lines from the template and the capture, takes up to three horizontal and three
	 * vertical template lines as anchors, and tries every capture line of the same orientation,
	 * similar colour and a length between half and twice the anchor's as a placement; placements
	 * scoring above confirmationLevel percent are merged into the matches. Null only when an
	 * unsuitable template is refused.
	 */
	private  List<Match> findVectorImages(BufferedImage capture, BufferedImage imageToFind, 
										int centerX, int centerY,
										Box targetArea, boolean abortIfUnsuitable) {
		
		List<Match> matches = new ArrayList<Match>();
		if (centerX >= capture.getWidth() || centerY >= capture.getHeight()) {
			centerX = capture.getWidth()/2;
			centerY = capture.getHeight()/2;
		}

		List<Line> lines = getLines(imageToFind);
		// Sorted by Line's own ordering; the anchor helpers take the first lines in this order.
		Collections.sort(lines);

		if (abortIfUnsuitable && !useVectors(imageToFind, lines)) {
			return null;
		}

		if (lines.size() == 0) {
			return matches;
		}

		// The whole capture is scanned for lines on every call.
		List<Line> captureLines = getLines(capture);
		List<Line> targetLines = new ArrayList<Line>();
		
		List<Line> horizontalTargetLines = getLongestHorizontalLines(lines,imageToFind.getWidth(),imageToFind.getHeight());
		Iterator<Line> horizontalTargetLineIt = horizontalTargetLines.iterator();
		while (horizontalTargetLineIt.hasNext()) {
			Line horizontalTargetLine = horizontalTargetLineIt.next();
			targetLines.add(horizontalTargetLine);
		}
		
		List<Line> verticalTargetLines = getLongestVerticalLines(lines,imageToFind.getWidth(),imageToFind.getHeight());
		Iterator<Line> verticalTargetLineIt = verticalTargetLines.iterator();
		while (verticalTargetLineIt.hasNext()) {
			Line verticalTargetLine = verticalTargetLineIt.next();
			targetLines.add(verticalTargetLine);
		}
		
		if (targetLines.size() == 0) {
			return matches;
		}

		Iterator<Line> targetLineIt = targetLines.iterator();
		while (targetLineIt.hasNext()) {
			Line targetLine = targetLineIt.next();

			// Keep capture lines with the same orientation as the target line,
			// filter out lines that do not match length requirements
			int targetLength = targetLine.getLength();

			List<Line> filteredLines = new ArrayList<Line>();
			Iterator<Line> captureLineIt = captureLines.iterator();
			while (captureLineIt.hasNext()) {
				Line nextCaptureLine = captureLineIt.next();

				// Check if same orientation, same line color and length within limits
				if ((targetLine.isHorizontal() == nextCaptureLine.isHorizontal())
					&& similarLineColor(targetLine, nextCaptureLine)) {
					int nextCaptureLength = nextCaptureLine.getLength();	
					// Example: an anchor of 40 pixels accepts capture lines from 20 to 80 pixels.
					if (nextCaptureLength < targetLength/2 
							|| nextCaptureLength > targetLength*2) {
						continue;
					}
					filteredLines.add(nextCaptureLine);
				}
			}
			
			// Iterate through filtered lines
			captureLineIt = filteredLines.iterator();
			while (captureLineIt.hasNext()) {
				
				// Stop ends this anchor's loop, and later anchors break here before evaluating
				// anything.
				if (stop) {
					break;
				}
				Line captureLine = captureLineIt.next();
				Match match = evaluateMatch(targetLine, captureLine, lines, captureLines, 
										    capture, imageToFind, targetArea);
				if (match == null) {
					continue;
				}
				if (match.getMatchPercent() > confirmationLevel) {
					addMatch(matches, match);
				}
			}
		}

		// Sort by distance from center
		Match.setLastX(centerX);
		Match.setLastY(centerY);
		Match.setCompareByDistance(true);
		Collections.sort(matches);
		// Collections.sort is stable, so after the second sort by Match's default ordering,
		// matches that compare equal there stay ordered by distance from the centre.
		Match.setCompareByDistance(false);

		// Sort by best matching percent
		Collections.sort(matches);
		
		return matches;
	}

	/**
	 * Takes the first three horizontal lines in sorted order that do not touch the left or right
	 * border of the template.
	 */
	private List<Line> getLongestHorizontalLines(List<Line> lines, int width, int height) {
		List<Line> longestLines = new ArrayList<Line>();
		Iterator<Line> it = lines.iterator();
		while (it.hasNext()) {
			Line line = it.next();
			if (line.isHorizontal() && line.getX1() > 0 && line.getX2() < width-1) {
				longestLines.add(line);
				if (longestLines.size() == 3) {
					return longestLines;
				}
			}
		}
		return longestLines;
	}

	/**
	 * Same for vertical lines, excluding those touching the top or bottom border.
	 */
	private List<Line> getLongestVerticalLines(List<Line> lines, int width, int height) {
		List<Line> longestLines = new ArrayList<Line>();
		Iterator<Line> it = lines.iterator();
		while (it.hasNext()) {
			Line line = it.next();
			if (!line.isHorizontal() && line.getY1() > 0 && line.getY2() < height-1) {
				longestLines.add(line);
				if (longestLines.size() == 3) {
					return longestLines;
				}
			}
		}
		return longestLines;
	}

	/**
	 * Treats captureLine as imageLine seen at the ratio of their lengths, places the template
	 * accordingly and scores how much of the other template lines reappears in the capture there.
	 * The score is the matched length minus, with doubleCheck, the length of capture lines in the
	 * area that match nothing, out of the total length of the other template lines.
	 */
	private  Match evaluateMatch(Line imageLine, Line captureLine, List<Line> imageLines, List<Line> captureLines,
							           BufferedImage capture, BufferedImage imageToFind, Box targetArea) {

		// Calculate position for image to find
		double ratio = ((double)captureLine.getLength()/(double)imageLine.getLength());
		// Example: an image line of 40 pixels starting at (10, 20) and a capture line of 60
		// starting at (310, 220) give ratio 1.5 and a template corner at (295, 190), 1.5 times the
		// template size.
		int x = captureLine.getX1() - (int)(imageLine.getX1()*ratio);
		int y = captureLine.getY1() - (int)(imageLine.getY1()*ratio);
		int width = (int)(imageToFind.getWidth()*ratio);
		int height = (int)(imageToFind.getHeight()*ratio);

		// Extract lines that overlap the area of image to find
		List<PaintedLine> filteredCapturedLines = new ArrayList<PaintedLine>();
		Line nextCaptureLine;
		PaintedLine nextCaptureLineCopy;
		Iterator<Line> captureLineIt = captureLines.iterator();
		while (captureLineIt.hasNext()) {
			nextCaptureLine = captureLineIt.next();
			
			// check for overlap
			int maxX = Math.min(nextCaptureLine.getX2(), x+width-1);
			int minX = Math.max(nextCaptureLine.getX1(), x);
			int overlappingLengthX = maxX - minX + 1;
			
			int maxY = Math.min(nextCaptureLine.getY2(), y+height-1);
			int minY = Math.max(nextCaptureLine.getY1(), y);
			int overlappingLengthY = maxY - minY + 1;
			
			// Capture lines wholly outside the placed area are ignored.
			if (overlappingLengthX <= 0 || overlappingLengthY <= 0) {
				continue;
			}
			
			// include if within or overlapping (filter off parts)
			nextCaptureLineCopy = new PaintedLine(nextCaptureLine);
			// Copies are clipped along their length to the area; the anchor is replaced by its
			// clipped copy so later identity and text comparisons use that same object.
			if (nextCaptureLine.isHorizontal()) {
				if (nextCaptureLine.getX1() < x) {
					nextCaptureLineCopy.setX1(x);
				}
				if (nextCaptureLine.getX2() > (x+width-1)) {
					nextCaptureLineCopy.setX2(x+width-1);
				}
			} else {
				if (nextCaptureLine.getY1() < y) {
					nextCaptureLineCopy.setY1(y);
				}
				if (nextCaptureLine.getY2() > (y+height-1)) {
					nextCaptureLineCopy.setY2(y+height-1);
				}
			}
			// only keep lines above min length
			if (nextCaptureLineCopy.getLength() >= MIN_LINE_LENGTH) {
				if (captureLine == nextCaptureLine) {
					captureLine = nextCaptureLineCopy;
				}
				filteredCapturedLines.add(nextCaptureLineCopy);			
			}
		}
		
		// Evaluate match with filtered captured lines
		// and keep track of captured lines that 
		// correspond to target lines
		int totalLength = 0;
		int matchingLength = 0;
		Line nextImageLine;
		List<Line> matchedCapturedLines = new ArrayList<Line>();
		Hashtable<String, Line> matchedCapturedHash = new Hashtable<String, Line>();
		matchedCapturedHash.put(captureLine.toString(), captureLine);
		matchedCapturedLines.add(captureLine);
		
		Iterator<Line> imageLineIt = imageLines.iterator();
		while (imageLineIt.hasNext()) {
			nextImageLine = imageLineIt.next();
			// The anchor line itself is left out of the total, since it matches by construction.
			if (nextImageLine != imageLine) {
				if (nextImageLine.isHorizontal()) {
					// Each line counts at most the placed width or height toward the total.
					totalLength += Math.min(nextImageLine.getLength(),width);
				} else {
					totalLength += Math.min(nextImageLine.getLength(),height);				
				}
				
				int lineMatchingLength = 0;
				for (PaintedLine nextCaptureLine2: filteredCapturedLines) {
					if (stop) {
						return null;
					}
					
					// Check if same orientation and if same line color
					if (!((nextImageLine.isHorizontal() == nextCaptureLine2.isHorizontal()) && 
							similarLineColor(nextImageLine, nextCaptureLine2))) {
						continue;
					}
					
					// Translate capture lines to image space
					// as lines' length can differ between them
					if (nextImageLine.isHorizontal()) {
						// correct y-pos
						int nextCaptureLineY1 = (int)((nextCaptureLine2.getY1()-y)/ratio);
						// Capture positions are moved back into template space by undoing the
						// offset and the ratio. Example: y 250 with corner y 190 and ratio 1.5
						// gives 40, accepted for a template line at y 37 to 43 with freedomMin 3.
						int dY = Math.abs(nextImageLine.getY1()-nextCaptureLineY1);
						if (dY <= freedomMin) {
							int nextCaptureLineX1 = (int)((nextCaptureLine2.getX1()-x)/ratio);
							int nextCaptureLineX2 = (int)((nextCaptureLine2.getX2()-x)/ratio);
							// same y-pos, check for overlap and match
							int end = Math.min(nextImageLine.getX2(), nextCaptureLineX2);
							int start =  Math.max(nextImageLine.getX1(), nextCaptureLineX1);
							// Overlap along the line in template pixels; several capture pieces
							// can add up for one template line.
							int overlappingLength = end-start+1;
							if (overlappingLength > 0) {
								lineMatchingLength += overlappingLength;
								String key = nextCaptureLine2.toString();
								matchedCapturedHash.put(key, nextCaptureLine2);
								matchedCapturedLines.add(nextCaptureLine2);								
							}
						}
					} else {
						// correct x-pos
						int nextCaptureLineX1 = (int)((nextCaptureLine2.getX1()-x)/ratio);
						int dX = Math.abs(nextImageLine.getX1()-nextCaptureLineX1);
						if (dX <= freedomMin) {
							int nextCaptureLineY1 = (int)((nextCaptureLine2.getY1()-y)/ratio);
							int nextCaptureLineY2 = (int)((nextCaptureLine2.getY2()-y)/ratio);
							// same x-pos, check for overlap and match
							int end = Math.min(nextImageLine.getY2(), nextCaptureLineY2);
							int start =  Math.max(nextImageLine.getY1(), nextCaptureLineY1);
							int overlappingLength = end-start+1;
							if (overlappingLength > 0) {
								lineMatchingLength += overlappingLength;
								String key = nextCaptureLine2.toString();
								matchedCapturedHash.put(key, nextCaptureLine2);
								matchedCapturedLines.add(nextCaptureLine2);								
							}
						}
					}
				}
				// Cap at the length of the image line
				lineMatchingLength = Math.min(lineMatchingLength, nextImageLine.getLength());
				// Capped so overlapping capture pieces cannot count a template line beyond its
				// length.
				matchingLength += lineMatchingLength;
			}
		}
		
		List<Line> missedCapturedLines = new ArrayList<Line>();
		int missedLength = 0;
		// With doubleCheck, capture lines in the area that matched no template line count against
		// the match, scaled back to template size.
		if (doubleCheck) {
			Iterator<PaintedLine> allMatchingCaptureLineIt = filteredCapturedLines.iterator(); 
			while (allMatchingCaptureLineIt.hasNext()) {
				Line nextMatchingCaptureLine = allMatchingCaptureLineIt.next();
				if (!matchedCapturedHash.containsKey(nextMatchingCaptureLine.toString())) {
					missedCapturedLines.add(nextMatchingCaptureLine);
					missedLength += (int)(nextMatchingCaptureLine.getLength()/ratio);
					
					// a missed line inside the selected target area cancels the match
					if (targetArea != null && targetArea.isSelection()) {

						Point start = new Point(nextMatchingCaptureLine.getX1()-x,nextMatchingCaptureLine.getY1()-y);
						Point end = new Point(nextMatchingCaptureLine.getX2()-x,nextMatchingCaptureLine.getY2()-y);
						
						// Are both points inside target bounds?
						if (targetArea.isInside(start)
								&& targetArea.isInside(end)) {
							// A missed line lying wholly inside the selection wipes out the
							// matched length, so the placement is dropped.
							matchingLength = 0;
						}
					}
				}
			}			
		}

		// The result can fall to 0, which means no match.
		matchingLength -= missedLength;
		
		// No positive matching means no match
		if (matchingLength < 0) {
			matchingLength = 0;
		}
		
		if (matchingLength == 0) {
			return null;
		}	

		// Create match
		int xc = captureLine.getX1() - (int)(imageLine.getX1()*ratio);
		int yc = captureLine.getY1() - (int)(imageLine.getY1()*ratio);		
		Match match = new Match(xc, yc, 
				       				  imageToFind.getWidth(), imageToFind.getHeight(), 
				       				  matchingLength, totalLength);
		match.setRatio(ratio);
		return match;
	}

	/**
	 * Mode 0 needs line colours within 3 per channel; other modes accept any colour.
	 */
	private boolean similarLineColor(Line line1, Line line2) {
		// Color mode strict
		if (mode == 0) {
			return compareRGB(line1.getRgb(),line2.getRgb());
		}
		
		// Greyscale mode, ignore
		return true;
	}

	public int getRecognition() {
		return recognition;
	}

	/**
	 * One of the RECOGNITION constants; any other value matches no branch in findImage, which then
	 * returns null.
	 */
	public void setRecognition(int recognition) {
		this.recognition = recognition;
	}

	public double getMatchRatio() {
		return matchRatio;
	}

	/**
	 * Overwritten by each successful findImage.
	 */
	public void setMatchRatio(double matchRatio) {
		this.matchRatio = matchRatio;
	}
}
