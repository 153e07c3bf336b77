package sytaro;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Finds rendered text and glyph images in captures by template matching and reads text by joining
 * the glyphs it finds.
 */
public class VizionEngine {

	/**
	 * Static, so the last position is shared by all instances.
	 */
	private static int lastX = 0;
	
	private static int lastY = 0;
	
	
	private int mode = 1;
	
	private boolean stop = false;
	
	private boolean doubleCheck = true;
	
	private int indexPosition = 0;
	
	
	private int regionX = -1;
	
	private int regionY = -1;
	
	private int regionWidth = -1;
	
	private int regionHeight = -1;

	
	private int sensitivity = 95;
	
	private int readSensitivity = 98;

	
	private String currentFontName = "Arial";
	
	private int currentFontSize = 10;

	private int currentFontStyle = 0;

	private boolean currentFontKerning = false;

	private boolean currentFontUnderline = false;

	private String readCharacters = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private String characters = null;
	
	private List<BufferedImage> characterImages = new ArrayList<BufferedImage>();
	
	private boolean verifyReadText = false;

	
	private String loadedText = null;

		
	/**
	 * verify rejects templates with fewer derivatives than this.
	 */
	private int minDerivates = 15;

	private int minimumContrast = 15;

	
	public String setRegion(int screenNo) {
		
		CompareableRectangle box = getScreenSize(screenNo);
		
		regionX = (int)box.getX();
		
		regionY = (int)box.getY();
		
		regionWidth = (int)box.getWidth();
		
		regionHeight = (int)box.getHeight();
		
		// Returned as "x y width height", separated by single spaces.
		String region = Integer.toString(regionX) + " " + Integer.toString(regionY) + " " + Integer.toString(regionWidth) + " " + Integer.toString(regionHeight);

		return region;
	}

	public Point getLastPosition() {
		
		return new Point(VizionEngine.lastX, VizionEngine.lastY);
	}
		
	public BufferedImage imageFromText(String text) {
		
		return imageFromText(text, true);
	}	
	
	private BufferedImage imageFromText(String text, boolean trimFrame) {
		
		return imageFromText(text, trimFrame, createCurrentFont());
	}
		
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
			int ascent = fm.getAscent();
			g2.setColor(Color.BLACK);
			// Drawn at the ascent so the baseline sits inside the image.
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
	
