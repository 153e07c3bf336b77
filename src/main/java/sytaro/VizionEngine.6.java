package sytaro;
import java.awt.Font;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** This is the main backend class of sytaro, handling
 * vision and automation features.
 */
public class VizionEngine {
    /**
     * Static fields are shared by every VizionEngine instance. A last position set through one
     * engine is seen by all of them.
     */
    private static Robot robot = null;
    private static boolean useBoxesCache = true;

    /* last position */
    private static int lastX = 0, lastY = 0;

    private boolean stop = false;

    private int indexPosition = 0;

    private int stableScreenTimeout = 2000;
    private int stableScreenDelay = 500;

    /* multithreading settings */
    private boolean isMultithread = true;
    private int maxDelta, //maximum delta value
            currentDelta; //current delta value

    /* default timeout and behavior */
    private int timeout = 30; //seconds to timeout
    private boolean preventDoubleMatches = true;

    /* default match sensitivity for search/read operations */
    private int sensitivity = 95;
    private int readSensitivity = 98;

    /* previously removed selection */
    private Box removedSelection = null;

    /* vision search settings */
    private List<SearchItem> searchItems = null;

    private int currentSearchItemIndex = 0;

    private boolean search2d = false;

    private boolean animateCursor = false;

    /* vision read/OCR settings */
    private String currentFontName = "Arial";
    private int currentFontSize = 10;
    private int currentFontStyle = Font.PLAIN;
    private boolean currentFontKerning = false;
    private boolean currentFontUnderline = false;
    private String characters = null;
    private List<BufferedImage> characterImages = new ArrayList<BufferedImage>();

    private BufferedImage lastScreenCapture = null;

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

    public int getIndexPosition() {
        return indexPosition;
    }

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

    public void setMultithread(boolean isMultithread) {
        this.isMultithread = isMultithread;
    }

    public int getMaxDelta() {
        return maxDelta;
    }

    public void setMaxDelta(int maxDelta) {
        this.maxDelta = maxDelta;
    }

    public int getCurrentDelta() {
        return currentDelta;
    }

