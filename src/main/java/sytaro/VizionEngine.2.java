package sytaro;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class VizionEngine {

	/**
	 * The boxes cache and the last search position are static, so every engine instance shares
	 * them.
	 */
	private static BoxesCache boxesCache = new BoxesCache();
	private static boolean useBoxesCache = true;
	private static int lastX = 0;
	private static int lastY = 0;	

	private int mode = 1;
	private boolean stop = false;
	private boolean doubleCheck = true;
	private boolean isMultithread = true;
	private int maxDelta;
	/**
	 * maxDelta, currentDelta and stopSearchingForMatches hold the state of one search, are reset
	 * at its start and are shared by all its worker threads.
	 */
	private int currentDelta;
	private boolean stopSearchingForMatches = false;
	private int timeout = 30;
	private boolean preventDoubleMatches = true;
	private int sensitivity = 95;
	private double matchRatio = 1;
	private int minDerivates = 15;
	private long maxNoMatches = 200;
	private int minimumDerivative = 35;
	private int cpuUsage = 0;
	private int confirmationLevel = 30;
	private int scale = 100;

	/**
	 * Compares the pixel at (x, y) with its 7x7 neighbourhood and keeps only the neighbours with
	 * the largest brightness difference, which must be at least minimumDerivative. Equal maxima
	 * are all kept. Returns an empty list when no neighbour reaches the minimum.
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
								// A larger difference discards the earlier, weaker neighbours.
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
	 * Colours are equal when each channel differs by at most 3. Alpha is not compared.
	 */
	private static boolean compareColor(Color a, Color b) {
		if (Math.abs(a.getRed() - b.getRed()) < 4 &&
			Math.abs(a.getBlue() - b.getBlue()) < 4 &&
			Math.abs(a.getGreen() - b.getGreen()) < 4) {
			return true;
		}
		return false;		
	}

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
	 * Midpoint of the largest and smallest channel, e.g. (200, 100, 50) gives (200 + 50) >> 1 =
	 * 125.
	 */
	private static int brightness(int rgb) {
		int red = (rgb >> 16) & 0xFF; 
		int green = (rgb >> 8) & 0xFF;
		int blue = rgb & 0xFF;
		int min = Math.min(red, Math.min(blue, green));
		int max = Math.max(red, Math.max(blue, green));
		return (max + min)>>1;
	}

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
	
	public List<Point> findImages(BufferedImage capture, BufferedImage imageToFind) {
				
		List<Point> points = new ArrayList<Point>();
		List<Derivative> derivatives = getDerivatives(imageToFind);
		// Too few strong edges to match reliably, so return an empty list rather than null.
		if (derivatives.size() < minDerivates) return new ArrayList<Point>();
				
		List<Match> matches =  findImages(capture, derivatives, imageToFind, mode, doubleCheck, lastX, lastY, true, null);		
		
		for (Match match: matches) {
			points.add(new Point(match.getX(), match.getY()));			
		}		
		
		return points;
		
	}

	public List<Point> findImages(BufferedImage capture, BufferedImage imageToFind, Box targetArea) {
				
		List<Point> points = new ArrayList<Point>();
		List<Derivative> derivatives = getDerivatives(imageToFind);
		if (derivatives.size() < minDerivates) return new ArrayList<Point>();
		List<Box> boxes = null;
		
		if (useBoxesCache) {
			boxes = boxesCache.get(imageToFind, targetArea);
		}		
		
		// A null result from createBoxes ends the search with null, unlike the empty list returned
		// for too few edges.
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
	
	private List<Match> findImages(BufferedImage capture, BufferedImage imageToFind, int mode, boolean doubleCheck, int centerX, int centerY, boolean findAllMatches) {
		
		List<Derivative> derivatives = getDerivatives(imageToFind);
		if (derivatives.size() < minDerivates) return new ArrayList<Match>();
		return findImages(capture, derivatives, imageToFind, mode, doubleCheck, centerX, centerY, findAllMatches, null);
		
	}
	
	private List<Match> findImages(BufferedImage capture, List<Derivative> derivatives, BufferedImage imageToFind, int mode, boolean doubleCheck, int centerX, int centerY, boolean findAllMatches, List<Box> boxes) {

		int noThreads = 1;
		List<Match> matches = new ArrayList<Match>();
		
		// A remembered position outside this capture falls back to the capture's centre.
		if (centerX >= capture.getWidth() || centerY >= capture.getHeight()) {
			centerX = capture.getWidth() / 2;
			centerY = capture.getHeight() / 2;			
		}
		
		// The centre is probed once before the search loops, which start at delta 1.
		Match match = matchPoint(capture, derivatives, imageToFind, mode, doubleCheck, centerX, centerY, boxes);
		if (match != null) {
			addMatch(matches, match);
			if (match.isPerfectMatch() && !findAllMatches) return matches; // it's perfect, no need to search further			
		}

		if (isMultithread) {
			int availableProcessors = Runtime.getRuntime().availableProcessors();
			// For example, 8 processors at cpuUsage 50 give 4 threads. The count is clamped to
			// 1..availableProcessors, so cpuUsage 0 runs single-threaded.
			noThreads = (availableProcessors  * cpuUsage) / 100;
			if (noThreads < 1) {
				noThreads = 1;
			} else {
				if (noThreads > availableProcessors) noThreads = availableProcessors;
			}			
		}		
		
		// The largest distance from the centre to any edge; the spiral stops once its ring reaches
		// it.
		maxDelta = Math.max(Math.max(centerX, Math.abs(capture.getWidth() - centerX)), Math.max(centerY, Math.abs(capture.getHeight() - centerY)));
		currentDelta = 0;
		stopSearchingForMatches = false;
		
		// search blocks until timeout reached or image found
		if (noThreads != 1) {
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
				
		// Match is configured through static setters, so these calls must come before the sort.
		Match.setLastX(centerX);
		Match.setLastY(centerY);
		Match.setCompareByDistance(findAllMatches);
		Collections.sort(matches);
						
		return matches;
	}
	
	/**
	 * Synchronized so that concurrent threads each claim a different ring or row.
	 */
	private synchronized int nextCurrentDelta() {
    	currentDelta++;
    	return currentDelta;
    }	
	
	/**
	 * An inner class, so each worker shares the engine's delta counter and stop flags.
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

	private void findMatches(BufferedImage capture, List<Derivative> derivatives, BufferedImage imageToFind, int mode, boolean doubleCheck, List<Match> matches, int centerX, int centerY, boolean findAllMatches, List<Box> boxes) {
				        
        if (findAllMatches) {
        	findMatchesRect(capture, derivatives, imageToFind, mode, doubleCheck, matches, findAllMatches, boxes);
        } else {
    		findMatchesSpiral(capture, derivatives, imageToFind, mode, doubleCheck, matches, centerX, centerY, findAllMatches, boxes);	    
        }
	}

	/**
	 * Each delta is a square ring around the centre, scanned top, right, bottom, then left. Rings
	 * are claimed from the shared counter, so threads interleave them. The timeout is in seconds,
	 * e.g. 30 means 30000 ms, and is checked once per ring.
	 */
	private void findMatchesSpiral(BufferedImage capture, List<Derivative> derivatives, BufferedImage imageToFind, int mode, boolean doubleCheck, List<Match> matches, int centerX, int centerY, boolean findAllMatches, List<Box> boxes) {
		
        int delta = nextCurrentDelta();            	
    	long startTime = System.currentTimeMillis();		        
    	
    	for (;;) {
            if (delta >= maxDelta) break;
            
            if (findMatchesLine(capture, derivatives, imageToFind, mode, doubleCheck, centerX-delta, centerY-delta, centerX+delta, centerY-delta, 1, 0, matches, findAllMatches, boxes)) return;
            if (findMatchesLine(capture, derivatives, imageToFind, mode, doubleCheck, centerX+delta, centerY-delta, centerX+delta, centerY+delta, 0, 1, matches, findAllMatches, boxes)) return;
            if (findMatchesLine(capture, derivatives, imageToFind, mode, doubleCheck, centerX-delta, centerY+delta, centerX+delta, centerY+delta, 1, 0, matches, findAllMatches, boxes)) return;
            if (findMatchesLine(capture, derivatives, imageToFind, mode, doubleCheck, centerX-delta, centerY-delta, centerX+delta, centerY+delta, 0, 1, matches, findAllMatches, boxes)) return;
            
            delta = nextCurrentDelta();
            
            long currentTime = System.currentTimeMillis();	            	
        	if (currentTime - startTime >= timeout * 1000) break;
        	if (stop) break;
    	}		    	
	}
		
	/**
	 * Each claimed delta scans the single row delta-1 across the whole capture width.
	 */
	private void findMatchesRect(BufferedImage capture, List<Derivative> derivatives, BufferedImage imageToFind, int mode, boolean doubleCheck, List<Match> matches, boolean findAllMatches, List<Box> boxes) {

		int maxDelta = capture.getHeight() - imageToFind.getHeight();
        int delta = nextCurrentDelta();            	
    	long startTime = System.currentTimeMillis();

		for (;;) {
	        if (delta >= maxDelta) break;
	        
	        if (findMatchesLine(capture, derivatives, imageToFind, mode, doubleCheck, 0, delta-1, capture.getWidth()-1, delta-1, 1, 0, matches, findAllMatches, boxes)) return;

            delta = nextCurrentDelta();            
            
            long currentTime = System.currentTimeMillis();
        	if (currentTime - startTime >= timeout * 1000) break;
        	if (stop) break;

		}
		
	}		
	
	/**
	 * Returns true only when the caller should stop: on stop, on reaching maxNoMatches, or on a
	 * perfect match. A line with zero increase on an axis visits a single column or row.
	 */
	private boolean findMatchesLine(BufferedImage capture, List<Derivative> derivatives, BufferedImage imageToFind, int mode, boolean doubleCheck, int firstX, int firstY, int lastX, int lastY, int increaseX, int increaseY, List<Match> matches, boolean findAllMatches, List<Box> boxes) {
		
		try {
			
			int limitX;
			int limitY;
			
			Box targetBox = getTargetBox(boxes);
			
			if (targetBox != null) {
				// Positions beyond the limit leave no room for the box or template inside the
				// capture.
				limitX = capture.getWidth() - targetBox.getWidth()  + 1;
				limitY = capture.getHeight() - targetBox.getHeight() + 1;				
			} else {
				limitX = capture.getWidth() - imageToFind.getWidth() + 1;
				limitY = capture.getHeight() - imageToFind.getHeight() + 1;
			}
			
			// If the fixed coordinate is negative, the whole line lies outside the capture and is
			// skipped. If the line moves along that axis, it is clipped to start at 0.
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
					if (stop || stopSearchingForMatches) return true;
					Match match = matchPoint(capture, derivatives, imageToFind, mode, doubleCheck, x, y, boxes);
					if (match != null) {
						addMatch(matches, match);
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
					if (increaseX == 0) break;
				}
				if (increaseY == 0) return false;
			}			
		} catch (Exception e) {
			return false;						
		}

		return false;
	}

	/**
	 * Returns null when the point is rejected.
	 */
	private Match matchPoint(BufferedImage capture, List<Derivative> derivatives, BufferedImage imageToFind, int mode, boolean doubleCheck, int x, int y, List<Box> boxes) {
				
		long match = verifyPixels(x, y, derivatives, capture, mode);
		if (match == 0) return null;

		Box targetBox = getTargetBox(boxes);

		if (targetBox == null) {
			// Without boxes, the raw score is reported against a perfect value of 10000.
			return new Match(x, y, imageToFind.getWidth(), imageToFind.getHeight(), match, 10000);
		}
						
		// double-check match with small version of image
		if (doubleCheck && scale == 100) {
			// The cut is the target box's size at (x, y), compared with the box's stored image.
			// The two scores are averaged, and a zero rejects the point.
			BufferedImage imageCut = getSubimage(capture, x, y, targetBox.getWidth(), targetBox.getHeight());			
			List<Derivative> imageCutDerivatives = getDerivatives(imageCut);
			long doubleCheckMatch = verifyPixels(0, 0, imageCutDerivatives, targetBox.getImage(), mode);			
			if (doubleCheckMatch > 0) {
				match = (match + doubleCheckMatch) / 2;
			} else {
				return null;
			}
		}
						
		// Each box is worth 4 points. With fewer than 5 boxes, every box must validate fully.
		long perfectMatch = boxes.size() * 4;
		long actualMatch = validateBoxes(capture, boxes, mode, x, y);
		
		if (boxes.size() >= 5 || actualMatch >= perfectMatch) {

			perfectMatch *= 10000;
			// The first box's 4 points are replaced by the pixel score weighted 4. For example,
			// with 3 boxes, actual 12 and match 10000: perfect 120000 and actual 8*10000 + 40000 =
			// 120000, i.e. 100%.
			actualMatch = (actualMatch-4)*10000 + match*4;
			
		} else {
			return null;
		}
		
		long percentValid = (actualMatch * 100) / perfectMatch;
		
		if (percentValid >= confirmationLevel) {
			// Shifted by the box offset so the point is the template's top-left corner.
			return new Match(x - targetBox.getX(), y - targetBox.getY(), imageToFind.getWidth(), imageToFind.getHeight(), actualMatch, perfectMatch);
		} 
		
		return null;
	}

	/**
	 * Synchronized because worker threads add to the same list.
	 */
	private synchronized void addMatch(List<Match> matches, Match match) {
			
		if (preventDoubleMatches) {
			for (Match m: matches) {
				// Hits within 2 pixels on both axes count as the same match. The better score
				// overwrites the existing entry in place, so list positions do not change.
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
     * Sleeps in whole seconds and checks stop between them. A remainder rounds up to a full
     * second, e.g. 2500 sleeps 1000 + 1000 + 1000.
     */
    public void wait(int noMilliSeconds) {    	
    	if (noMilliSeconds <= 0)  {    		
    		return;
    	}
    	int number = noMilliSeconds;
    	for (;;) {
    		try {
    			if (stop) break;
    			if (number < 1000) {    				
    				sleep(1000);
    				break;
    			}
    			number -= 1000;
    			sleep(1000);
    		} catch (Exception e) {}    		
    	}
    }

    /**
     * Interruption is swallowed, so the sleep simply ends early.
     */
    private void sleep(int milliseconds) {
    	try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
		}

    }    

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
    	// Integer division happens before widening, so odd sizes round down.
    	double relativePosX = imageToFind.getWidth() / 2;
    	double relativePosY = imageToFind.getHeight() / 2;
    	return waitMouseMove(imageToFind, (int)relativePosX, (int)relativePosY);
    }    
    
    public boolean waitMouseMove(BufferedImage imageToFind, int relativePosX, int relativePosY) {    	
    	return waitMouseMove(imageToFind, relativePosX, relativePosY, null);    
    }    
    
    public boolean waitMouseMove(BufferedImage imageToFind, int relativePosX, int relativePosY, Box targetArea) {    	
    	Point point = waitAndFindImage(imageToFind, targetArea);
    	if (point == null) return false;
    	// The offset is scaled by matchRatio; the found point is not.
    	mouseMove((int) point.getX() + (int) (relativePosX * matchRatio), (int) point.getY() +  (int) (relativePosY * matchRatio));
    	return true;
    }  

    /**
     * Up to timeout*4 attempts about 250 ms apart, within the timeout in seconds. A random image
     * is chosen each attempt and, if found, a random one of its hits is used.
     */
    public Point waitMouseMoveRandom(BufferedImage[] imagesToFind) {
    	
    	Random generator = new Random(System.currentTimeMillis());
    	    	
    	int noImages = imagesToFind.length;
    	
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

    				double relativePosX = imageToFind.getWidth() / 2;
    				double relativePosY = imageToFind.getHeight() / 2;
    				mouseMove((int) point.getX() + (int) relativePosX, (int) point.getY() + (int) relativePosY);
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
     * Clamps the origin inside the capture and shrinks the size to fit. The result shares pixel
     * data with the capture.
     */
    private static BufferedImage getSubimage(BufferedImage capture, int x, int y, int width, int height) {

    	x = Math.min(Math.max(0, x), capture.getWidth() - 1);
    	y = Math.min(Math.max(0, y), capture.getHeight() - 1);
    	width = Math.min(width, capture.getWidth() - x);
    	height = Math.min(height, capture.getHeight() - y);
    	
    	return capture.getSubimage(x, y, width, height);
    }

	private long verifyPixels(int x, int y, List<Derivative> derivatives, BufferedImage capture, int mode) {
		return verifyPixels(x, y, derivatives, capture, mode, sensitivity);		
	}
	
	/**
	 * Mode 0 selects the fast check; any other value selects the tolerant one.
	 */
	private long verifyPixels(int x, int y, List<Derivative> derivatives, BufferedImage capture, int mode, int sensitivity) {
		if (mode == 0) {
			return verifyPixelsFast(x, y, derivatives, capture, sensitivity);
		} else {
			return verifyPixelsTolerant(x, y, derivatives, capture, sensitivity);
		}		
	}
	
}
