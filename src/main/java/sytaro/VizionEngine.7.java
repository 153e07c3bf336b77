package sytaro;
import java.awt.Robot;
import java.awt.event.KeyEvent;

/**
 * Sends keystrokes through a java.awt.Robot by turning characters into key presses and releases,
 * with an optional pause between them.
 */
public class VizionEngine
{
    /** The keyboard write delay (milliseconds) between keyboard actions. */
    private int writeDelay = 50;

    /**
     * This field is static, so one Robot is shared by every instance. It must be assigned before
     * any typing. While it is null, each key call throws NullPointerException, which type()
     * swallows and typeWrite() turns into false.
     */
    private static Robot robot = null;

    /**
     * Types a single character.
     * When special is set, the character is a code for a modifier press/release or a special key.
     */
    private void type(char c, boolean special) {
        // Unknown characters fall to the default branch of either table and type nothing. Any
        // exception is caught and dropped, including one from an unassigned robot, so the caller
        // never learns that a character was lost. The same character means different things
        // depending on the flag: special 'A' taps numpad 0, while plain 'A' types Shift+A.
        try {
            if (special) {
                switch (c) {
                    // Codes '0' to '7' and 'L' to 'Q' only press or only release. The key stays
                    // down across later calls until the matching release code is sent, so every
                    // press code needs its release code after it. 'P' and 'Q' hold the Windows
                    // key, which 'K' only taps.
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
                    // From here on, every code except 'L' to 'Q' taps its key: press, pause,
                    // release, all within one call.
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
                    // Symbol key codes such as VK_EXCLAMATION_MARK are sent as one key without
                    // Shift. Robot throws IllegalArgumentException for a key code the current
                    // keyboard has no key for. The catch at the end of this method swallows that
                    // exception, so the character is skipped without notice.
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
                    // '%' is sent as Shift+5 rather than as a single key code, so it relies on a
                    // layout where Shift+5 gives '%'. The same holds for '?', '{', '|', '}', '~'
                    // and the capital letters.
                    case '%':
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
                    // doType holds keys in array order and releases them in reverse, so Alt stays
                    // down until both numpad keys have gone down and up, and Alt is released last.
                    // The Alt codes for 'Å' and 'å' below follow the same order with three digits.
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
                    // The dead diaeresis key goes down first and stays held while Shift and the
                    // letter are typed, and it is released last. The lowercase forms below use the
                    // same order without Shift.
                    case '\u00c4':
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
     * Types only space, '+', ',', '-', '.', digits, '<', '>' and the ASCII letters. It returns
     * true after typing one of these. It returns false for any other character, in which case
     * nothing is typed, and also when typing throws.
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
     * Chord form: all given keys are held together and then released in reverse order. An empty
     * argument list types nothing. A call with a single int binds to doType(int) instead, which
     * gives the same press, pause and release.
     */
    private void doType(int... keyCodes) {
        doType(keyCodes, 0, keyCodes.length);
    }

    /**
     * Taps one key: press, pause, release. With the default 50 ms delay, each plain character
     * takes at least 50 ms.
     */
    private void doType(int keyCode) {
        robot.keyPress(keyCode);
        writeDelayIfNeeded();
        robot.keyRelease(keyCode);
    }

    /**
     * Presses keyCodes[offset] and holds it while the remaining keys are typed by the recursive
     * call, then releases it. Keys therefore go down in array order and come up in reverse order.
     * It returns false only when length is zero. For {SHIFT, A} at 50 ms the order is: Shift down,
     * 50 ms, A down, 50 ms, A up, 50 ms, Shift up. That is three pauses, 150 ms in all. Recursion
     * depth equals the number of keys.
     */
    private boolean doType(final int[] keyCodes, final int offset, final int length) {
        if (length == 0) {
            return false;
        }

        // keyCodes must hold at least offset + length entries.
        final int keyCode = keyCodes[offset];

        robot.keyPress(keyCode);
        writeDelayIfNeeded();

        //recursive call for typing the remaining keys till length == 0
        if (doType(keyCodes, offset + 1, length - 1)) {
            // This pauses only when an inner key was actually typed. The innermost key has already
            // paused after its own press, so without this check it would pause twice between its
            // press and its release.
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
        // There is no range check. Any value of zero or below makes writeDelayIfNeeded skip sleep
        // entirely.
        writeDelay = delay;
    }

    private void writeDelayIfNeeded() {
        if (writeDelay > 0) {
            sleep(writeDelay);
        }
    }

    /**
     * Replaces every occurrence of ch1 by ch2, one at a time, and each pass searches again from
     * the start of the result. Text produced by a replacement can therefore match again. For
     * example, "aaa" with "aa" -> "a" becomes "aa" and then "a", where String.replace gives "aa".
     * The loop stops after 1000 passes, which also bounds it when ch2 contains ch1, as with "a" ->
     * "aa".
     */
    private static String replaceAllStrings(String text, String ch1, String ch2) {
        String notReplaced = text;
        // An empty ch1 matches at index 0 on every pass, so ch2 is prepended once per pass, 1000
        // times.
        for (int n = 0; n < 1000; n++) {
            String replaced = replaceString(notReplaced, ch1, ch2);
            // A reference comparison works here because replaceString returns the very same object
            // when ch1 is not found, and a new string whenever it replaced something. With ch1
            // equal to ch2 every pass builds a new string, so the loop runs all 1000 passes.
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
        int fromPos = text.indexOf(ch1);
        if (fromPos != -1) {
            int len = ch1.length();
            // toPos is the inclusive index of the match's last character: "hello" with "ll" gives
            // fromPos 2 and toPos 3. For an empty ch1, toPos is fromPos - 1, so nothing is removed
            // and ch2 is inserted at fromPos.
            int toPos = fromPos + len - 1;
            return replaceString(text, ch2, fromPos, toPos);
        } else {
            return text;
        }
    }

    /**
     * Replaces the characters from fromPos to toPos, both inclusive, with ch. For example, "abcde"
     * with fromPos 1, toPos 2 and "X" gives "aXde". fromPos must lie between 0 and text.length(),
     * otherwise substring throws.
     */
    private static String replaceString(String text, String ch, int fromPos, int toPos) {
        String string = text.substring(0, fromPos);
        string = string + ch;
        // When the replaced range ends at the last character, there is no suffix to append.
        if (text.length() > toPos + 1) {
            string = string + text.substring(toPos + 1);
        }
        return string;
    }

    /**
     * Returns src with every occurrence of subt dropped. A new string is built even when nothing
     * is removed, and an empty src gives "".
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
}
