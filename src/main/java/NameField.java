/*
 * Edits a one-line string from phone key codes. For a new key code, pressKey matches it in
 * multiTapCodes: matching codes insert a character or, on a repeat press of the same key while a
 * character is pending, cycle that key's letters; other codes erase or move the cursor.
 * advanceTimers (elapsed milliseconds) and handleKeyRepeat (the held key) share idleTicks to drive
 * long-press actions. After each edit, updateVisibleText picks the scrolled window that keeps the
 * cursor within maxWidth, and paint draws that window with a blinking cursor.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Editable text field with multi-tap key input.
 */
public final class NameField {

    public int font;
    public int spacing;
    public int alignFlags;
    public int left;
    public int maxWidth;
    public int inset;
    public int y;
    /**
     * Text x, left plus inset, fixed at construction.
     */
    public int textX;
    public boolean showCaret;

    /**
     * keyLetters, multiTapCodes and keyDigits are parallel: index i of multiTapCodes selects that
     * key's letters and digit.
     */
    public String[] keyLetters = {".1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", " 0", "*@", "#_-"};
    public final int[] multiTapCodes = {49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35};
    public final String[] keyDigits = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "+", " "};
    /**
     * Insertion point, from -1 (reached by moving left from 0) to text.length().
     */
    public int cursor = 0;
    public StringBuffer text = new StringBuffer();
    /**
     * Index of the first character shown.
     */
    public int viewStart = 0;
    private String visibleText = "";
    /**
     * Key-table index of the last digit key, or -1 after an erase so the next press starts a new
     * character.
     */
    public int lastKeyIndex = -1;
    public int cycleIndex = 0;
    /**
     * Cursor x relative to textX, measured over visibleText.
     */
    public int cursorOffset = 0;
    /**
     * True while the last inserted character may still be replaced by cycling or by the long-press
     * digit.
     */
    public boolean multiTapPending = false;
    /**
     * Milliseconds since the held key changed or an action consumed the hold; drives long presses
     * and cursor-move throttling.
     */
    public int idleTicks = 0;
    public int animTicks = 0;
    public int lastKey = 0;
    /**
     * Set after left or right is held over 1000 ms; each repeat call then moves the cursor.
     */
    public boolean holdScroll = false;
    /**
     * When true, digit keys insert keyDigits characters and never cycle.
     */
    public boolean useDigits;
    public int textColor = 0xFFFFFF;
    public boolean cursorVisible = true;

    public NameField(int x, int y, int maxWidth, int inset, int fontId, int spacing, int alignFlags, boolean showCaret) {
        this.font = fontId;
        this.spacing = spacing;
        this.alignFlags = alignFlags;
        this.left = x;
        this.maxWidth = maxWidth;
        this.inset = inset;
        this.y = y;
        this.textX = this.left + this.inset;
        this.showCaret = showCaret;
    }

    /**
     * Paints the field, its focus marks, text, and cursor.
     */
    public final void paint(Graphics g) {
        paintFocusMark(g);
        Atlas.drawString(this.visibleText, this.textX, this.y, this.font, this.spacing, g, this.alignFlags);
        if (this.cursorVisible) {
            // animTicks % 250 up to 125 gives blinkState 0, so the cursor shows for roughly the
            // first half of each 250-ms cycle.
            int blinkState = this.animTicks % 250;
            paintCursor(this.textX, blinkState > 125 ? 1 : 0, g);
        }
    }

    /**
     * Paints the menu focus marks depending on whether the field is empty or focused.
     */
    private void paintFocusMark(Graphics g) {
        // Nothing is drawn for an empty field unless showCaret; otherwise the second value is 0
        // when empty and 1 when not.
        if (this.text.length() == 0 && !this.showCaret) {
            return;
        }
        SheriffCanvas.drawMenuButtons(g, 4, this.text.length() == 0 ? 0 : 1);
    }

    /**
     * Paints the text cursor at the current offset.
     */
    private void paintCursor(int textX, int blinkState, Graphics g) {
        g.setClip(0, 0, 128, 128);
        if (blinkState == 0) {
            if (this.cursor == -1) {
                this.cursorOffset = 0;
            }
            g.setColor(this.textColor);
            int alignAdjust = 0;
            // Shifts the cursor left to match text alignment: by half the text width when centred,
            // the full width when right-aligned.
            if ((this.alignFlags & Graphics.HCENTER) > 0) {
                alignAdjust = Atlas.textWidth(this.visibleText, this.font, this.spacing) >> 1;
            }
            if ((this.alignFlags & Graphics.RIGHT) > 0) {
                alignAdjust = Atlas.textWidth(this.visibleText, this.font, this.spacing);
            }
            // Bar is spacing + 1 wide, one line tall, starting 2 pixels left of the cursor offset.
            g.fillRect(textX - 2 + this.cursorOffset - alignAdjust, this.y, this.spacing + 1, Atlas.lineHeight(this.font));
        }
    }

    /**
     * Advances the blink and idle timers.
     */
    public final void advanceTimers(int deltaMillis) {
        this.animTicks += deltaMillis;
        this.idleTicks += deltaMillis;
    }

    /**
     * Handles a new key press: edit non-digit keys immediately, or cycle through multi-tap digits.
     */
    public final void pressKey(int key) {
        boolean isDigitKey = false;
        // Linear search of the key table to tell digit keys from control keys.
        for (int i = 0; i < this.multiTapCodes.length; i++) {
            if (this.multiTapCodes[i] == key) {
                isDigitKey = true;
                break;
            }
        }
        if (!isDigitKey) {
            handleControlKey(key);
        } else {
            handleDigitKey(key);
        }

        updateVisibleText();
    }

    /**
     * Handles control-key presses (erase or cursor navigation).
     */
    private void handleControlKey(int key) {
        // Codes are compared by absolute value, so 7 and -7 both erase.
        if (Math.abs(key) == Math.abs(-7) || Math.abs(key) == Math.abs(-8)) {
            this.multiTapPending = false;
            deleteChar();
            this.lastKeyIndex = -1;
            return;
        } else if (Math.abs(key) == Math.abs(-3)) {
            this.multiTapPending = false;
            moveCursorLeft();
            return;
        }
        if (Math.abs(key) == Math.abs(-4)) {
            this.multiTapPending = false;
            moveCursorRight();
        }
    }

    /**
     * Handles digit-key presses, including multi-tap cycling and insertion.
     */
    private void handleDigitKey(int key) {
        // Cycles only when the same key repeats while a character is pending outside digit mode.
        // Letters for which Atlas.charIndex(..., 0) returns -1 are skipped: with "ABC2" and
        // cycleIndex 3, the index wraps to 0, giving 'A'.
        if (this.lastKeyIndex != -1 && this.multiTapCodes[this.lastKeyIndex] == key && this.multiTapPending && !this.useDigits) {
            do {
                ++this.cycleIndex;
                if (this.cycleIndex == this.keyLetters[this.lastKeyIndex].length()) {
                    this.cycleIndex = 0;
                }
            } while (Atlas.charIndex(this.keyLetters[this.lastKeyIndex].charAt(this.cycleIndex), 0) == -1);

            overwriteChar(this.keyLetters[this.lastKeyIndex].charAt(this.cycleIndex));
        } else if (this.useDigits) {
            // The key-table index is found by scan; pressKey has already confirmed the key is in
            // the table.
            int i = 0;
            do {
                this.lastKeyIndex = i++;
            } while (this.multiTapCodes[this.lastKeyIndex] != key);

            this.cycleIndex = 0;
            insertChar(this.keyDigits[this.lastKeyIndex].charAt(0));
        } else {
            int i = 0;
            do {
                this.lastKeyIndex = i++;
            } while (this.multiTapCodes[this.lastKeyIndex] != key);

            this.cycleIndex = 0;
            insertChar(this.keyLetters[this.lastKeyIndex].charAt(this.cycleIndex));
        }
    }

    /**
     * Handles key repeat events, including long-press delete, hold scrolling, and multi-tap commit.
     */
    public final void handleKeyRepeat(int key) {
        // While hold-scroll is active, each repeat moves the cursor, still throttled at 100 ms
        // inside the move methods.
        if (this.holdScroll) {
            if (Math.abs(key) == Math.abs(-3)) {
                moveCursorLeft();
            }
            if (Math.abs(key) == Math.abs(-4)) {
                moveCursorRight();
            }
            updateVisibleText();
        }
        // The same key held runs long-press checks; a different key is recorded and restarts the
        // idle timer.
        if (this.lastKey == key) {
            if (checkLongPress(key)) {
                if (key == 0) {
                    return;
                }
                updateVisibleText();
                return;
            }
        } else {
            this.holdScroll = false;
            this.lastKey = key;
            this.idleTicks = 0;
        }
    }

    /**
     * Checks for long-press actions.
     */
    private boolean checkLongPress(int key) {
        // Holding erase over 1000 ms clears all text.
        if (this.idleTicks > 1000 && (Math.abs(key) == Math.abs(-7) || Math.abs(key) == Math.abs(-8))) {
            clearText();
            this.idleTicks = 0;
            return true;
        }
        if (this.idleTicks > 1000 && (Math.abs(key) == Math.abs(-3) || Math.abs(key) == Math.abs(-4))) {
            this.holdScroll = true;
            this.idleTicks = 0;
        }
        // With a nonzero key, the pending letter becomes that key's digit: a held key at index 1
        // turns 'A' into '2'.
        if (this.idleTicks > 1000 && this.multiTapPending) {
            if (key != 0) {
                overwriteChar(this.keyDigits[this.lastKeyIndex].charAt(0));
                return true;
            }
            this.multiTapPending = false; // key released: commit the pending multi-tap character
            this.idleTicks = 0;
        }
        return false;
    }

    /**
     * Resets interaction timers and scroll state.
     */
    public final void resetTimers() {
        this.idleTicks = 0;
        this.holdScroll = false;
    }

    /**
     * Updates scroller position and visible string based on cursor placement.
     */
    private void updateVisibleText() {
        // Cursor -1 is shown as position 0.
        if (this.cursor == -1) {
            this.cursorOffset = 0;
            this.visibleText = computeVisibleText();
            return;
        }
        String full;
        if ((full = this.text.toString()).length() == 0) {
            this.cursorOffset = 0;
            this.visibleText = "";
            return;
        }
        // Picks the smallest start whose text up to the cursor is narrower than maxWidth, so the
        // window scrolls only as far as needed to keep the cursor in view.
        for (int start = 0; start < this.text.length(); start++) {
            if (Atlas.textWidth(full.substring(start, this.cursor), this.font, this.spacing) < this.maxWidth) {
                this.viewStart = start;
                break;
            }
        }

        this.visibleText = computeVisibleText();
        if (this.cursor <= full.length()) {
            // One pixel past the width of the visible text before the cursor.
            this.cursorOffset = Atlas.textWidth(this.visibleText.substring(0, this.cursor - this.viewStart), this.font, this.spacing) + 1;
        }
    }

    public final String getText() {
        return this.text.toString();
    }

    /**
     * Returns the substring currently shown after applying the scroll offset.
     */
    public final String computeVisibleText() {
        String full = this.text.toString();
        // Grows the window one character at a time and, at the first end whose width exceeds
        // maxWidth, returns the text up to end - 1.
        for (int end = this.viewStart; end < full.length(); end++) {
            if (Atlas.textWidth(full.substring(this.viewStart, end), this.font, this.spacing) > this.maxWidth) {
                return full.substring(this.viewStart, end - 1);
            }
        }
        return full.substring(this.viewStart, full.length());
    }

    /**
     * Moves the cursor right once the idle timer has passed its threshold.
     */
    private void moveCursorRight() {
        // The 100-ms threshold throttles repeated moves; the cursor stops at text.length().
        if (this.idleTicks > 100) {
            this.idleTicks = 0;
            if (this.cursor < this.text.length()) {
                ++this.cursor;
            }
        }
    }

    /**
     * Moves the cursor left once the idle timer has passed its threshold.
     */
    private void moveCursorLeft() {
        if (this.idleTicks > 100) {
            this.idleTicks = 0;
            // From 0 the cursor can reach -1.
            if (this.cursor >= 0) {
                --this.cursor;
            }
        }
    }

    /**
     * Empties the buffer and resets view/cursor state.
     */
    private void clearText() {
        this.cursor = 0;
        this.viewStart = 0;
        this.text = new StringBuffer();
        // The next updateVisibleText recomputes this offset.
        this.cursorOffset = -1;
    }

    /**
     * Replaces the character immediately before the cursor during multi-tap cycling.
     */
    private void overwriteChar(char c) {
        this.multiTapPending = true;
        // Needs cursor of at least 1: the pending character is the one just before the cursor.
        --this.cursor;
        this.text.setCharAt(this.cursor, c);
        ++this.cursor;
    }

    /**
     * Removes the character before the cursor, or the first character when the cursor is at the start.
     */
    private void deleteChar() {
        if (this.text.length() > 0) {
            // At the start (0 or -1), the first character is removed and the cursor stays put.
            if (this.cursor == 0 || this.cursor == -1) {
                this.text.deleteCharAt(0);
                return;
            }
            --this.cursor;
            this.text.delete(this.cursor, this.cursor + 1);
        }
    }

    /**
     * Inserts a new character at the cursor and advances the cursor position.
     */
    private void insertChar(char c) {
        this.multiTapPending = true;
        if (this.cursor == this.text.length()) {
            this.text.append(c);
        } else {
            // From -1 the cursor first moves to 0, so the character goes first and the cursor ends
            // at 1.
            if (this.cursor == -1) {
                ++this.cursor;
            }
            this.text.insert(this.cursor, c);
        }
        ++this.cursor;
    }
}
