package sytaro;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

public class VizionEngine {

    private Box removedSelection = null;
    private int minDerivates = 15;
    private int minimumContrast = 15; // minimum contrast between two colors to be seen
    // 100 = 100%, 50 = 50%
    private int scale = 100;

    /**
     * Returns the share of matching reference pixels scaled to 0..10000, so 10000 means 100.00%.
     * Each derivative is checked at both ends, so each one adds two comparisons. Offsets are
     * scaled by the scale percent: at scale 50, an offset of 21 becomes 10 because integer
     * division truncates.
     */
    private long verifyPixelsFast(int x, int y, List<Derivative> derivatives, BufferedImage capture, int sensitivity) {
        long noDiffs = 0;
        // Exactly one mismatch is tolerated until the sensitivity schedule below grants more.
        int remainingErrors = 1;
        long noCorrectDiffs = 0;

        int increaseErrorsEvery = 100000;
        int increaseErrorsNotEvery = 100000;
        // Sensitivity sets how often another mismatch is tolerated. At 70, every 3rd comparison
        // (100/30) grants one, except multiples of 10 (100/(100%30)). At 50 the remainder is 0, so
        // every 2nd comparison grants one. At 100 the 100000 defaults mean none are granted in
        // practice.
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
                // The grant is checked before this comparison, so a mismatch here can already be
                // covered by it.
                if (noDiffs % increaseErrorsNotEvery != 0 && noDiffs % increaseErrorsEvery == 0) {
                    remainingErrors++;
                }

                int fromX = x + fromPixel.getX();
                int fromY = y + fromPixel.getY();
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
            // Any exception counts as no match. This includes a scaled or offset coordinate
            // falling outside the capture.
            return 0;
        }
        // An empty derivative list scores a full match.
        if (noDiffs == 0) {
            return 10000;
        } else {
            long percentCorrectDiffs = (noCorrectDiffs * 10000) / noDiffs;
            return percentCorrectDiffs;
        }
    }

    // this uses brightness compared to brightness to get the most variation between colors
    // then it adds up all differences and compares it to the total number of differences found
    private long verifyPixelsTolerant(int x, int y, List<Derivative> derivatives, BufferedImage capture, int sensitivity) {
        // Both polarities are tracked at once, each with its own error budget. The reference
        // contrast may then appear either as stored or with brightness inverted. Each derivative
        // counts once here, unlike the fast check.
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
                    // Pairs whose captured brightness differs by less than minimumContrast cannot
                    // show a direction, so they cost an error.
                    if (Math.abs(fromPixelBrightness - toPixelBrightness) < minimumContrast) {
                        remainingErrors--;
                    } else {
                        // Reference pixels of equal brightness satisfy neither branch, so they
                        // cost an error in both polarities.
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

                // Stops only when both polarities have used up their budgets. One surviving
                // polarity keeps the scan going.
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
            // The normal polarity wins ties on remaining budget. The inverted score is used only
            // when it alone survives or has more budget left.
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
     * Only the overlapping area is compared. Pixels at (even, even) and (odd, odd) are sampled,
     * about half the area, so each mismatch adds 2 to estimate the full count. With maxDiff 0 or
     * less, the first mismatch already returns false.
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
     * Any box touching removedSelection is rejected before the costlier change count and
     * derivative extraction run.
     */
    private boolean shouldAddBox(List<Box> boxes, Box box) {
        if (removedSelection != null && isOverlapping(removedSelection, box)) {
            return false;
        }
        if (isOverlappingOrIdentical(boxes, box) == false) {
            // A box 10 pixels wide needs 14 changes, any other width needs 7.
            int minChanges = box.getWidth() == 10 ? 14 : 7;
            if (countChanges(box.getImage(), minChanges) >= minChanges) {

                List<Derivative> derivatives = getDerivatives(box.getImage());
                // Derivatives are stored on the box even when it then fails the minDerivates
                // threshold.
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
        // Only the upper bound is clamped, so callers must pass non-negative coordinates.
        xc = Math.min(xc, capture.getWidth() - 1);
        yc = Math.min(yc, capture.getHeight() - 1);

        List<Box> boxes = new ArrayList<>();
        if (detectFadingBox) {
            Box box = detectFadingBox(capture, xc, yc, maxWidth, maxHeight, false);
            // A fading box needs an area of at least 100 and a contrast box at least 50 to be
            // considered.
            if (box.getArea() >= 100) {
                boxes.add(box);
            }
        }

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
            // The strict comparison keeps the earlier box on ties. The order is fading, then
            // bright-background, then dark-background.
            if ((smallestBox == null || nextBox.getArea() < smallestBox.getArea())) {
                smallestBox = nextBox;
            }
        }

        // Null when no candidate reached its minimum area.
        return smallestBox;
    }

    /**
     * Grows a box from (xc, yc) over pixels that differ from the running average brightness,
     * within a window of maxWidth/2 and maxHeight/2 around the start. Runs of up to two
     * same-brightness pixels are crossed in all directions. The X budget (3) outlasts the Y budget
     * (2), so the third such pixel continues only horizontally, and the fourth stops the path.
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

            // Items are inserted at the front and taken from the end, so the list is processed
            // breadth-first.
            stack.add(0, new CoordinateInfo(xc, yc, 3, 2));
            while (!stack.isEmpty()) {

                CoordinateInfo n = stack.get(stack.size() - 1);
                stack.remove(stack.size() - 1);

                // The key x + y*5000 is unique only while x stays below 5000. A pixel is marked
                // visited only when it is expanded, so a pixel whose budgets ran out here can
                // still be reached again with fresh retries.
                if (!previousCoordinates.containsKey(Integer.toString(n.getX() + (n.getY() * 5000)))) {
                    // The first value seeds the average with the 5x5 neighbourhood so that a
                    // single pixel does not set the reference.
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
        // An exception ends the search early. The box then covers whatever was gathered before it.
        Box box = new Box(x, y, endX, endY);

        return box;

    }

    /**
     * Floods over pixels within 15 brightness of the neighbour that reached them, not of the start
     * pixel. Gradual fades are therefore followed.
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

        // The start pixel is compared with itself, so it is always accepted.
        int startRgb = VizionEngine.brightness(capture.getRGB(xc, yc));
        stack.push(new CoordinateBrightness(xc, yc, startRgb));
        while (!stack.isEmpty()) {
            CoordinateBrightness n = stack.pop();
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

                    // Rejected pixels are not marked, so they can still be accepted later when
                    // reached from a closer-matching neighbour.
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
        if (cornerLimit) {
            // With cornerLimit, the box is the largest rectangle inside all four extreme corners,
            // which trims ragged edges.
            x = Math.max(upperLeft.getX(), lowerLeft.getX());
            endX = Math.min(upperRight.getX(), lowerRight.getX());
            y = Math.max(upperLeft.getY(), upperRight.getY());
            endY = Math.min(lowerLeft.getY(), lowerRight.getY());
        }

        Box box = new Box(x, y, endX, endY);
        return box;
    }

    /**
     * Averages the (2*radius+1)² square around the point, clipped to the image. With radius 2 that
     * is up to 25 pixels.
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
        // The centre must lie inside the image. If it does not, no pixel is counted and this
        // divides by zero.
        return total / noValues;
    }

    /**
     * Slides a boxWidth x boxHeight window over the image and keeps each window with at least one
     * diff inside its one-pixel border. Narrower boxes are added at the left and right edges.
     */
    private List<Box> createAllBoxes(BufferedImage image, int boxWidth, int boxHeight, boolean createChecksum) {
        List<Box> boxes = new ArrayList<>();
        int[][] diffs = countDiffs(image);

        int halfBoxWidth = boxWidth / 2;
        for (int x = 0; x < image.getWidth() - halfBoxWidth; x++) {
            for (int y = 0; y < image.getHeight() - boxHeight; y++) {
                if (x < image.getWidth() - boxWidth) {
                    Box box = new Box(x, y, x + boxWidth - 1, y + boxHeight - 1);
                    // The one-pixel border is excluded, so only the (boxWidth-2) x (boxHeight-2)
                    // interior is counted.
                    int noDiffs = this.countDiffsRect(diffs, x + 1, y + 1, boxWidth - 2, boxHeight - 2);
                    if (noDiffs > 0) {
                        box.setNoChanges(noDiffs);
                        if (createChecksum) {
                            box.setChecksum(VizionEngine.createQuickChecksum(image, x, y, boxWidth, boxHeight));
                        }
                        boxes.add(box);
                    }

                }
                // Left-edge boxes shrink as x grows. With boxWidth 10, x 0..5 gives widths 10..5.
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
                // Right-edge boxes end at the image border. With image width 100 and boxWidth 10,
                // x 91..94 gives widths 9..6.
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
     * Sums diffs, indexed [y][x], over the rectangle without bounds checks. Width or height of 0
     * or less returns 0.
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
     * Holds one countDiff result per pixel, indexed [y][x].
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

}
