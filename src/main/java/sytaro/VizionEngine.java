package sytaro;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

public class VizionEngine {
	private static Robot robot = null;

	private static final boolean USE_SCREENSHOT_FILE = false;
	private static final String SCREENSHOT_FILENAME = "FrameBuffer.bmp";

	public static final int MODE_FAST = 0;
	public static final int MODE_TOLERANT = 1;

	public static final int RECOGNITION_PIXELS = 0;
	public static final int RECOGNITION_VECTORS = 1;
	public static final int RECOGNITION_AUTO = 2;

	private static final int INITIAL_SENSITIVITY = 95;
	private static final int INITIAL_READ_SENSITIVITY = 98;

	private static BoxesCache boxesCache = new BoxesCache();
	private static boolean useBoxesCache = true;

	private static int lastX = 0;
	private static int lastY = 0;

	private static int startScreenX = 0;
	private static int startScreenY = 0;

	private int mode = MODE_TOLERANT;
	private int recognition = RECOGNITION_PIXELS;
	private boolean stop = false;
	private boolean doubleCheck = true;
	private int indexPosition = 0;

	private int regionX = -1;
	private int regionY = -1;
	private int regionWidth = -1;
	private int regionHeight = -1;

	private int stableScreenTimeout = 2000;
	private int stableScreenDelay = 500;
	private List<ScreenBounds> screenBoundsList = null;

	private boolean isMultithread = true;

	private int maxDelta;
	private int currentDelta;
	private boolean stopSearchingForMatches = false;
	private int timeout = 30;
	private boolean preventDoubleMatches = true;
	private int sensitivity = 95;
	private int readSensitivity = 98;

	// Removed selection
	private Box removedSelection = null;

	// Search items
	private List<SearchItem> searchItems = null;
	private int currentSearchItemIndex = 0;

	private boolean search2d = false;
	private boolean animateCursor = false;

	// Current font
	private String currentFontName = "Arial";
	private int currentFontSize = 10;
	private int currentFontStyle = Font.PLAIN;
	private boolean currentFontKerning = false;
	private boolean currentFontUnderline = false;

	// Read characters
	private String readCharacters = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private String characters = null;
	private List<BufferedImage> characterImages = new ArrayList<BufferedImage>();

	private boolean verifyReadText = false;
	private String loadedText = null;

	private BufferedImage lastScreenCapture = null;
	private double matchRatio = 1f;

	// Adjustable search settings

	private int maxPixelsDiff = 1000;
	private int minDerivates = 15;
	private int maxDerivates = 5000;

	private long maxNoMatches = 200L;
	private int minimumDerivative = 35;
	private int minimumContrast = 15;

	private int cpuUsage = 0;
	private int confirmationLevel = 30;
	private int freedomLevel = 1;

	private int freedomMin = 3;
	private int freedomMax = 201;

	private int scale = 100;

	private int maxNoBoxes = 35;
	private int writeDelay = 50;

	private static final int MIN_LINE_LENGTH = 5;
	private static final int MIN_LINE_DIFF = 15;

	public VizionEngine() {

		try {
			// robot is static, so each new engine replaces the one every instance uses; if
			// creation fails it keeps its earlier value.
			robot = new Robot();

		} catch (Exception e) {
		}
	}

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

	public Point findImage(BufferedImage capture, BufferedImage imageToFind) {
		return findImage(capture, imageToFind, null);
	}

	public Point findImage(BufferedImage capture, BufferedImage imageToFind, Box targetArea) {
		return findImage(capture, imageToFind, targetArea, recognition);
	}

