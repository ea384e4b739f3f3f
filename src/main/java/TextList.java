import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Layout state for LayoutThread and drawing of laid-out lines with ~ tags for TextPager
final class TextList {
    Font font;
    static Image[] images;
    int mode;
    String[] items;
    int maxWidth;
    int visibleRows;
    boolean selectable;
    int maxExtraSpaces = 3;
    StringBuffer lineBuffer = new StringBuffer();
    StringBuffer tempBuffer = new StringBuffer();
    StringBuffer spaceCounts = new StringBuffer();
    StringBuffer extraWidths = new StringBuffer();
    static StringBuffer spaceBuffer = new StringBuffer();
    Vector lines;
    Vector justifiedLines;
    Vector imageFlags;
    Vector imageHeights;
    String lastFit;
    boolean hasImage;

    TextList() {
        reset();
    }

    final void reset() {
        lines = new Vector();
        justifiedLines = new Vector();
        imageFlags = new Vector();
        imageHeights = new Vector();
        lineBuffer.setLength(0);
        tempBuffer.setLength(0);
        spaceCounts.setLength(0);
        extraWidths.setLength(0);
        lastFit = "";
        hasImage = false;
    }

    // Width of the raw string, tag characters included
    final int measure(String s) {
        return font.stringWidth(s);
    }

    // index-th value of a list written as " v0 v1 v2 ..."
    static final int valueAt(String list, int index) {
        int start = 0;
        for (int i = 0; i <= index; i++)
            start = list.indexOf(' ', start) + 1;
        int end = list.indexOf(' ', start);
        return Integer.parseInt(list.substring(start, end < 0 ? list.length() : end));
    }

    // Replaces the first count occurrences of find, left to right
    static final String replace(int count, String text, String find, String with) {
        StringBuffer sb = new StringBuffer();
        int from = 0;
        int at;
        // A count of 0 or less returns the text unchanged.
        while (count-- > 0 && (at = text.indexOf(find, from)) >= 0) {
            sb.append(text.substring(from, at)).append(with);
            from = at + find.length();
        }
        return sb.append(text.substring(from)).toString();
    }

    // Draws one laid-out line at top-left (x,y); font and colour set by tags carry over to the next line
    static final void drawText(String s, int x, int y, Graphics g) {
        int i = 0;
        while (true) {
            int t = s.indexOf('~', i);
            String run = s.substring(i, t < 0 ? s.length() : t);
            TextRenderer.drawText(run, x, y, g);
            // x advances by the width in the font in effect before the tag changes it.
            x += g.getFont().stringWidth(run);
            if (t < 0)
                return;
            Font f = g.getFont();
            // Tags are two characters; only c and p consume more.
            i = t + 2;
            switch (s.charAt(t + 1)) {
                case 'b':
                    // XOR toggles the style, so a second ~b turns bold off again.
                    g.setFont(Font.getFont(f.getFace(), f.getStyle() ^ Font.STYLE_BOLD, f.getSize()));
                    break;
                case 'u':
                    g.setFont(Font.getFont(f.getFace(), f.getStyle() ^ Font.STYLE_UNDERLINED, f.getSize()));
                    break;
                case 'd':
                    g.setFont(Font.getFont(f.getFace(), Font.STYLE_PLAIN, f.getSize()));
                    g.setColor(0x504A46);
                    break;
                case 'c':
                    // 8 chars, the last 6 are RRGGBB in hex ("0xRRGGBB" or "00RRGGBB")
                    g.setColor(Integer.parseInt(s.substring(t + 4, t + 10), 16));
                    // The next text starts after the 8 colour characters, for example "~c0xFF8000"
                    // gives 0xFF8000.
                    i = t + 10;
                    break;
                case 'p': {
                    // "~p:NNN:" picture NNN; the last ':' is cut when the tag ends the text
                    Image img = images[Integer.parseInt(s.substring(t + 3, t + 6))];
                    g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
                    x += img.getWidth();
                    i = Math.min(t + 7, s.length());
                    break;
                }
                default:
                    break;  // ~l: no visible effect
            }
        }
    }

    // Row of the selectable mode (never used by this game): drawn as plain text
    final void drawItem(String text, int x, int y, int rowMinusFirst, int row, int first, Graphics g) {
        // The selection arguments are ignored, so every row looks the same.
        drawText(text, x, y, g);
    }
}
