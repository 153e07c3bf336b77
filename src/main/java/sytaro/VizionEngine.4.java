package sytaro;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.util.List;

public class VizionEngine {

	/**
	 * Static, so the robot and last cursor position are shared by all instances.
	 */
	private static Robot robot = null;
	private static int lastX = 0;
	private static int lastY = 0;
	private static int startScreenX = 0;
	private static int startScreenY = 0;
	private int mode = 1;

	private boolean stop = false;
	private int regionX = -1;
	private int regionY = -1;
	private int regionWidth = -1;
	private int regionHeight = -1;
	private List<ScreenBounds> screenBoundsList = null;
	private int timeout = 30;
	private List<SearchItem> searchItems = null;
	private int currentSearchItemIndex = 0;
	private boolean search2d = false;

	private boolean animateCursor = false;
	private double matchRatio = 1;
	private int maxPixelsDiff = 1000; // Max. number of different pixels that is allowed when comparing two images
	private int minimumContrast = 15; //--> Brightness range between 0 and 255
	private int freedomLevel = 1; //0: no freedom, 1: normal freedom, 2: high freedom

	/**
	 * Both values should stay odd so each window is centred on the expected position.
	 */
	private int freedomMin = 3;
	private int freedomMax = 201;


	/**
	 * Counts 4-neighbours differing in brightness by at least minimumContrast. The range is 0-4,
	 * with fewer possible at image edges.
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
	 * Samples the cells where x and y share parity (half the pixels), each weighted by x*y. Row 0
	 * and column 0 add nothing. The product is int arithmetic and wraps at 32 bits before being
	 * added to the long total.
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
	 * Unweighted sum clipped to the image and rectangle. Its values are not comparable with the
	 * weighted full-image overload.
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

	private boolean isOverlapping(List<Box> nonOverlappingBoxes, Box box) {
		for (Box b : nonOverlappingBoxes) {
			if (isOverlapping(b, box)) {
				return true;
			}
		}
		return false;
	}

	private boolean isOverlapping(Box b, Box box) {
		Rectangle boxRectangle = new Rectangle(box.getX(), box.getY(), box.getWidth(), box.getHeight());
		Rectangle bRectangle = new Rectangle(b.getX(), b.getY(), b.getWidth(), b.getHeight());
		if (bRectangle.intersects(boxRectangle)) {
			return true;
		}
		return false;
	}

	/**
	 * Matches on intersection or on an equal checksum with any listed box. An empty list gives
	 * false.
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
	 * The centre pixel weighs 16 and each neighbour 1, so the interior divisor is 24 and a
	 * corner's divisor is 19. The result is truncated.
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

	public void evaluateBoxes(BufferedImage capture, List<Box> boxes, int x, int y) {
		for (Box box : boxes) {
			int match = evaluateBox(capture, box, x, y);
			box.setMatch(match);
		}
	}

	/**
	 * Scores a box placed at its offset from (x,y): 4 within the strict window, 2 with slack in
	 * one direction, 1 with slack in both, 0 when out of bounds, without derivatives or unmatched.
	 * Stricter windows are tried first, so the highest score wins.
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
	 * The target box always contributes 4, and every other box is checked relative to where the
	 * target was found. Returns 0 when there is no target box.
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

		// Example: target at (10,5) found at (300,200), box at (40,5), checked at (330,200).
		int xc = x - targetBox.getX() + box.getX();
		int yc = y - targetBox.getY() + box.getY();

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
	 * Returns at the first candidate origin that matches. The worst case is width*height calls to
	 * verifyPixels, e.g. 40401 for a 201x201 window.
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
		long startTime = System.currentTimeMillis();
		// Four iterations per second match the 250 ms sleep; the elapsed-time check also ends the
		// loop. Exceptions are swallowed but still use up an iteration. A timeout of 0 returns
		// null without capturing.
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
		long startTime = System.currentTimeMillis();
		int maxIterations = noSeconds * 4;
		for (int i=0; i<maxIterations; i++) {
			try {
				// The first pass uses the capture passed in; later passes take a fresh one.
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
		if (searchItems != null && currentSearchItemIndex < searchItems.size()) {
			return true;
		}
		return false;
	}


	/**
	 * Advances currentSearchItemIndex cyclically, wrapping to 0 after the last item. An image item
	 * advances only when it is not found. A key or scroll item advances only when the screen
	 * stayed the same within maxPixelsDiff. In 2D search, odd indexes always advance after acting.
	 * Returns false when no item is left or a capture fails.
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

			// Passing false keeps lastX/lastY untouched, so relative moves are not shifted by
			// clicks made while searching.
			boolean moved = mouseMove(capture, imageToFind, false);
			if (!moved) {

				if (currentSearchItemIndex >= searchItems.size() - 1) {
					currentSearchItemIndex = 0;
				} else {
					currentSearchItemIndex++;
				}
			} else {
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
			// Captured before typing so the result can be compared with the screen afterwards.
			BufferedImage lastCapture = createScreenCapture();
			if (lastCapture == null) {
				return false;
			}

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
			// Any item that is neither an image nor keys is treated as a scroll.
			BufferedImage lastCapture = createScreenCapture();
			if (lastCapture == null) {
				return false;
			}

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
		Point point = findImage(capture, imageToFind);
		if (point == null) {
			return false;
		}

		// The integer division happens before widening, so a width of 31 gives 15, then it is
		// scaled by matchRatio.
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
		mouseMove((int) p.getX(), (int) p.getY());
	}

	/*
	 * Move the mouse pointer to an absolute location in the main screen.
	 *
	 * @param  x  The X value in pixels.
	 * @param  y  The Y value in pixels.
	 */
	public void mouseMove(int x, int y) {
		mouseMove(x, y, true);
	}