	private Point findImage(BufferedImage capture, BufferedImage imageToFind, Box targetArea, int recognitionMode) {
		// With loaded text and characters, matching is done by text and imageToFind is not used.
		if ((loadedText != null) && (characters != null)) {
			return findTextAI(capture, loadedText);
		}
		// Box takes inclusive corners, so this covers the whole image.
		if ((targetArea == null) && (loadedText != null))
			targetArea = new Box(0, 0, imageToFind.getWidth() - 1, imageToFind.getHeight() - 1);

		List<Box> boxes = null;

		if (useBoxesCache)
			boxes = boxesCache.get(imageToFind, targetArea);
		if (boxes == null) {
			boxes = createBoxes(imageToFind, targetArea);
			// Empty results are not cached and are built again on the next call.
			if ((boxes == null) || (boxes.size() == 0))
				return null;
			boxesCache.put(imageToFind, targetArea, boxes);
		}

		Point point = findImage(capture, imageToFind, lastX, lastY, boxes, recognitionMode);
		return point;
	}

	private Point findImage(BufferedImage capture, BufferedImage imageToFind, int startX, int startY,
			List<Box> boxes, int recognitionMode) {
		return findImage(capture, imageToFind, mode, indexPosition, startX, startY, boxes, recognitionMode);
	}

	private Point findImage(BufferedImage capture, BufferedImage imageToFind, int mode, int index, int startX,
			int startY, List<Box> boxes, int recognitionMode) {
		List<Match> matches = null;
		Box targetArea = getTargetBox(boxes);

		if ((recognitionMode == RECOGNITION_VECTORS) || (recognitionMode == RECOGNITION_AUTO))
			matches = findVectorImages(capture, imageToFind, startX, startY, targetArea,
					recognitionMode == RECOGNITION_AUTO);
		if ((recognitionMode == RECOGNITION_PIXELS)
				|| ((recognitionMode == RECOGNITION_AUTO) && (matches == null))) {
			// All matches are collected only when a match after the first is asked for.
			boolean findAllMatches = (index > 1);

			List<Derivative> derivatives;

			if (targetArea == null)
				derivatives = getDerivatives(imageToFind);
			else
				derivatives = targetArea.getDerivatives();

			matches = findImages(capture, derivatives, imageToFind, mode, doubleCheck, startX, startY, findAllMatches,
					boxes);
		}
		if ((matches == null) || (matches.size() == 0))
			return null;

		// index is 1-based: 0 and 1 both take the first match, and an index beyond the match count
		// gives null.
		if (index >= matches.size() + 1)
			return null;

		Match match;
		if (index > 0) {
			match = matches.get(index - 1);
		} else {
			match = matches.get(0);
		}

		matchRatio = match.getRatio();
		// The ratio is rounded to a whole percent, so 0.996 counts as 100; the reverse check runs
		// only then, since it compares regions of equal size.
		int scaleRatio = (int) (matchRatio * 100 + 0.5);

		if ((recognitionMode == RECOGNITION_PIXELS) && (targetArea != null) && !targetArea.isPoint()) {

			BufferedImage selectionImage = getSubimage(imageToFind, targetArea.getX(), targetArea.getY(),
					targetArea.getWidth(), targetArea.getHeight());
			List<Derivative> selectionDerivatives = getDerivatives(selectionImage);

			int selectionX = (match.getX() + targetArea.getX());
			int selectionY = (match.getY() + targetArea.getY());

			long success = verifyPixels(selectionX, selectionY, selectionDerivatives, capture, mode);

			if (success <= 0)
				return null;

			if (doubleCheck && (scaleRatio == 100)) {
				BufferedImage imageCutDouble = getSubimage(capture, selectionX, selectionY, targetArea.getWidth(),
						targetArea.getHeight());

				List<Derivative> selectionDoubleDerivatives = getDerivatives(imageCutDouble);
				success = verifyPixels(0, 0, selectionDoubleDerivatives, selectionImage, mode);

				if (success == 0)
					return null;
			}
		}

		return new Point(match.getX(), match.getY());
	}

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

		BufferedImage analysisImage = copyImage(imageToFind);

