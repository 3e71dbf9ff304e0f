/*
 * Models one menu row: either a plain label that can open a child MenuScreen, or a cycling row
 * that pairs a label text id with one of optionCount consecutive option text ids picked by
 * optionIndex. The owning MenuScreen sets boxWidth on every row. The row then paints a frame tiled
 * from SheriffCanvas.menuImages, centred in a 128-pixel-wide area, and a separator above it unless
 * flagged first. Sizes come from Atlas text metrics.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuOption {
    public int textId;
    public MenuScreen submenu = null;
    public int textHeight;
    public int boxWidth;
    public boolean enabled = true;
    public boolean isCycling = false;
    public int optionCount;
    public int optionIndex = 0;
    /**
     * Text id of option 0; option i uses firstOptionId + i.
     */
    public int firstOptionId;

    public MenuOption(int textId, MenuScreen submenu) {
        this.textId = textId;
        this.submenu = submenu;
        this.textHeight = Atlas.textHeight(this.textId) + SheriffCanvas.lineGap;
        this.refreshSubmenu();
    }

    public MenuOption(int textId, int firstTextId, int optionCount) {
        this.textId = textId;
        this.textHeight = Atlas.textHeight(this.textId) + SheriffCanvas.lineGap;
        // submenu is still null here, so this call does nothing for cycling rows.
        this.refreshSubmenu();
        this.firstOptionId = firstTextId;
        this.optionCount = optionCount;
        this.isCycling = true;
    }

    public final boolean activateSubmenu(MenuScreen parent) {
        boolean canActivate = false;
        if (this.submenu != null) {
            // After opening, the current screen's scroll is reset to the top and relaid out so
            // position and box widths are recomputed; with no submenu nothing happens and false is
            // returned.
            SheriffCanvas.openScreen(this.submenu, parent, 0);
            SheriffCanvas.currentScreen.scrollPosition = 0;
            SheriffCanvas.currentScreen.relayout();
            canActivate = true;
        }
        return canActivate;
    }

    public final void refreshSubmenu() {
        if (this.submenu != null) {
            this.submenu.refreshItems();
        }
    }

    public final int getHeight() {
        // Taller of text and frame image, scaled by 6/5 with integer division: text 12 and image
        // 10 give 12 * 6 / 5 = 14.
        return Math.max(this.textHeight, SheriffCanvas.menuImages[3].getHeight()) * 6 / 5;
    }

    public final int measureWidth() {
        int textWidth = 0;
        if (this.isCycling) {
            int i = 0;
            int width;
            // A cycling row measures label plus its widest option, so a box sized from this fits
            // every option as the index changes.
            while (i < this.optionCount) {
                if ((width = Atlas.textWidth(this.textId, 0) + Atlas.textWidth(this.firstOptionId + i, 0)) > textWidth) {
                    textWidth = width;
                }
                ++i;
            }
        } else {
            textWidth = Atlas.textWidth(this.textId, 0);
        }
        return textWidth;
    }

    public final void nextOption() {
        // Wraps forward: with optionCount 3, index 2 becomes 0.
        if (++this.optionIndex >= this.optionCount) {
            this.optionIndex = 0;
        }
    }

    public final void previousOption() {
        // Wraps backward: index 0 becomes optionCount - 1.
        if (--this.optionIndex < 0) {
            this.optionIndex = this.optionCount - 1;
        }
    }

    public final void paint(Graphics g, boolean selected, boolean isFirst, int x, int y, int align) {
        g.setClip(0, 0, 128, 128);
        // Centres the frame image vertically inside the row height.
        int drawY = y + (this.getHeight() - SheriffCanvas.menuImages[3].getHeight()) / 2;
        byte imgOffset = 0;
        int midImgWidth;
        int midImgCount;
        if (selected) {
            // Selected rows use the image set three slots later, 6 to 8 instead of 3 to 5.
            imgOffset = 3;
        }
        // Tile count covers boxWidth rounded to the nearest tile, plus two end caps: with 8-pixel
        // tiles and boxWidth 64, (64 + 4) / 8 + 2 = 10 tiles, an 80-pixel frame at x = 24.
        midImgCount = (midImgWidth = SheriffCanvas.menuImages[3].getWidth()) / 2;
        midImgCount = (this.boxWidth + midImgCount) / midImgWidth + 2;
        int frameWidth = midImgWidth * midImgCount;
        int frameX = (128 - frameWidth) / 2;
        g.drawImage(SheriffCanvas.menuImages[3 + imgOffset], frameX, drawY, Graphics.LEFT | Graphics.TOP);
        int x2 = frameX + midImgWidth;
        for (int i = 1; i < midImgCount - 1; ++i) {
            g.drawImage(SheriffCanvas.menuImages[4 + imgOffset], x2, drawY, Graphics.LEFT | Graphics.TOP);
            x2 += midImgWidth;
        }
        g.drawImage(SheriffCanvas.menuImages[5 + imgOffset], x2, drawY, Graphics.LEFT | Graphics.TOP);
        int frameY = drawY;
        drawY = drawY + (SheriffCanvas.menuImages[3].getHeight() - this.textHeight + 1) / 2;
        if (!this.isCycling) {
            if (!selected) {
                Atlas.drawText(this.textId, 0, x, drawY, g, align);
            } else {
                Atlas.drawText(this.textId, 0, x, drawY, g, align);
            }
        } else {
            if (this.optionIndex > 0) {
                Atlas.drawText(this.textId, 0, "", 30, 0, x, drawY, 0, 0, g, align);
            } else {
                Atlas.drawText(this.textId, 0, "", 31, 0, x, drawY, 0, 0, g, align);
            }

        }
        g.setClip(0, 0, 128, 128);

        // The separator reuses the frame's x, tile count and top edge with images 9 to 11.
        if (!isFirst) {
            int lineX = (128 - frameWidth) / 2;
            g.drawImage(SheriffCanvas.menuImages[9], lineX, frameY, Graphics.LEFT | Graphics.TOP);
            int x3 = lineX + midImgWidth;
            for (int i = 1; i < midImgCount - 1; ++i) {
                g.drawImage(SheriffCanvas.menuImages[10], x3, frameY, Graphics.LEFT | Graphics.TOP);
                x3 += midImgWidth;
            }
            g.drawImage(SheriffCanvas.menuImages[11], x3, frameY, Graphics.LEFT | Graphics.TOP);
        }
    }
}
