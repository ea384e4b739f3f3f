/*
 * Text helpers: a small system font and line height set once, string drawing at a given point,
 * centered or at a fixed offset in the clip, digit drawing from an image strip, and reading text
 * resources. readResourceText reads a whole resource and decodes it as UTF-8, while getString
 * looks keys up in the binary table /s.b through readStringTable and caches the hits.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// String/text utility functions
final class TextRenderer {
    static Font font;
    static int lineHeight;

    static {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Line height is the baseline offset plus 2 pixels.
        lineHeight = font.getBaselinePosition() + 2;
    }

    /**
     * Holds only keys found in /s.b, so a missing key is read from the file again on every call.
     */
    private static Hashtable cache = new Hashtable();

    static final int textWidth(String s) { return font.stringWidth(s); }

    static final void drawText(String s, int x, int y, Graphics g) {
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static final void drawCentered(String s, int y, Graphics g) {
        // Centers within the current clip, e.g. clip x 0, width 240 and text 100 wide draw at x
        // 70.
        drawText(s, g.getClipX() + (g.getClipWidth() - font.stringWidth(s)) / 2, y, g);
    }

    static final void drawLeftAligned(String s, int y, Graphics g) {
        drawText(s, g.getClipX() + 3, y, g);
    }

    static final void drawDigits(String s, int x, int y, Graphics g) {
        Image img = GameAssets.images[0];
        for (int i = 0; i < s.length(); i++) {
            // Index into the glyph strip in image 0, 8 pixels per glyph; any other character just
            // advances 3 pixels.
            int digit = "1234567890x/".indexOf(s.charAt(i));
            if (digit < 0) { x += 3; continue; }
            // Clips to one 8 by 10 cell and shifts the strip left so the wanted glyph lands in it,
            // e.g. '3' has index 2 and draws the strip at x - 16; the clip is left on the last
            // cell after the call.
            g.setClip(x, y, 8, 10);
            g.drawImage(img, x - digit * 8, y, Graphics.TOP | Graphics.LEFT);
            x += 9;
        }
    }

    // Decodes UTF-8 bytes (up to three-byte sequences) to chars, skipping the byte order mark
    private static String decodeUtf8(byte[] bytes) {
        int len = bytes.length;
        char[] out = new char[len];
        int c, n = 0, i = 0;
        while (i < len) {
            c = bytes[i++] & 0xFF;
            if (c >= 0x80) {
                // Lead bytes below 0xE0 take one continuation byte and higher ones two, e.g. E2 82
                // AC gives 0x20AC; the output never has more chars than the input has bytes.
                if (c < 0xE0) {
                    int c2 = bytes[i++] & 0x3F;
                    c = ((c & 0x1F) << 6) | c2;
                } else {
                    int c2 = bytes[i++] & 0x3F;
                    int c3 = bytes[i++] & 0x3F;
                    c = ((c & 0xF) << 12) | (c2 << 6) | c3;
                    if (c == 0xFEFF) continue;  // skip BOM
                }
            }
            out[n++] = (char) c;
        }
        return new String(out, 0, n);
    }

    static final boolean readResourceText(String path, StringBuffer sb) {
        boolean ok = false;
        sb.setLength(0);
        InputStream is = null;
        try {
            is = App.resourceClass.getResourceAsStream(path);
            InputStreamReader reader = new InputStreamReader(is);
            // Reads characters one at a time with the reader's default encoding.
            for (int c = reader.read(); c != -1; c = reader.read())
                sb.append((char) c);
            ok = true;
            App.collectGarbage();
        } catch (Throwable t) {
        } finally {
            if (is != null) {
                try { is.close(); } catch (Throwable t) {}
            }
        }
        // Runs even after a failed read, on whatever was appended, and the result replaces the
        // buffer's contents.
        String text = decodeUtf8(sb.toString().getBytes());
        sb.setLength(0);
        sb.append(text);
        App.collectGarbage();
        return ok;
    }

    static final String readStringTable(String key) {
        InputStream is = null;
        try {
            is = App.resourceClass.getResourceAsStream("/s.b");
            DataInputStream dis = new DataInputStream(is);
            int count = dis.readInt();
            int i = 0;
            while (i < count) {
                String k = dis.readUTF();
                String v = dis.readUTF();
                i++;
                if (k.equals(key)) {
                    // Returns the trimmed value of the first matching key; null comes back when
                    // the key is absent or the read fails.
                    return v.trim();
                }
            }
        } catch (Throwable t) {
        } finally {
            if (is != null) {
                try { is.close(); } catch (Throwable t) {}
            }
        }
        return null;
    }

    static final String getString(String key) {
        if (cache.containsKey(key))
            return (String) cache.get(key);
        String val = readStringTable(key);
        if (val != null)
            cache.put(key, val);
        return val;
    }
}
