package sytaro;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Finds an image in a capture by matching horizontal and vertical edge lines rather than pixels.
 */
public class VizionEngine {
	// remember last compare point
	private static int lastX = 0, lastY = 0;
	
	private int mode = 1, recognition = 0;
	private boolean stop = false;
	private double matchRatio = 1;
	/**
	 * A match is kept only when its match percent is strictly above this value.
	 */
	private int confirmationLevel = 30;
	
	/**
	 * Allowed perpendicular offset, in image pixels, between an image line and a translated
	 * capture line.
	 */
	private int freedomMin = 3;
	
	/**
	 * When set, capture lines inside the box that match no image line reduce the score.
	 */
	private boolean doubleCheck = true;
	
	public static List<Line> getLines(BufferedImage image) {
		int distance = 5;
		int minDiff = 15;
		
		int maxLength = Math.max(image.getWidth(), image.getHeight());
		// Sized by the longer side so the same buffers serve the row and the column scan.
		int rgbTopArray[] = new int[maxLength];
		int rgbArray[] = new int[maxLength];
		int rgbBottomArray[] = new int[maxLength];
		List<Line> lines = new ArrayList<Line>();

		int width = image.getWidth();
		int height = image.getHeight();
		int x, y, rgb, rgbTop, rgbBottom, startRgb, startRgbTop, startRgbBottom, averageRgb, averageRgbTop, averageRgbBottom, count;
		Line line;

		// Rows 0 and height-1 are skipped because each pixel needs a neighbor above and below;
		// images under three rows yield no horizontal lines.
		for (y = 1; y < height - 1; y++) {
			count = 0;
			rgb = 0;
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
				// A pixel extends the run when it matches the run's first pixel and differs from
				// its neighbor below while the neighbor above still matches the one at the run
				// start, or the mirror case. The pixel that ends a run becomes the next run's
				// reference but is not counted in it.
				if (compareRGB(startRgb, rgb)
						&& (!compareRGB(rgb, rgbBottom) && compareRGB(startRgbTop, rgbTop)
						|| !compareRGB(rgb, rgbTop) && compareRGB(startRgbBottom, rgbBottom))) {
					count++;
				} else {
					if (count >= distance) {
						averageRgbTop = calcAverage(rgbTopArray, count);
						averageRgb = calcAverage(rgbArray, count);
						averageRgbBottom = calcAverage(rgbBottomArray, count);
						// A run becomes a line only if its average brightness is not between its
						// neighbors' averages and differs from at least one by minDiff or more.
						// Example: top 100, run 120, bottom 110 is kept (120 - 100 = 20); with
						// bottom 130 the run lies between and is rejected.
						if (((averageRgb <= averageRgbTop && averageRgb <= averageRgbBottom) 
								|| (averageRgb >= averageRgbTop && averageRgb >= averageRgbBottom))
								&& (Math.abs(averageRgbTop - averageRgb) >= minDiff
								|| Math.abs(averageRgbBottom - averageRgb) >= minDiff)) {
							// The counted pixels are x-count to x-1; the pixel at x ended the run.
							line = new Line(x - count, y, x - 1, y);
							line.setRgb(rgb);
							line.setBrightness(brightness(rgb));
							lines.add(line);
						}
					}
					count = 0;
					startRgb = rgb;
					startRgbTop = rgbTop;
					startRgbBottom = rgbBottom;
				}
			}
			// Flush a run reaching the right edge, since no pixel follows to end it.
			if (count >= distance) {
				averageRgbTop = calcAverage(rgbTopArray, count);
				averageRgb = calcAverage(rgbArray, count);
				averageRgbBottom = calcAverage(rgbBottomArray, count);
				if (((averageRgb <= averageRgbTop && averageRgb <= averageRgbBottom)
						|| (averageRgb >= averageRgbTop && averageRgb >= averageRgbBottom))
						&& (Math.abs(averageRgbTop - averageRgb) >= minDiff
						|| Math.abs(averageRgbBottom - averageRgb) >= minDiff)) {
					line = new Line(width - count, y, width - 1, y);
					line.setRgb(rgb);
					line.setBrightness(brightness(rgb));
					lines.add(line);
				}
			}
		}