	private Font createCurrentFont() {


		int screenRes = Toolkit.getDefaultToolkit().getScreenResolution();
		
		// Converts points to pixels: 10 pt at 96 dpi gives round(10 * 96 / 72) = 13.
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
		
	public String read(BufferedImage capture) {
		
		Color backgroundColor = detectBackgroundColor(capture);
		
		// Pads the capture with 20 background pixels on every side, so all match coordinates from
		// here on are shifted by 20 from the caller's capture.
		capture = frameImage(capture, backgroundColor, 20);
		
		String ocrChars = readCharacters;
		
		// read swaps in readSensitivity and must restore the old value on every return path below.
		int oldSensitivity = sensitivity;
		
		sensitivity = readSensitivity;
		
		List<ReadChar> readChars = new ArrayList<ReadChar>();
		
		if (characters == null || characters.length() == 0) {
		

			for (int i = 0; i < ocrChars.length(); i++) {

				char nextOcrChar = ocrChars.charAt(i);

				String nextOcrString = Character.toString(nextOcrChar);

				BufferedImage imageToFind = imageFromText(nextOcrString, false);
				
				if (imageToFind == null) {

					sensitivity = oldSensitivity;

					return null;
				}

				List<Match> matches = findImages(capture, imageToFind, 1, false, 0, 0, true);

				int changes = countChanges(imageToFind);

				for (Match match : matches) {

					readChars.add(new ReadChar(nextOcrChar, match.getX(), match.getY(), imageToFind.getWidth(), changes));
				}
			}

			// Count matches per row and keep only the most frequent y, which discards glyph hits
			// found inside other letters or on other lines. On a tie, the winner depends on
			// Hashtable enumeration order.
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
			
			// characters and characterImages are parallel: the image at index i is the glyph for
			// characters.charAt(i). A shorter image list throws here.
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

		if (readChars.size() == 0) {

			sensitivity = oldSensitivity;

			return null;
		}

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

		// Optional final check: the whole read string is rendered and must be found again in the
		// framed capture.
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

	private String readText(BufferedImage capture, List<ReadChar> readChars) {

		// A single match needs no pairing check and is returned as is.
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
			
			// Greedy join: pair c1 with each of the next nine candidates, render the text so far
			// plus both letters, and verify it from the first accepted letter's position. A pair
			// without a space is tried first; "c1 space c2" is tried only if that fails. Ties on
			// the score go to the c2 with more contrast changes, so a more detailed glyph wins
			// over a simpler one it contains.
			for (int nextIndex = index + 1; nextIndex < index + 10 && nextIndex < readChars.size(); nextIndex++) {

				ReadChar c2 = readChars.get(nextIndex);

				// First try without a space ...
				
				String text = currentText + c1.getCharacter() + c2.getCharacter();

				int x = c1.getX();

				int y = c1.getY();
				
				if (firstChar != null) {

					x = firstChar.getX();
					
					y = firstChar.getY();
				}
				
				BufferedImage imageToFind = imageFromText(text, false);
				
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
				
				// Minus one because the loop increments next, so the scan resumes at the accepted
				// c2. Candidates between c1 and c2 are dropped as overlapping or false matches.
				index = bestNextIndex - 1;
			}
		}

		// The last accepted c2 was never added to currentText, so it is appended here.
		if (remainingChar != null) {
			currentText += remainingChar.getCharacter();
		}

		return currentText;
	}

	private String readTextUsingCharacters(BufferedImage capture, List<ReadChar> readChars) {
		
		if (readChars.size() == 1) {

			ReadChar c1 = readChars.get(0);

			return "" + c1.getCharacter();
		}

		String currentText = "";
		
		ReadChar remainingChar = null;
		
		for (int index = 0; index < readChars.size(); index++) {

			ReadChar c1 = readChars.get(index);
	
			// Unlike readText, the first c2 whose pair findTextAI can locate is taken, with no
			// scoring and no space handling.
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
	 * Removes outer rows and columns that match the corner pixel on that side. A single-colour
	 * image yields a negative size and getSubimage throws; imageFromText catches this and returns
	 * null.
	 */
	public static BufferedImage trimFrame(BufferedImage image) {

		int width = image.getWidth();
		int height = image.getHeight();

		int topRows = countBlankTopRows(image);
		int bottomRows = countBlankBottomRows(image);
		int leftRows = countBlankLeftRows(image);
		int rightRows = countBlankRightRows(image);

		int lowX = 0 + leftRows;
		int lowY = 0 + topRows;

		int newWidth = width - leftRows - rightRows;
		int newHeight = height - topRows - bottomRows;

		BufferedImage imageCut = image.getSubimage(lowX, lowY, newWidth, newHeight);

		return imageCut;
	}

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

	private static int countBlankLeftRows(BufferedImage image) {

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

	private static int countBlankRightRows(BufferedImage image) {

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
	 * Locates the first glyph, then checks that each following glyph appears to its right. When
	 * several places fit, indexPosition (1-based) chooses one; otherwise the first is returned.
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

			// Follow-up glyph searches run without doubleCheck; the setting is restored after the
			// loop.
			boolean currentDoubleCheck = doubleCheck;
			
			doubleCheck = false;

			int height = firstImage.getHeight() * 2;

			List<Point> remainingPoints = new ArrayList<Point>();
			
			for (Point point : points) {
				
				// Each search window starts half a glyph to the right and half a glyph higher. It
				// is twice the following glyph's width plus 20 wide and twice the first glyph's
				// height tall.
				int nextX = (int)point.getX() + firstImage.getWidth() / 2;

				int nextY = (int)point.getY() - firstImage.getHeight() / 2;

				boolean allFound = true;

				for (int i = 1; i < imagesToFind.size(); i++) {

					BufferedImage imageToFind = imagesToFind.get(i);
					
					int width = imageToFind.getWidth() * 2 + 20;

					BufferedImage imageCut = getSubimage(capture, nextX, nextY, width, height);

					Point p = findImage(imageCut, imageToFind, 0, 0, null, 0);
					
					if (p == null) {
						
						allFound = false;

						break;
					}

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

			if (indexPosition > 0 && indexPosition <= remainingPoints.size()) {

				return remainingPoints.get(indexPosition - 1);
			}

			return remainingPoints.get(0);
			
		} catch (Exception e) {

			return null;
		}
	}
	

	private List<BufferedImage> textToImages(String text) {

		List<BufferedImage> images = new ArrayList<BufferedImage>();
		
		if (characters == null || characters.length() == 0 || text == null) {
			
			return images;
		}
		
		for (int i = 0; i < text.length(); i++) {

			char c = text.charAt(i);
			
			int index = characters.indexOf(c);
	
			// Characters without a glyph image are skipped silently. For duplicate entries in
			// characters, indexOf always picks the first.
			if (index == -1 || characterImages.size() <= index) {
				continue;
			}
			
			images.add(characterImages.get(index));
		}
		
		return images;
	}

	/**
	 * Looks only at border pixels and returns the darkest or the brightest of them, whichever
	 * extreme occurs more often. On a tie it returns the brightest. At each extreme, the first
	 * pixel seen is kept.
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

	public BufferedImage frameImage(BufferedImage image, Color frameColor, int frameWidth) {
		
		int newWidth = image.getWidth() + frameWidth * 2;
		
		int newHeight = image.getHeight() + frameWidth * 2;
		
		BufferedImage framedImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
		
		Graphics2D g = framedImage.createGraphics();
		
		g.setBackground(frameColor);
		
		g.setColor(frameColor);
		
		g.fillRect(0, 0, newWidth, newHeight);
		
		g.drawImage(image, frameWidth, frameWidth, image.getWidth(), image.getHeight(), null);
		
		return framedImage;
	}
	
	public int countChanges(BufferedImage image) {
		
		return countChanges(image, 9999);
	}
	
	public boolean containsChanges(BufferedImage image) {
		
		// A cap of 1 stops counting at the first change found in both directions.
		if (countChanges(image, 1) > 0) {
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Counts brightness steps of at least minimumContrast down columns and along rows, and returns
	 * the smaller of the two counts, capped at maxChanges. An image with only horizontal stripes
	 * therefore scores 0.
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
	
	public double verify(BufferedImage imageToFind, int x, int y) {
		
		BufferedImage capture = createScreenCapture();

		if (capture == null) {

			return 0.0;
		}
		
		return verify(capture, imageToFind, x, y);
	}
	
	public double verify(BufferedImage capture, BufferedImage imageToFind, int x, int y) {

		return verify(capture, imageToFind, x, y, doubleCheck, mode, sensitivity);
	}
	
	/**
	 * Returns 0.0 for a template with fewer than minDerivates derivatives, for a zero score, or
	 * for any exception, including a region that runs past the capture. With doubleCheck the
	 * result is the mean of both scores: (9600 + 9400) / 200 = 95.0. Callers compare it directly
	 * with sensitivity values such as 98.
	 */
	private double verify(BufferedImage capture, BufferedImage imageToFind, int x, int y, boolean doubleCheck, int mode, int sensitivity) {
		
		long match;
		
		try {
			
			List<Derivative> derivatives = getDerivatives(imageToFind);	
			
			if (derivatives.size() < minDerivates) {
				
				return 0.0;
			}
	
			int oldSensitivity = sensitivity;
	
			sensitivity = 0;
			
			match = verifyPixels(x, y, derivatives, capture, mode, sensitivity);
	
			sensitivity = oldSensitivity;
	
			if (match <= 0) {
	
				return 0.0;
			}
									
			// Second pass: take derivatives of the captured area itself, so the capture must also
			// agree with the template and not only the reverse.
			if (doubleCheck) {
	
				BufferedImage imageCut = capture.getSubimage(x, y, imageToFind.getWidth(), imageToFind.getHeight());
	
				List<Derivative> imageCutDerivatives = getDerivatives(imageCut);	
				
				if (imageCutDerivatives.size() < minDerivates) {
					
					return 0.0;
				}
								
				sensitivity = 0;
				
				long imageCutMatch = verifyPixels(x, y, imageCutDerivatives, capture, mode, sensitivity);
	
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
		this.characters = characters;
	}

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

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public boolean isDoubleCheck() {
		return doubleCheck;
	}

	public void setDoubleCheck(boolean doubleCheck) {
		this.doubleCheck = doubleCheck;
	}	
	
}
