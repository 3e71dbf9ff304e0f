/*
 * Shows a text as word-wrapped rows that scroll vertically inside a MenuScreen. refreshItems wraps
 * the text and measures the total height, tick moves the scroll offset by the speed handleKey sets
 * and keeps it within the content, and paint draws the visible rows, a scrollbar when needed and
 * the bottom menu buttons. Back-type keys reset the scroll and return to the parent screen.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollList extends MenuScreen
{
    private int anchor;
    private int textId;
    private byte rows[][];
    private int barWidth;
    private int spacing;
    private int scrollOffset;
    private int totalLength;
    private int scrollSpeed;
    private boolean returnOnBack;

    public ScrollList(int textId, MenuScreen parent, int spacing, int anchor, boolean returnOnBack)
    {
        super(anchor, parent);
        this.textId = textId;
        this.returnOnBack = returnOnBack;
        this.anchor = anchor;
        barWidth = 6;
        this.spacing = spacing;
        refreshItems();
    }

    public final void refreshItems()
    {
        // Wraps to the screen width minus a bar margin each side; the last gap is dropped, so 3
        // rows of height 10 with spacing 2 measure 34 pixels.
        rows = Atlas.split(textId, 128 - 2 * barWidth, false);
        totalLength = rows.length * (Atlas.textHeight(textId) + spacing) - spacing;
    }

    public final void paint(Graphics g, int x, int y)
    {
        int viewHeight = 128 - SheriffCanvas.topOffset - SheriffCanvas.menuBottomGap;
        // visible range as 1024-based fractions of the total length
        int lo = ((scrollOffset << 10) + totalLength / 2) / totalLength;
        // With totalLength 200, viewHeight 100 and scrollOffset 50, lo is 256 and hi is 768.
        int hi = ((scrollOffset + viewHeight << 10) + totalLength / 2) / totalLength;
        int rowAnchor = anchor;
        // While the view ends inside the content, the rows are drawn with the anchor's 2 bit
        // cleared.
        if (scrollOffset + viewHeight <= totalLength)
            rowAnchor = anchor & 0xd;
        int font = Atlas.fontOf(textId);
        int textSpacing = Atlas.spacing(textId);
        Atlas.drawRows(rows, scrollOffset, barWidth, SheriffCanvas.topOffset, 128 - 2 * barWidth, viewHeight, g, rowAnchor, spacing, font, textSpacing);
        // Text 34 also gets text 33 with the version suffix at its second row, only while that row
        // fits fully inside the view.
        if (textId == 34)
        {
            int versionSpacing = Atlas.spacing(33);
            int versionFont = Atlas.fontOf(33);
            int rowPitch = Atlas.textHeight(textId) + spacing;
            int secondRowY = SheriffCanvas.topOffset + rowPitch - scrollOffset;
            if (secondRowY >= SheriffCanvas.topOffset && secondRowY + Atlas.textHeight(textId) < 128 - SheriffCanvas.menuBottomGap)
                Atlas.drawTextWithSuffix(33, 0, SheriffCanvas.versionSuffix, 64, secondRowY, versionFont, versionSpacing, g, rowAnchor);
        }
        g.setClip(0, 0, 128, 128);
        // The bar appears only when part of the content is out of view.
        if (hi - lo < 1024)
        {
            g.setColor(1328764);
            g.fillRect(128 - barWidth, SheriffCanvas.topOffset, 6, viewHeight);
            g.setColor(12706303);
            // The thumb spans lo..hi scaled into the bar's inner viewHeight - 2 pixels.
            int thumbTop = lo * (viewHeight - 2) >> 10;
            int thumbBottom = hi * (viewHeight - 2) >> 10;
            g.fillRect(128 - barWidth + 1, SheriffCanvas.topOffset + thumbTop + 1, 4, thumbBottom - thumbTop);
            g.setColor(0);
            g.drawRect(128 - barWidth, SheriffCanvas.topOffset, 5, viewHeight - 1);
        }
        // The button layout depends on whether this list is the sound question, returns on back,
        // or neither.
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
        int viewHeight;
        // Content that fits the view never scrolls.
        if ((viewHeight = 128 - SheriffCanvas.topOffset - SheriffCanvas.menuBottomGap) > totalLength)
            return;
        int delta = 5 * (Atlas.textHeight(textId) + spacing);
        // Each tick moves a tenth of five row pitches per unit of speed: rows of 10 with spacing 2
        // move 6 pixels.
        scrollOffset += scrollSpeed * delta * 100 / 1000;
        if (scrollOffset < 0)
            scrollOffset = 0;
        // Clamping after the step keeps the last row at the view's bottom.
        if (viewHeight + scrollOffset > totalLength)
            scrollOffset = totalLength - viewHeight;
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
        // Keys 1 and 2 set scrolling up or down until stopScroll clears it.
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