    public void setCurrentDelta(int currentDelta) {
        this.currentDelta = currentDelta;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getConfirmationLevel() {
        return confirmationLevel;
    }

    public void setConfirmationLevel(int confirmationLevel) {
        this.confirmationLevel = confirmationLevel;
    }

    public int getFreedomLevel() {
        return freedomLevel;
    }

    public void setFreedomLevel(int freedomLevel) {
        this.freedomLevel = freedomLevel;
    }

    public int getFreedomMin() {
        return freedomMin;
    }

    /**
     * Keeps freedomMin <= freedomMax. For example, setFreedomMin(250) with max 201 raises max to
     * 250 as well.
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
     * Mirrors setFreedomMin. For example, setFreedomMax(2) with min 3 lowers min to 2.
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
     * Replaces all five font attributes in one call, so none is left over from a previous font.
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

    public static void setUseBoxesCache(boolean useBoxesCache) {
        VizionEngine.useBoxesCache = useBoxesCache;
    }

    public static int getLastX() {
        return lastX;
    }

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
     * The origin (0, 0) is also the starting value of the last position.
     */
    public static void resetLastPosition() {
        VizionEngine.lastX = 0;
        VizionEngine.lastY = 0;
    }

    /**
     * Returns null both for a missing file and for any read error. ImageIO.read also returns null
     * when no reader accepts the file's format.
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
        BufferedImage img = createScreenCapture();
        if (img == null) {
            return false;
        }
        long currentTime = 0;
        long startTime = System.currentTimeMillis();
        while (true) {
            try {
                // The screen is polled every 250 ms, so a change is seen up to 250 ms late.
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
                // timeout is in seconds and is multiplied as an int. For example, 30 gives 30000
                // ms.
                if (currentTime - startTime >= timeout * 1000) {
                    break; //timeout reached
                }
                // stop is checked only after the change and timeout checks, so a change seen in
                // the same poll still returns true.
                if (stop) {
                    return false; //stop
                }
            } catch (Exception err) {
            }
        }
        return true;
    }

    /**
     * The characters and their images are cleared as a pair, so they stay in step.
     */
    public void clearCharacters() {
        this.characters = null;
        characterImages = new ArrayList<BufferedImage>();
    }

    public List<SearchItem> getSearchItems() {
        return searchItems;
    }

    public void setSearchItems(List<SearchItem> searchItems) {
        this.searchItems = searchItems;
    }

    public int getCurrentSearchItemIndex() {
        return currentSearchItemIndex;
    }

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
     * Resets items, index and 2D mode together, so a following search cannot resume at a stale
     * index.
     */
    public void clearSearch() {
        searchItems = null;
        currentSearchItemIndex = 0;
        search2d = false;
    }

    /**
     * Stores the caller's list itself, so later changes to that list are seen by the search. The
     * index restarts at 0 and 2D mode is turned off.
     */
    public void setSearch(ArrayList<SearchItem> items) {
        {
            searchItems = items;
            currentSearchItemIndex = 0;
            search2d = false;
        }
    }

    /**
     * Same as setSearch, but turns on 2D mode. The boolean overload only flips the flag and keeps
     * the items and the index.
     */
    public void setSearch2d(ArrayList<SearchItem> items) {
        {
            searchItems = items;
            currentSearchItemIndex = 0;
            search2d = true;
        }
    }

    public BufferedImage getLastScreenCapture() {
        return lastScreenCapture;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getMaxNoBoxes() {
        return maxNoBoxes;
    }

    public void setMaxNoBoxes(int maxNoBoxes) {
        this.maxNoBoxes = maxNoBoxes;
    }

    public void write(String text) {
        List<String> stringList = splitTextAndSpecial(text);
        for (String val : stringList) {
            // Any element beginning with '[' goes to writeSpecial. writeSpecial ignores names it
            // does not know, so such elements produce no keystrokes.
            if (!val.startsWith("[")) {
                //write string by trying keyboard event first
                for (int i = 0; i < val.length(); i++) {
                    char c = val.charAt(i);
                    // The single-character paste fallback replaces the system clipboard contents
                    // with that character.
                    if (!typeWrite(c)) {
                        //fall back to paste
                        paste(String.valueOf(c));
                    }
                }
            } else {
                writeSpecial(val); //write special
            }
            // The delay runs after each element, not between characters within a plain run.
            writeDelayIfNeeded();
        }
    }

    /** Set text to clipboard and paste.
     */
    public void paste(String text) {
        writeToClipboard(text);
        pasteClipboard();
    }

    /**
     * Only fills the clipboard. Unlike paste, no keystroke is sent.
     */
    public void copy(String text) {
        writeToClipboard(text);
    }

    /**
     * Splits text into plain runs and bracketed tokens. For example, "a[ENTER]b" gives ["a",
     * "[ENTER]", "b"]. A backslash adds the next character literally, and a trailing lone
     * backslash is dropped. A ']' outside a token stays plain text. Text after an unclosed '['
     * becomes a final element starting with '['.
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
                // A new '[' flushes whatever is buffered, including an unfinished token, so
                // "[a[ENTER]" yields "[a" and "[ENTER]".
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
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable transferable = new StringSelection(s);
        // A null owner means no callback is made when another application takes over the
        // clipboard.
        clipboard.setContents(transferable, null);
    }

    /** Private method paste.
     */
    private void pasteClipboard() {
        // Mac OS X pastes with Meta (Command) and every other platform with Control. The modifier
        // is pressed before V and released after it, or V would arrive unmodified.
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
        // Literal '\r' was stripped just above because it serves as the escape marker. Each
        // special token becomes either a plain character or '\r' plus one code character. The
        // bracketed names cannot overlap: "[F1]" is not found inside "[F10]" and "[SPACE]" is not
        // found inside "[SPACE_PRESS]", because each match includes its closing bracket. Unknown
        // bracketed text is left in place and typed character by character.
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

        // A '\r' consumes the following character as a key code, so "a[TAB]\r" never reaches here
        // as a stray marker. Only the replacements above produce '\r', and each one is followed by
        // its code character. writeDelayIfNeeded runs once per emitted key, not once per string
        // character, because the code character is read inside the same iteration.
        int len = text.length();
        char c;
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
}