		// In this column scan the Top and Bottom variables hold the left and right neighbors.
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
					if (count >= distance) {
						averageRgbTop = calcAverage(rgbTopArray, count);
						averageRgb = calcAverage(rgbArray, count);
						averageRgbBottom = calcAverage(rgbBottomArray, count);
						if (((averageRgb <= averageRgbTop && averageRgb <= averageRgbBottom) 
								|| (averageRgb >= averageRgbTop && averageRgb >= averageRgbBottom))
								&& (Math.abs(averageRgbTop - averageRgb) >= minDiff
								|| Math.abs(averageRgbBottom - averageRgb) >= minDiff)) {
							line = new Line(x, y - count, x, y - 1);
							line.setRgb(rgb);
							line.setBrightness(brightness(rgb));
							lines.add(line);
						}
					}
					count = 0;
					startRgb = rgb;
					startRgbTop = rgbTop;
					startRgbBottom = rgbBottom;
				}
			}
			if (count >= distance) {
				averageRgbTop = calcAverage(rgbTopArray, count);
				averageRgb = calcAverage(rgbArray, count);
				averageRgbBottom = calcAverage(rgbBottomArray, count);
				if (((averageRgb <= averageRgbTop && averageRgb <= averageRgbBottom)
						|| (averageRgb >= averageRgbTop && averageRgb >= averageRgbBottom))
						&& (Math.abs(averageRgbTop - averageRgb) >= minDiff
						|| Math.abs(averageRgbBottom - averageRgb) >= minDiff)) {
					line = new Line(x, height - count, x, height - 1);
					line.setRgb(rgb);
					line.setBrightness(brightness(rgb));
					lines.add(line);
				}
			}
		}
		
		return removeCloseLines(lines);
	}
	
	/**
	 * Drops a line when a strictly longer parallel line one pixel away spans its whole extent.
	 * Decisions use the full input, so a line can be dropped by one that is itself dropped;
	 * equal-length neighbors both stay.
	 */
	private static List<Line> removeCloseLines(List<Line> lines) {		
		LineHashtable hLineHash = new LineHashtable();
		LineHashtable vLineHash = new LineHashtable();
		
		Iterator<Line> lineIt = lines.iterator();
		Line line1;
		while (lineIt.hasNext()) {
			line1 = (Line) lineIt.next();
			if (line1.isHorizontal()) {
				hLineHash.addLine(line1.getY1(), line1);
			} else {
				vLineHash.addLine(line1.getX1(), line1);
			}
		}
		
		// Keyed by toString, so every line with the same string as a dropped line is dropped too.
		Hashtable<String, Line> removedLinesHash = new Hashtable<String, Line>();
		
		List<Line> closeLines;
		Iterator<Line> lineIt2;
		Line line2;
		
		lineIt = lines.iterator();
		while (lineIt.hasNext()) {
			line1 = (Line) lineIt.next();
			if (line1.isHorizontal()) {
				closeLines = hLineHash.getLines(line1.getY1()-1);
				if (closeLines != null) {
					lineIt2 = closeLines.iterator();
					while (lineIt2.hasNext()) {
						line2 = (Line) lineIt2.next();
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
						line2 = (Line) lineIt2.next();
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
						line2 = (Line) lineIt2.next();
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
						line2 = (Line) lineIt2.next();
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
			line1 = (Line) lineIt.next();
			if (!removedLinesHash.containsKey(line1.toString()) ) {
				remainingLines.add(line1);
			}
		}
		
		return remainingLines;
	}

	private static int calcAverage(int[] rgbArray, int count) {
		long total = 0;
		for (int i = 0; i < count; i++) {
			total += brightness(rgbArray[i]);
		}
		// Callers pass count of at least distance (5), so this never divides by zero; the average
		// is truncated.
		return (int)(total/count);
	}

	public static BufferedImage createLineAnalysis(BufferedImage imageToFind, List<Line> lines, Line targetLine) {
		if (imageToFind == null || lines == null) {
			return null;
		} else {
			BufferedImage analysisImage = copyImage(imageToFind);
			return drawLines(analysisImage, lines, targetLine, Color.orange, Color.red);
		}
	}

	/**
	 * Draws on the given image itself; the target is found by identity, not equality.
	 */
	private static BufferedImage drawLines(BufferedImage image, List<Line> lines, 
										   Line targetLine, Color targetBoxColor, Color boxColor) {
		Graphics2D g2 = image.createGraphics();
		Iterator<Line> it = lines.iterator();
		while (it.hasNext()) {
			Line line = (Line) it.next();
			g2.setColor(boxColor);
			if (targetLine != null && line == targetLine) {
				g2.setColor(targetBoxColor);
			}
			g2.drawLine(line.getX1(), line.getY1(), line.getX2(), line.getY2());
		}
		g2.dispose();
		return image;
	}

	/**
	 * Any exception is printed and reported as false, never thrown.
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
	 * Requires at least 20 px on the short side, 40 px on the long side and four lines of length
	 * 15 or more. A 30x30 image fails because its long side is under 40.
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
			Line line = (Line) it.next();
			if (line.getLength() >= 15) {
				longLines++;
			}
		}
		
		if (longLines < 4) {
			return false;
		}
		
		return true;
	}
	
	public List<Match> findVectorImages(BufferedImage capture, BufferedImage imageToFind, Box targetArea) {
		return findVectorImages(capture, imageToFind, lastX, lastY, targetArea, false);
	}
	
	/**
	 * Returns null only when abortIfUnsuitable is set and useVectors rejects the image; otherwise
	 * a list, possibly empty.
	 */
	private  List<Match> findVectorImages(BufferedImage capture, BufferedImage imageToFind, 
										int centerX, int centerY,
										Box targetArea, boolean abortIfUnsuitable) {
		
		List<Match> matches = new ArrayList<Match>();
		// Only the upper bounds are checked before falling back to the capture's middle.
		if (centerX >= capture.getWidth() || centerY >= capture.getHeight()) {
			centerX = capture.getWidth()/2;
			centerY = capture.getHeight()/2;
		}

		List<Line> lines = getLines(imageToFind);
		// The target-line pickers take the first qualifying lines in this order, so which targets
		// are tried depends on this sort.
		Collections.sort(lines);

		if (abortIfUnsuitable && !useVectors(imageToFind, lines)) {
			return null;
		}

		if (lines.size() == 0) {
			return matches;
		}

		List<Line> captureLines = getLines(capture);
		List<Line> targetLines = new ArrayList<Line>();
		
		List<Line> horizontalTargetLines = getLongestHorizontalLines(lines,imageToFind.getWidth(),imageToFind.getHeight());
		Iterator<Line> horizontalTargetLineIt = horizontalTargetLines.iterator();
		while (horizontalTargetLineIt.hasNext()) {
			Line horizontalTargetLine = (Line) horizontalTargetLineIt.next();
			targetLines.add(horizontalTargetLine);
		}
		
		List<Line> verticalTargetLines = getLongestVerticalLines(lines,imageToFind.getWidth(),imageToFind.getHeight());
		Iterator<Line> verticalTargetLineIt = verticalTargetLines.iterator();
		while (verticalTargetLineIt.hasNext()) {
			Line verticalTargetLine = (Line) verticalTargetLineIt.next();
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
					// Keeps lengths from half to double the target, integer-divided: target 41
					// keeps 20 to 82.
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
				
				if (stop) {
					break;
				}
				Line captureLine = (Line) captureLineIt.next();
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
		// Collections.sort is stable, so the following sort by match percent keeps equal-percent
		// matches ordered by distance from the center. The distance mode is a static switch on
		// Match and must be turned off before that sort.
		Collections.sort(matches);
		Match.setCompareByDistance(false);

		// Sort by best matching percent
		Collections.sort(matches);
		
		return matches;
	}

	/**
	 * Up to three horizontal lines, in list order, touching neither the left nor the right image
	 * edge.
	 */
	private List<Line> getLongestHorizontalLines(List<Line> lines, int width, int height) {
		List<Line> longestLines = new ArrayList<Line>();
		Iterator<Line> it = lines.iterator();
		while (it.hasNext()) {
			Line line = (Line) it.next();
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
	 * Up to three vertical lines, in list order, touching neither the top nor the bottom image
	 * edge.
	 */
	private List<Line> getLongestVerticalLines(List<Line> lines, int width, int height) {
		List<Line> longestLines = new ArrayList<Line>();
		Iterator<Line> it = lines.iterator();
		while (it.hasNext()) {
			Line line = (Line) it.next();
			if (!line.isHorizontal() && line.getY1() > 0 && line.getY2() < height-1) {
				longestLines.add(line);
				if (longestLines.size() == 3) {
					return longestLines;
				}
			}
		}
		return longestLines;
	}

	private  Match evaluateMatch(Line imageLine, Line captureLine, List<Line> imageLines, List<Line> captureLines,
							           BufferedImage capture, BufferedImage imageToFind, Box targetArea) {

		// Calculate position for image to find
		double ratio = ((double)captureLine.getLength()/(double)imageLine.getLength());
		// Place and scale the image box from the anchor pair. Example: image line at x1 10, length
		// 20, and capture line at x1 100, length 40, give ratio 2, x 80 and a box twice the image
		// width.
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
			nextCaptureLine = (Line) captureLineIt.next();
			
			// check for overlap
			int maxX = Math.min(nextCaptureLine.getX2(), x+width-1);
			int minX = Math.max(nextCaptureLine.getX1(), x);
			// Coordinates are inclusive, hence the +1; zero or less means the line lies outside
			// the box.
			int overlappingLengthX = maxX - minX + 1;
			
			int maxY = Math.min(nextCaptureLine.getY2(), y+height-1);
			int minY = Math.max(nextCaptureLine.getY1(), y);
			int overlappingLengthY = maxY - minY + 1;
			
			if (overlappingLengthX <= 0 || overlappingLengthY <= 0) {
				continue;
			}
			
			// include if within or overlapping (filter off parts)
			nextCaptureLineCopy = new PaintedLine(nextCaptureLine);
			// Only the line's own axis is clipped; the overlap test already bounds the other axis.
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
			if (nextCaptureLineCopy.getLength() >= 5) {
				// If the anchor survives clipping it is swapped for its clipped copy, so its hash
				// key below matches its entry in filteredCapturedLines and the double check does
				// not count the anchor as missed.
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
			nextImageLine = (Line) imageLineIt.next();
			if (nextImageLine != imageLine) {
				if (nextImageLine.isHorizontal()) {
					// The anchor itself is excluded; each other line counts at most the scaled box
					// width or height.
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
						// Shift to the box origin and divide by ratio to reach image coordinates.
						// Example: ratio 2 and a capture line 21 px below y map to row 10,
						// matching image lines on rows 7 to 13.
						int dY = Math.abs(nextImageLine.getY1()-nextCaptureLineY1);
						if (dY <= freedomMin) {
							int nextCaptureLineX1 = (int)((nextCaptureLine2.getX1()-x)/ratio);
							int nextCaptureLineX2 = (int)((nextCaptureLine2.getX2()-x)/ratio);
							// same y-pos, check for overlap and match
							int end = Math.min(nextImageLine.getX2(), nextCaptureLineX2);
							int start =  Math.max(nextImageLine.getX1(), nextCaptureLineX1);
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
				// Several capture segments on one image line cannot count more than that line's
				// length.
				matchingLength += lineMatchingLength;
			}
		}
		
		List<Line> missedCapturedLines = new ArrayList<Line>();
		int missedLength = 0;
		if (doubleCheck) {
			Iterator<Line> allMatchingCaptureLineIt = filteredCapturedLines.iterator(); 
			while (allMatchingCaptureLineIt.hasNext()) {
				Line nextMatchingCaptureLine = allMatchingCaptureLineIt.next();
				if (!matchedCapturedHash.containsKey(nextMatchingCaptureLine.toString())) {
					missedCapturedLines.add(nextMatchingCaptureLine);
					// Unmatched lines are scaled back to image length by ratio.
					missedLength += (int)(nextMatchingCaptureLine.getLength()/ratio);
					
					// a missed line inside the selected target area cancels the match
					if (targetArea != null && targetArea.isSelection()) {

						// Endpoints are relative to the box origin in capture pixels, not divided
						// by ratio.
						Point start = new Point(nextMatchingCaptureLine.getX1()-x,nextMatchingCaptureLine.getY1()-y);
						Point end = new Point(nextMatchingCaptureLine.getX2()-x,nextMatchingCaptureLine.getY2()-y);
						
						// Are both points inside target bounds?
						if (targetArea.isInside(start)
								&& targetArea.isInside(end)) {
							// This guarantees no match: missedLength is never negative, so the
							// subtraction below leaves zero or less and null is returned.
							matchingLength = 0;
						}
					}
				}
			}			
		}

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
		// xc and yc equal x and y; the unscaled image size is passed, with the scale kept by
		// setRatio.
		Match match = new Match(xc, yc, 
				       				  imageToFind.getWidth(), imageToFind.getHeight(), 
				       				  matchingLength, totalLength);
		match.setRatio(ratio);
		return match;
	}

	private boolean similarLineColor(Line line1, Line line2) {
		// Color mode strict
		if (mode == 0) {
			// Only mode 0 compares colors; any other mode, including the default 1, ignores them.
			return compareRGB(line1.getRgb(),line2.getRgb());
		}
		
		// Greyscale mode, ignore
		return true;
	}
	
	public int getRecognition() {
		return recognition;
	}

	public void setRecognition(int recognition) {
		this.recognition = recognition;
	}

	public double getMatchRatio() {
		return matchRatio;
	}

	public void setMatchRatio(double matchRatio) {
		this.matchRatio = matchRatio;
	}
	
}
