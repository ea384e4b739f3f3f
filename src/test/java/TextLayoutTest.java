/*
 * Lays out tagged text with a TextPager on the running game and checks the result. The title line
 * must stay whole, each body line measured without its tags must fit in dialogWidth minus 24, and
 * each line before the last must be justified close to that width. A second test checks that a
 * final newline, a final tilde and an unknown tag each give one line, and that a missing string
 * key gives null.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

// TextPager + LayoutThread + TextList: wrapping and justifying tagged text
public class TextLayoutTest {
    @BeforeClass
    public static void start() {
        Host.startToMenu();
    }

    @Test
    public void taggedTextIsWrappedAndJustifiedWithinTheBoxWithoutCountingTags() {
        TextPager pager = new TextPager();
        pager.textBuffer.append("~bTitle~b\nThe ~c00B04020quick~d brown fox jumps over the lazy dog and keeps on"
                + " running through the long grass of the meadow until the sun goes down");
        pager.init(200, true);
        Host.waitFor("layout", () -> MainGameCanvas.messageShown);
        TextList list = pager.textList;
        int width = MainGameCanvas.dialogWidth - 24;
        // The last two entries of lines are not counted as text lines.
        int lines = pager.lines.size() - 2;
        assertTrue(lines >= 3);
        assertEquals("~bTitle~b", pager.lines.elementAt(0));
        for (int i = 1; i < lines; i++) {
            String line = (String) pager.lines.elementAt(i);
            // The ~c alternative comes first so it removes its 8 following chars, e.g.
            // "~c00B04020quick~d" becomes "quick".
            String plain = line.replaceAll("~c.{8}|~.", "");
            assertTrue(line, list.measure(plain) <= width);
            // The last line is exempt because it is not justified.
            if (i < lines - 1)
                assertTrue("justified: " + line, list.measure(plain) > width - list.measure("  ") * 4);
        }
        assertEquals(1, pager.pageCount);
        // Index 1 of the space-separated values " 2 -1 4" is -1.
        assertEquals(-1, TextList.valueAt(" 2 -1 4", 1));
        // Only the first 2 single spaces are widened, so "c d" keeps its one space.
        assertEquals("a  b  c d", TextList.replace(2, "a b c d", " ", "  "));
        pager.release();
        assertFalse(MainGameCanvas.messageShown);
    }

    @Test
    public void aFinalNewlineAFinalTildeAndAnUnknownTagAreLaidOutOnceAndAMissingStringIsNull() {
        // Each pair holds the input and the line it should produce once trimmed; "Wait~" keeps its
        // tilde as text.
        String[][] texts = {{"Hello ~x world\n", "Hello ~x world"}, {"Wait~", "Wait~"}};
        for (String[] text : texts) {
            TextPager pager = new TextPager();
            pager.textBuffer.append(text[0]);
            pager.init(200, true);
            Host.waitFor("layout of " + text[0], () -> MainGameCanvas.messageShown);
            assertEquals(1, pager.lines.size() - 2);
            assertEquals(text[1], ((String) pager.lines.elementAt(0)).trim());
            pager.release();
        }
        assertNull(TextRenderer.getString("no such key"));
    }
}