	/*
	 * Move the mouse pointer by a relative location to its previous location in the main screen.
	 *
	 * @param  dx The X distance in pixels.
	 * @param  dy The Y distance in pixels.
	 */
	public void mouseMoveRelative(int dx, int dy) {
		// lastX/lastY already hold full-screen coordinates, so the region offset is not added
		// again.
		lastX += dx;
		lastY += dy;
		mouseMoveFullScreen(lastX, lastY);
	}

	public Point getActualLocation(Point p) {
		int nextX;
		int nextY;
		// The region offset applies only when both regionX and regionY are set; -1 means no
		// region.
		if (regionX != -1 && regionY != -1) {
			nextX = (int)p.getX()+regionX;
			nextY = (int)p.getY()+regionY;
		} else {
			nextX = (int)p.getX();
			nextY = (int)p.getY();
		}
		Point location = new Point(nextX, nextY);
		return location;
	}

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

		// Screen-bounds scaling comes first, then the startScreen offset.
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
				robot.mouseMove(nextX, nextY);
				return;
			}

			int deltaX = nextX-(int)location.getX();
			int deltaY = nextY-(int)location.getY();
			// An easing table: the first step moves without delay, the other eight wait 25 ms each
			// (about 200 ms), and the final 1 lands exactly on the target.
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
	 * Screens are treated as laid out left to right: x walks cumulative full widths, and the
	 * matching screen scales x and y from its full bounds to its default bounds. Example: two
	 * screens of full width 3840 and default width 1920, x=5000 gives remainingX 1160 and nextX
	 * 3840+580=4420. An x beyond all screens is returned unchanged.
	 */
	private Point adjustLocationFromScreenBounds(int x, int y) {
		int actualX = 0;
		int nextX = x;
		int nextY = y;
		int remainingX = x;

		if (screenBoundsList == null) {
			// If the list is still null after this call, coordinates pass through unscaled.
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
		// All fields are -1 when no region is set.
		return new Rectangle(regionX, regionY, regionWidth, regionHeight);
	}

	/*
	 * Defines the customer's region to the full user screen.
	 *
	 * @return The text region representation in use
	 */
	public String setRegion() {
		// Every value is -1, returned as "-1 -1 -1 -1".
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
		regionX = x;
		regionY = y;
		regionWidth = width;
		regionHeight = height;
		return Integer.toString(regionX) + " " + Integer.toString(regionY) + " " + Integer.toString(regionWidth) + " " + Integer.toString(regionHeight);
	}

}