		return drawBoxRectangles(analysisImage, boxes, Color.red, Color.blue);
	}

	public BufferedImage drawBoxRectangles(BufferedImage image, List<Box> boxes, Color targetBoxColor, Color boxColor) {
		Graphics2D g2 = image.createGraphics();
		int boxNo = 1;
		for (Box box : boxes) {

			// drawRect covers width + 1 by height + 1 pixels, hence the -1.
			int width = box.getWidth() - 1;
			int height = box.getHeight() - 1;

			// The first box is the target box and gets its own color.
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

	private static BufferedImage copyImage(BufferedImage image) {
		// A translucent copy keeps overlays off the source image; this needs a screen device and
		// throws when headless.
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
			BufferedImage fullScreen = createFullScreenCapture();

			// -1 in any region field means no region, and the full capture is returned.
			if ((regionX == -1) || (regionY == -1) || (regionWidth == -1) || (regionHeight == -1))
				return fullScreen;

			BufferedImage imageCut = getSubimage(fullScreen, regionX, regionY, regionWidth, regionHeight);
			return imageCut;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public BufferedImage createScreenCapture(int width, int height) {
		BufferedImage capture = createFullScreenCapture();
		// The box is centred on the last match position and may reach past the capture edges
		// before cutFrame.
		Box box = new Box(lastX - width / 2, lastY - height / 2, lastX + width / 2 - 1, lastY + height / 2 - 1);
		box.cutFrame(0, 0, capture.getWidth(), capture.getHeight());

		capture = getSubimage(capture, box.getX(), box.getY(), box.getWidth(), box.getHeight());
		return capture;
	}

	public BufferedImage createScreenCapture(int x, int y, int width, int height) {
		BufferedImage capture = createFullScreenCapture();

		Box box = new Box(x, y, x + width - 1, y + height - 1);
		box.cutFrame(0, 0, capture.getWidth(), capture.getHeight());
		capture = getSubimage(capture, box.getX(), box.getY(), box.getWidth(), box.getHeight());
		return capture;
	}

	public BufferedImage createScreenCapture(int screenNo) {
		CompareableRectangle rectangle = getScreenSize(screenNo);

		int xValue = (int) rectangle.getX();
		int yValue = (int) rectangle.getY();
		int widthValue = (int) rectangle.getWidth();
		int heightValue = (int) rectangle.getHeight();

		BufferedImage capture = createFullScreenCapture();
		Box box = new Box(xValue, yValue, xValue + widthValue, yValue + heightValue);
		box.cutFrame(0, 0, capture.getWidth(), capture.getHeight());
		capture = getSubimage(capture, box.getX(), box.getY(), box.getWidth(), box.getHeight());
		return capture;
	}

	public BufferedImage createFullScreenCapture() {

		Rectangle size = fullScreenCaptureSize();
		BufferedImage fullScreenCapture = robot.createScreenCapture(size);
		// Every capture replaces lastScreenCapture, including ones made while waiting for a stable
		// screen.
		lastScreenCapture = fullScreenCapture;
		return lastScreenCapture;
	}

	public Rectangle fullScreenCaptureSize() {
		// These start at 0 so the fallback below leaves them at 0.
		startScreenX = 0;
		startScreenY = 0;

		try {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice[] screens = ge.getScreenDevices();
			Rectangle allScreenBounds = new Rectangle();

			screenBoundsList = new ArrayList<ScreenBounds>();
			for (GraphicsDevice screen : screens) {
				Rectangle defaultScreenBounds = screen.getDefaultConfiguration().getBounds();

				// Sizes come from the display mode while positions come from the configuration
				// bounds.
				int width = screen.getDisplayMode().getWidth();
				int height = screen.getDisplayMode().getHeight();
				Rectangle screenBounds = new Rectangle((int) defaultScreenBounds.getX(),
						(int) defaultScreenBounds.getY(), width, height);

				screenBoundsList.add(new ScreenBounds(screenBounds, defaultScreenBounds));

				// Screens are taken to lie side by side: widths add up, height is the tallest, and
				// the origin is the smallest screen corner, never above 0. Two 1920x1080 screens
				// with one at x = -1920 give x -1920, width 3840, height 1080.
				allScreenBounds.width += width;
				allScreenBounds.height = Math.max(allScreenBounds.height, height);

				allScreenBounds.x = Math.min(allScreenBounds.x, (int) defaultScreenBounds.getX());
				allScreenBounds.y = Math.min(allScreenBounds.y, (int) defaultScreenBounds.getY());

			}

			startScreenX = (int) allScreenBounds.getX();
			startScreenY = (int) allScreenBounds.getY();

			return allScreenBounds;

		} catch (Exception e) {
			// Any failure falls back to the primary screen size.
			return new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		}
	}

	private CompareableRectangle getScreenSize(int screenNo) {
		List<CompareableRectangle> screenSizes = getScreenSizes();
		// screenNo is 1-based; out of range gives the first screen.
		if ((screenNo < 1) || (screenNo > screenSizes.size()))
			return screenSizes.get(0);

		return screenSizes.get(screenNo - 1);
	}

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
			// Screens are laid out again left to right from 0 in sorted order, so these positions
			// are relative to the capture, not desktop coordinates; widths 1920 and 1280 give x 0
			// and 1920.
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

	public BufferedImage waitStableScreen() {
		BufferedImage lastCapture = null;
		int totalTime = 0;

		for (int i = 0; i < 50; i++) {
			BufferedImage capture = createFullScreenCapture();
			if (isIdentical(lastCapture, capture, maxPixelsDiff))
				return capture;

			// The first pass has no earlier capture to compare with, so at least two captures are
			// taken.
			lastCapture = capture;

			try {
				Thread.sleep(stableScreenDelay);
			} catch (InterruptedException e) {
			}
			// Time counts only the sleeps. With a 500 ms delay and a 2000 ms timeout there are at
			// most four captures, and the last one is returned even if it never settled. A delay
			// of 0 never reaches the timeout and ends with null after 50 captures.
			totalTime = totalTime + stableScreenDelay;

			if (totalTime >= stableScreenTimeout)
				return capture;
		}
		return null;
	}

	public List<Box> createBoxes(BufferedImage imageToFind, Box targetArea) {
		return createBoxes(imageToFind, targetArea, maxNoBoxes);
	}

	public List<Box> createBoxes(BufferedImage imageToFind, Box targetArea, int maxNo) {

		// Images under 10 pixels on either side give no boxes, and findImage then returns null.
		if ((imageToFind.getHeight() < 10) || (imageToFind.getWidth() < 10))
			return null;

		int targetX = imageToFind.getWidth() / 2;
		int targetY = imageToFind.getHeight() / 2;

		if (targetArea != null) {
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
			// This clips and updates the caller's box, which then goes into the result list.
			targetArea.cutFrame(0, 0, imageToFind.getWidth(), imageToFind.getHeight());

			BufferedImage imageCut = getSubimage(imageToFind, targetArea.getX(), targetArea.getY(),
					targetArea.getWidth(), targetArea.getHeight());

			targetArea.setImage(imageCut);
			targetArea.setSelection(true);
			if (shouldAddBox(boxesToAdd, targetArea))
				boxesToAdd.add(targetArea);
		} else {

			Box filledBox = detectBox(imageToFind, targetX, targetY, 100, 50, false);

			// A filled box is used only if 8 to 49 high, 8 to 99 wide and at least 100 in area.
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

		List<Box> allBoxes = createAllBoxes(imageToFind, 10, 10, false);

		// Box holds these as class-wide settings, so they are set before allBoxes is sorted and
		// affect every Box comparison.
		Box.setTargetX(targetX);
		Box.setTargetY(targetY);

		// The farthest image corner from the target sets the distance; a 200x100 image with target
		// (100, 50) gives xDist 100, yDist 50, maxDistance 111.
		int xDist = Math.max(targetX, Math.abs(imageToFind.getWidth() - targetX));
		int yDist = Math.max(targetY, Math.abs(imageToFind.getHeight() - targetY));
		int maxDistance = (int) Math.sqrt(xDist * xDist + yDist * yDist);

		Box.setMaxDistance(maxDistance);

		int maxNoChanges = getMaxNoChanges(allBoxes);

		Box.setMaxNoChanges(maxNoChanges);
		Box.setSortOn(2);
		Collections.sort(allBoxes);

		for (Box box : allBoxes) {
			// Boxes overlapping one already chosen are skipped, so earlier boxes in sort order
			// take priority.
			if (!isOverlapping(boxesToAdd, box)) {
				BufferedImage imageCut = getSubimage(imageToFind, box.getX(), box.getY(), box.getWidth(),
						box.getHeight());
				box.setImage(imageCut);
				box.setChecksum(createQuickChecksum(imageCut));

				if (shouldAddBox(boxesToAdd, box))
					boxesToAdd.add(box);
			}
		}
		// The sort key is class-wide and is put back to 0 here, so later sorts of Box lists use
		// key 0.
		Box.setSortOn(0);
		Collections.sort(boxesToAdd);

		// Pick at most maxNo boxes, spread evenly over the sorted list
		List<Box> boxes = new ArrayList<Box>();
		double step = (double) boxesToAdd.size() / maxNo;
		if (step < 1)
			step = 1;
		double currentValue = 0;

		// Indices are taken at multiples of step, truncated. 70 boxes with maxNo 35 gives step 2
		// and picks 0, 2, ..., 68, which is 35 boxes; fewer boxes than maxNo gives step 1 and
		// keeps all. A maxNo of 0 makes step infinite, so only the first box is returned.
		for (int i = 0; i < boxesToAdd.size(); i = (int) currentValue) {
			Box box = boxesToAdd.get(i);
			boxes.add(box);
			currentValue = currentValue + step;
		}
		return boxes;
	}

	private int getMaxNoChanges(List<Box> boxes) {
		int maxNoChanges = 0;

		for (Box box : boxes) {
			if (box.getNoChanges() > maxNoChanges)
				maxNoChanges = box.getNoChanges();
		}
		return maxNoChanges;
	}

	private Box getTargetBox(List<Box> boxes) {
		if ((boxes != null) && (boxes.size() != 0))
			return boxes.get(0);
		else
			return null;
	}

	public int getNoDerivatives(BufferedImage image) {
		List<Derivative> derivatives = getDerivatives(image);
		return derivatives.size();
	}

	public List<Derivative> getDerivatives(BufferedImage image, Point point) {
		List<Derivative> derivatives = getDerivatives(image);

		// The compare point is set on every derivative before sorting.
		for (Derivative derivative : derivatives) {
			derivative.setComparePoint(point);
		}
		Collections.sort(derivatives);
		return derivatives;
	}

	public List<Derivative> getDerivatives(BufferedImage image) {
		List<Derivative> derivatives = randomDerivatives(image);

		Collections.sort(derivatives);

		List<Derivative> nonDuplicateDerivatives = new ArrayList<Derivative>();
		Hashtable<String, Derivative> derivativeHash = new Hashtable<String, Derivative>();

		for (int i = 0; (i < derivatives.size()) && (nonDuplicateDerivatives.size() < maxDerivates); i++) {
			Derivative derivative = derivatives.get(i);

			// Pairs with the same X sum and Y sum share a key and count as duplicates, so a pair
			// and its swapped twin collapse to one; the first in sorted order is kept. With
			// maxDerivates 5000, from (2,3) to (3,3) gives 5 * 5000 + 6 = 25006.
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
						// Each derivative goes in at a random position in the list built so far;
						// the first is added directly because nextInt(0) throws. Collections.sort
						// is stable, so equal derivatives keep this shuffled order after sorting.
						int position = generator.nextInt(derivativeList.size());
						derivativeList.add(position, derivative);
					}
				}
			}
		}
		return derivativeList;
	}

}
