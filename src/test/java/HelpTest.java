/*
 * Opens help, three entries right on the menu, and pages through "/ins.d". DOWN moves one page, UP
 * moves back one, and FIRE returns to the menu with messageBox cleared.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class HelpTest {
    @Test
    public void helpPagesForwardAndBackAndReturnsToTheMenu() {
        Host.startToMenu();
        for (int i = 0; i < 3; i++)
            Host.key(Host.RIGHT);
        Host.key(Host.FIRE);
        Host.waitFor("help text", () -> MainGameCanvas.gameState == 11 && MainGameCanvas.messageShown);
        TextPager help = MainGameCanvas.messageBox;
        assertEquals("/ins.d", help.path);
        assertTrue(help.pageCount >= 2);
        Host.key(Host.DOWN);
        assertEquals(1, help.currentPage);
        // Starting from page 1, pageCount more DOWN presses go past the end, so the assert shows
        // paging stops at the last page (pageCount - 1).
        for (int i = 0; i < help.pageCount; i++)
            Host.key(Host.DOWN);
        assertEquals(help.pageCount - 1, help.currentPage);
        Host.key(Host.UP);
        assertEquals(help.pageCount - 2, help.currentPage);
        Host.key(Host.FIRE);
        Host.waitFor("main menu", () -> MainGameCanvas.gameState == 4);
        assertNull(MainGameCanvas.messageBox);
    }
}
