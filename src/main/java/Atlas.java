import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's texts and fonts. /lang lists the languages, one a line: the name of its text file
 * and the language's own name. A text file holds one text a line, its id, a space and the text,
 * with \n for a line break. Glyphs come from MIDP's own fonts; every text is set in font 0.
 */
public final class Atlas {
    // The characters the fonts can show; a character's place here is its glyph index.
    private static final String CHARS = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~"
            + "\u0104\u0106\u0118\u0141\u0143\u00d3\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u00f3\u015b\u017a\u017c";
    private static final int[] COLORS = {0x4a2500, 0x000000};
    private static Font[] fonts;
    private static String[] files;
    private static String[] names;
    private static Hashtable texts = new Hashtable();
    // rows that split kept for drawTextBox, by text id
    private static Hashtable kept = new Hashtable();

    /**
     * Reads the list of languages. The two flags are kept for the caller's form; the list has no
     * options.
     */
    public static void init(MIDlet midlet, boolean unused1, boolean unused2) {
        fonts = new Font[] {Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)};
        Vector lines = readLines(midlet, "/lang");
        files = new String[lines.size()];
        names = new String[lines.size()];
        for (int i = 0; i < files.length; i++) {
            String line = (String)lines.elementAt(i);
            int space = line.indexOf(' ');
            files[i] = line.substring(0, space);
            names[i] = line.substring(space + 1);
        }
    }

    public static int count() {
        return files.length;
    }

    /**
     * Loads language i's texts.
     */
    public static void select(MIDlet midlet, int i) {
        texts.clear();
        kept.clear();
        Vector lines = readLines(midlet, "/" + files[i]);
        for (int l = 0; l < lines.size(); l++) {
            String line = (String)lines.elementAt(l);
            int space = line.indexOf(' ');
            StringBuffer text = new StringBuffer(line.substring(space + 1));
            for (int c = text.length() - 2; c >= 0; c--) {
                if (text.charAt(c) == '\\' && text.charAt(c + 1) == 'n') {
                    text.delete(c, c + 2);
                    text.insert(c, '\n');
                }
            }
            texts.put(new Integer(Integer.parseInt(line.substring(0, space))), text.toString());
        }
    }

    private static Vector readLines(MIDlet midlet, String name) {
        Vector lines = new Vector();
        try {
            InputStream in = midlet.getClass().getResourceAsStream(name);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                if (c != '\n' && c != '\r') {
                    line.append((char)c);
                } else if (line.length() > 0) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
            }
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
            reader.close();
        } catch (Exception e) {
            System.out.println("Atlas: brak pliku " + name);
        }
        return lines;
    }

    /**
     * Text id in the selected language; 1000 + i is language i's own name.
     */
    public static String getString(int id) {
        if (id >= 1000) {
            return names[id - 1000];
        }
        String text = (String)texts.get(new Integer(id));
        return text == null ? "" : text;
    }

    public static int lineHeight(int font) {
        return fonts[font].getHeight();
    }

    public static int charWidth(char c, int font) {
        return fonts[font].charWidth(c);
    }

    /**
     * Glyph index of c, or -1 when the font has no glyph for it.
     */
    public static int charIndex(char c, int font) {
        return CHARS.indexOf(c);
    }

    public static int textWidth(String s, int font, int spacing) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width += charWidth(s.charAt(i), font) + spacing;
        }
        return width;
    }

    public static int textWidth(int id, int font) {
        return textWidth(getString(id), font, spacing(id));
    }

    /**
     * Height of one line of text id.
     */
    public static int textHeight(int id) {
        return lineHeight(fontOf(id));
    }

    /**
     * The font text id is set in.
     */
    public static int fontOf(int id) {
        return 0;
    }

    /**
     * The letter spacing of text id.
     */
    public static int spacing(int id) {
        return 0;
    }

    /**
     * Text id broken into rows of glyph indexes no wider than width, at spaces and line breaks.
     * With keep set the rows are also kept for drawTextBox.
     */
    public static byte[][] split(int id, int width, boolean keep) {
        String text = getString(id);
        int font = fontOf(id);
        Vector rows = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            int lineEnd = end;
            while (start < lineEnd && textWidth(text.substring(start, lineEnd), font, spacing(id)) > width) {
                int space = text.lastIndexOf(' ', lineEnd - 1);
                lineEnd = space > start ? space : lineEnd - 1;
            }
            if (lineEnd == start && start < end) {
                lineEnd = start + 1;
            }
            rows.addElement(glyphs(text.substring(start, lineEnd)));
            start = lineEnd < end && text.charAt(lineEnd) == ' ' ? lineEnd + 1 : lineEnd;
            if (start == end) {
                start = end + 1;
            }
        }
        byte[][] result = new byte[rows.size()][];
        rows.copyInto(result);
        if (keep) {
            kept.put(new Integer(id), result);
        }
        return result;
    }

    private static byte[] glyphs(String s) {
        byte[] row = new byte[s.length()];
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            int glyph = charIndex(s.charAt(i), 0);
            if (glyph >= 0) {
                row[n++] = (byte)glyph;
            }
        }
        byte[] result = new byte[n];
        System.arraycopy(row, 0, result, 0, n);
        return result;
    }

    private static String rowText(byte[] row) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < row.length; i++) {
            s.append(CHARS.charAt(row[i] & 0xff));
        }
        return s.toString();
    }

    private static int left(int x, int width, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - width / 2;
        }
        return (anchor & Graphics.RIGHT) != 0 ? x - width : x;
    }

    private static int top(int y, int height, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - height / 2;
        }
        return (anchor & Graphics.BOTTOM) != 0 ? y - height : y;
    }

    public static void drawChar(char c, int x, int y, int font, Graphics g) {
        g.setFont(fonts[font]);
        g.setColor(COLORS[font]);
        g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawString(String s, int x, int y, int font, int spacing, Graphics g, int anchor) {
        x = left(x, textWidth(s, font, spacing), anchor);
        y = top(y, lineHeight(font), anchor);
        for (int i = 0; i < s.length(); i++) {
            drawChar(s.charAt(i), x, y, font, g);
            x += charWidth(s.charAt(i), font) + spacing;
        }
    }

    public static void drawText(int id, int font, int x, int y, Graphics g, int anchor) {
        drawString(getString(id), x, y, font, spacing(id), g, anchor);
    }

    /**
     * Text id and sep in font, a space, then text valueId in valueFont, as one line: an option
     * with its value.
     */
    public static void drawText(int id, int font, String sep, int valueId, int valueFont, int x, int y, int spacing, int valueSpacing, Graphics g, int anchor) {
        drawPair(getString(id) + sep + " ", font, spacing, getString(valueId), valueFont, valueSpacing, x, y, g, anchor);
    }

    /**
     * Text id in font followed by suffix in suffixFont: the version line.
     */
    public static void drawTextWithSuffix(int id, int font, String suffix, int x, int y, int suffixFont, int spacing, Graphics g, int anchor) {
        drawPair(getString(id), font, spacing, suffix, suffixFont, spacing, x, y, g, anchor);
    }

    private static void drawPair(String a, int fontA, int spacingA, String b, int fontB, int spacingB, int x, int y, Graphics g, int anchor) {
        int widthA = textWidth(a, fontA, spacingA);
        x = left(x, widthA + textWidth(b, fontB, spacingB), anchor);
        y = top(y, Math.max(lineHeight(fontA), lineHeight(fontB)), anchor);
        drawString(a, x, y, fontA, spacingA, g, Graphics.TOP | Graphics.LEFT);
        drawString(b, x + widthA, y, fontB, spacingB, g, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws rows inside the box x, y, w, h, scrolled up by offset, lineSpacing pixels apart. The
     * anchor places the block of rows in the box and each row across it.
     */
    public static void drawRows(byte[][] rows, int offset, int x, int y, int w, int h, Graphics g, int anchor, int lineSpacing, int font, int spacing) {
        int pitch = lineHeight(font) + lineSpacing;
        int rowX = x;
        if ((anchor & Graphics.HCENTER) != 0) {
            rowX = x + w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            rowX = x + w;
        }
        int rowY = y - offset;
        int total = rows.length * pitch - lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            rowY = y + (h - total) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            rowY = y + h - total;
        }
        g.setClip(x, y, w, h);
        for (int i = 0; i < rows.length; i++, rowY += pitch) {
            if (rowY + pitch > y && rowY < y + h) {
                drawString(rowText(rows[i]), rowX, rowY, font, spacing, g, anchor & (Graphics.HCENTER | Graphics.RIGHT));
            }
        }
    }

    /**
     * Text id in the box, as split kept it or wrapped to the box's width.
     */
    public static void drawTextBox(int id, int font, int spacing, int x, int y, int w, int h, Graphics g, int anchor, int lineSpacing) {
        byte[][] rows = (byte[][])kept.get(new Integer(id));
        if (rows == null) {
            rows = split(id, w, false);
        }
        drawRows(rows, 0, x, y, w, h, g, anchor, lineSpacing, font, spacing);
    }

    /**
     * The lines from first on, in the box.
     */
    public static void drawLines(String[] lines, int first, int x, int y, int w, int h, Graphics g, int anchor, int lineSpacing, int font, int spacing) {
        byte[][] rows = new byte[lines.length - first][];
        for (int i = first; i < lines.length; i++) {
            rows[i - first] = glyphs(lines[i]);
        }
        drawRows(rows, 0, x, y, w, h, g, anchor, lineSpacing, font, spacing);
    }
}
