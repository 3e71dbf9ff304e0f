/*
 * Holds the ordered MenuOption rows of one menu level, linked to its parent, with its selection
 * and scroll state. Rows fill the 128-pixel-high band between topOffset and
 * SheriffCanvas.menuBottomGap. If totalHeight fits, the list is centred. Otherwise a zero or
 * negative scrollPosition shifts it up so the selected row stays visible, and updatePosition
 * publishes the top in SheriffCanvas.listY. handleKey starts moves and auto-repeat, tick drives
 * the repeat and an entry animation, and paint draws buttons, arrows and visible rows. On the
 * title menu, row 0 is skipped while SheriffCanvas.hasLevel() is false.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MenuScreen {
    /**
     * Ticks left before tick performs an auto-repeat move.
     */
    public int scrollTimer = 0;
    public int topOffset;
    /**
     * Grows by 10 per tick until it reaches at least 20.
     */
    public int animOffset = 0;
    public int selectedIndex = 0;
    /**
     * Sum of row heights, accumulated only by addItem.
     */
    public int totalHeight = 0;
    public int maxItemWidth = 0;
    public MenuScreen parent;
    /**
     * Zero or negative pixel shift applied when the list overflows.
     */
    public int scrollPosition = 0;
    public int align;
    public Vector items;
    public boolean autoScrollUp;
    public boolean autoScrollDown;

    public MenuScreen(int align, MenuScreen parent) {
        this.items = new Vector();
        this.align = align;
        this.parent = parent;
        this.topOffset = SheriffCanvas.topOffset;
    }

    public final void addItem(MenuOption item) {
        // Height is summed at insertion, so a row whose height changes later is not re-counted.
        this.totalHeight += item.getHeight();
        this.items.addElement(item);
    }

    public final boolean needsScroll() {
        boolean ret = false;
        // With topOffset 20 and a bottom gap of 20, 88 pixels are available; seven 14-pixel rows
        // (98) need scrolling.
        if (!this.items.isEmpty() && this.totalHeight > 128 - this.topOffset - SheriffCanvas.menuBottomGap) {
            ret = true;
        }
        return ret;
    }

    // centre the items vertically unless they overflow the available space
    public final void updatePosition() {
        // In that same 88-pixel band, 48 pixels of rows give listY = 20 + (88 - 48) / 2 = 40.
        SheriffCanvas.listY = this.needsScroll() ? this.topOffset + this.scrollPosition : this.topOffset + this.scrollPosition + (128 - this.topOffset - SheriffCanvas.menuBottomGap - this.totalHeight) / 2;
    }

    public final MenuOption getSelectedItem() {
        MenuOption ret = null;
        if (this.items.size() > 0) {
            // Null only when empty; otherwise selectedIndex must be in range.
            ret = (MenuOption)this.items.elementAt(this.selectedIndex);
        }
        return ret;
    }

    private void updateMaxWidth() {
        // Boxes are at least 64 pixels wide, and every row gets the widest measured width so all
        // frames line up.
        this.maxItemWidth = 64;
        for (int i = 0; i < this.items.size(); ++i) {
            int w;
            if ((w = ((MenuOption)this.items.elementAt(i)).measureWidth()) > this.maxItemWidth) {
                this.maxItemWidth = w;
            }
        }
        for (int i = 0; i < this.items.size(); ++i) {
            ((MenuOption)this.items.elementAt(i)).boxWidth = this.maxItemWidth;
        }
    }

    public void relayout() {
        this.updatePosition();
        // Moves off title-menu row 0 when no level exists.
        if (this.selectedIndex == 0 && this == SheriffCanvas.titleMenu && !SheriffCanvas.hasLevel()) {
            this.selectNext();
        }
        this.updateMaxWidth();
    }

    public final void reset() {
        this.scrollPosition = this.selectedIndex = 0;
    }

    public final void setSelectedIndex(int index) {
        this.selectedIndex = index;
        if (this.needsScroll()) {
            this.scrollPosition = 0;
            // Steps up one row height at a time until the selected row's bottom, taken as (index +
            // 1) times its height, fits; this treats all rows as the same height. Example:
            // 14-pixel rows, index 7, 88 pixels: 112 needs scrollPosition -28 (84).
            while ((this.selectedIndex + 1) * ((MenuOption)this.items.elementAt(this.selectedIndex)).getHeight() + this.scrollPosition > 128 - SheriffCanvas.menuBottomGap - this.topOffset) {
                this.scrollPosition -= this.getSelectedItem().getHeight();
            }
            this.relayout();
        }
    }

    public void refreshItems() {
        // Each row's submenu is refreshed in turn, so a refresh spreads down the whole menu tree.
        this.updateMaxWidth();
        for (int i = 0; i < this.items.size(); ++i) {
            ((MenuOption)this.items.elementAt(i)).refreshSubmenu();
        }
    }

    public void paint(Graphics g, int x, int y) {
        int rightButton;
        int leftButton;
        // The language menu opened from the sound question passes -100 instead of 0 as the right
        // button value to drawMenuButtons.
        if (SheriffCanvas.currentScreen == SheriffCanvas.languageMenu && SheriffCanvas.currentScreen.parent == SheriffCanvas.soundQuestion) {
            leftButton = 4;
            rightButton = -100;
        } else {
            leftButton = 4;
            rightButton = 0;
        }
        SheriffCanvas.drawMenuButtons(g, leftButton, rightButton);
        final int buttonInnerH = 128 - SheriffCanvas.menuBottomGap - this.topOffset;
        // Offsets the first row by half the space left after fitting whole rows of row 0's height:
        // 88 pixels with 14-pixel rows fit 6 (84), so y2 = y + 2. Requires at least one item.
        int y2 = y + (buttonInnerH - ((MenuOption)this.items.elementAt(0)).getHeight() * (buttonInnerH / ((MenuOption)this.items.elementAt(0)).getHeight())) / 2;

        // scroll indicators
        if (this.needsScroll()) {
            int indicatorWidth = SheriffCanvas.menuImages[1].getWidth();
            g.drawImage(SheriffCanvas.menuImages[1], 64 - indicatorWidth * 5 / 4, 128 - SheriffCanvas.buttonMarginY, Graphics.LEFT | Graphics.BOTTOM);
            g.drawImage(SheriffCanvas.menuImages[0], 64 + indicatorWidth / 4, 128 - SheriffCanvas.buttonMarginY, Graphics.LEFT | Graphics.BOTTOM);
        }
        for (int i = 0; i < this.items.size(); ++i) {
            MenuOption option;
            // Rows whose bottom would pass the bottom gap are skipped without advancing y2; rows
            // above topOffset advance y2 but are not drawn.
            if ((option = (MenuOption)this.items.elementAt(i)).getHeight() + y2 > 128 - SheriffCanvas.menuBottomGap) {
                continue;
            }
            if (y2 >= this.topOffset) {
                // The first-row flag is false only for title-menu row 0 with no level, which keeps
                // that row's separator from being drawn.
                option.paint(g, this.selectedIndex == i, i != 0 || this != SheriffCanvas.titleMenu || SheriffCanvas.hasLevel(), x, y2, this.align);
            }
            y2 += option.getHeight();
        }
    }

    public void handleKey(int key) {
        if (this.items.isEmpty()) {
            return;
        }
        // Keys 2 and 1 move down and up and arm auto-repeat; other keys act only on cycling rows,
        // where 4 steps back and 8, 256 or 1024 step forward.
        if (key == 2) {
            this.autoScrollUp = false;
            this.autoScrollDown = true;
            this.selectNext();
            this.scrollTimer = 4;
            return;
        }
        if (key == 1) {
            this.autoScrollUp = true;
            this.autoScrollDown = false;
            this.selectPrevious();
            this.scrollTimer = 4;
            return;
        }
        if (this.getSelectedItem().isCycling) {
            if (key == 4) {
                this.getSelectedItem().previousOption();
                return;
            }
            if (key == 8 || key == 256 || key == 1024) {
                this.getSelectedItem().nextOption();
            }
        }
    }

    public void tick() {
        // After a key press sets the timer to 4, the first repeat fires on the fifth tick, when it
        // reads 0, and resetting to 2 makes later repeats fire every second tick.
        if (this.autoScrollUp) {
            if (this.scrollTimer <= 0) {
                this.selectPrevious();
                this.scrollTimer = 2;
            }
        } else if (this.autoScrollDown && this.scrollTimer <= 0) {
            this.selectNext();
            this.scrollTimer = 2;
        }
        --this.scrollTimer;
        if (this.animOffset < 20) {
            this.animOffset += 10;
        }
    }

    public final void selectNext() {
        // Wrapping to the first row also resets scroll to the top.
        if (++this.selectedIndex > this.items.size() - 1) {
            this.selectedIndex = 0;
            if (this.needsScroll()) {
                this.scrollPosition = 0;
                this.relayout();
            }
        }
        // Scrolls down one row when the new row's bottom falls below the band.
        if ((this.selectedIndex + 1) * ((MenuOption)this.items.elementAt(this.selectedIndex)).getHeight() + this.scrollPosition > 128 - SheriffCanvas.menuBottomGap - this.topOffset) {
            this.scrollPosition -= this.getSelectedItem().getHeight();
            this.relayout();
        }
        // Recursing steps past title-menu row 0 when no level exists.
        if (this.selectedIndex == 0 && this == SheriffCanvas.titleMenu && !SheriffCanvas.hasLevel()) {
            this.selectNext();
        }
    }

    public final void selectPrevious() {
        if (--this.selectedIndex < 0) {
            // Wrapping to the last row scrolls down until it fits, as in setSelectedIndex.
            this.selectedIndex = this.items.size() - 1;
            if (this.needsScroll()) {
                while ((this.selectedIndex + 1) * ((MenuOption)this.items.elementAt(this.selectedIndex)).getHeight() + this.scrollPosition > 128 - SheriffCanvas.menuBottomGap - this.topOffset) {
                    this.scrollPosition -= this.getSelectedItem().getHeight();
                }
                this.relayout();
            }
        }
        // Scrolls up one row when the selected row's top, index times height, lies above the band.
        if (this.selectedIndex * ((MenuOption)this.items.elementAt(this.selectedIndex)).getHeight() + this.scrollPosition < 0) {
            this.scrollPosition += this.getSelectedItem().getHeight();
            this.relayout();
        }
        if (this.selectedIndex == 0 && this == SheriffCanvas.titleMenu && !SheriffCanvas.hasLevel()) {
            this.selectPrevious();
        }
    }

    public void stopScroll() {
        this.autoScrollUp = this.autoScrollDown = false;
        // Restarts the entry animation: animOffset then goes 1, 11, 21 over the next ticks.
        this.animOffset = 1;
    }
}
