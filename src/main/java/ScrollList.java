import javax.microedition.lcdui.Graphics;

public final class ScrollList extends MenuScreen
{
    private int index;
    private int spriteId;
    private byte rows[][];
    private int barWidth;
    private int spacing;
    private int scrollOffset;
    private int totalLength;
    private int scrollSpeed;
    private boolean returnOnBack;

    public ScrollList(int sprite, MenuScreen parent, int itemCount, int idx, boolean sub)
    {
        super(idx, parent);
        spriteId = sprite;
        returnOnBack = sub;
        index = idx;
        barWidth = 6;
        spacing = itemCount;
        refreshItems();
    }

    public final void refreshItems()
    {
        // Rows are split to the width left after a bar on each side, 128 - 12 = 116 pixels.
        rows = Atlas.split(spriteId, 128 - 2 * barWidth, false);
        // Rows plus gaps between them, e.g. 10 rows of 8 with spacing 2 give 98.
        totalLength = rows.length * (Atlas.textHeight(spriteId) + spacing) - spacing;
    }

    public final void paint(Graphics g, int mouseX, int mouseY)
    {
        int rawInterval = 128 - SheriffCanvas.topOffset - SheriffCanvas.menuBottomGap;
        // visible range as 1024-based fractions of the total length
        int lo = ((scrollOffset << 10) + totalLength / 2) / totalLength;
        // E.g. offset 0, view 50, total 200 gives lo 0 and hi 256.
        int hi = ((scrollOffset + rawInterval << 10) + totalLength / 2) / totalLength;
        int tab = index;
        if (scrollOffset + rawInterval <= totalLength)
            tab = index & 0xd;
        int arrow = Atlas.originX(spriteId);
        int arrowNormal = Atlas.spacing(spriteId);
        Atlas.drawRows(rows, scrollOffset, barWidth, SheriffCanvas.topOffset, 128 - 2 * barWidth, rawInterval, g, tab, spacing, arrow, arrowNormal);
        if (spriteId == 34)
        {
            int arrowY = Atlas.spacing(33);
            int arrowX = Atlas.originX(33);
            int sep = Atlas.textHeight(spriteId) + spacing;
            int lastY = SheriffCanvas.topOffset + sep - scrollOffset;
            if (lastY >= SheriffCanvas.topOffset && lastY + Atlas.textHeight(spriteId) < 128 - SheriffCanvas.menuBottomGap)
                Atlas.drawSprite(33, 0, SheriffCanvas.versionSuffix, 64, lastY, arrowX, arrowY, g, tab);
        }
        g.setClip(0, 0, 128, 128);
        // The bar is drawn only when the visible part is less than all of the content.
        if (hi - lo < 1024)
        {
            g.setColor(1328764);
            g.fillRect(128 - barWidth, SheriffCanvas.topOffset, 6, rawInterval);
            g.setColor(12706303);
            // The thumb spans lo..hi scaled into the bar's inner rawInterval - 2 pixels.
            int startOffset = lo * (rawInterval - 2) >> 10;
            int remaining = hi * (rawInterval - 2) >> 10;
            g.fillRect(128 - barWidth + 1, SheriffCanvas.topOffset + startOffset + 1, 4, remaining - startOffset);
            g.setColor(0);
            g.drawRect(128 - barWidth, SheriffCanvas.topOffset, 5, rawInterval - 1);
        }
        if (SheriffCanvas.currentScreen == SheriffCanvas.soundQuestion)
            SheriffCanvas.drawMenuButtons(g, 2, 0);
        else
        if (returnOnBack)
            SheriffCanvas.drawMenuButtons(g, -100, 0);
        else
            SheriffCanvas.drawMenuButtons(g, 4, 1);
    }

    public final void tick()
    {
        int rawInterval;
        // Nothing scrolls when everything fits.
        if ((rawInterval = 128 - SheriffCanvas.topOffset - SheriffCanvas.menuBottomGap) > totalLength)
            return;
        int delta = 5 * (Atlas.textHeight(spriteId) + spacing);
        // Each call moves half a row step, e.g. rows of 8 with spacing 2 give delta 50 and a
        // 5-pixel step.
        scrollOffset += scrollSpeed * delta * 100 / 1000;
        if (scrollOffset < 0)
            scrollOffset = 0;
        if (rawInterval + scrollOffset > totalLength)
            scrollOffset = totalLength - rawInterval;
    }

    public final void relayout()
    {
    }

    public final void handleKey(int key)
    {
        if (key == 256 || key == 1024 || key == 2048)
        {
            // Leaving resets the scroll so the list reopens at the top and lays out again the
            // parent passed to the constructor.
            scrollSpeed = 0;
            scrollOffset = 0;
            SheriffCanvas.currentScreen = parent;
            SheriffCanvas.currentScreen.relayout();
        }
        // The direction persists until stopScroll().
        if (key == 1)
            scrollSpeed = -1;
        if (key == 2)
            scrollSpeed = 1;
    }

    public final void stopScroll()
    {
        scrollSpeed = 0;
    }
}
