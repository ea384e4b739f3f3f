/*
 * Starts level 0 and checks a landing at y 287 with three lives, then SOFT_LEFT leaves and saves
 * "B". With a save present, New game asks a question in state 23, whose text is string "40" plus a
 * space. SOFT_RIGHT backs out and keeps the save; SOFT_LEFT accepts, deletes "B" and opens level
 * 0's intro.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class NewGameTest {
    @Test
    public void newGameStartsLevel0AndAsksBeforeItOverwritesASave() {
        Host.startToMenu();
        Host.newGame();
        assertEquals(0, MainGameCanvas.level.levelNumber);
        Host.waitFor("landing", () -> Host.player().grounded);
        assertEquals(287, Host.player().pixelY);
        assertEquals(3, Host.player().lives);

        Host.key(Host.SOFT_LEFT);                        // leave: the game is saved
        Host.waitFor("main menu", () -> MainGameCanvas.gameState == 4);
        assertTrue(MainGameCanvas.storeExists("B"));
        Host.key(Host.RIGHT);                            // Continue -> New game
        Host.key(Host.FIRE);
        Host.waitFor("the question", () -> MainGameCanvas.gameState == 23);
        assertEquals(TextRenderer.getString("40") + " ", MainGameCanvas.messageBox.textBuffer.toString());
        Host.key(Host.SOFT_RIGHT);                       // back
        Host.waitFor("main menu", () -> MainGameCanvas.gameState == 4);
        assertTrue(MainGameCanvas.storeExists("B"));
        // The cursor is still on New game after backing out, so FIRE alone asks the question
        // again.
        Host.key(Host.FIRE);
        Host.waitFor("the question", () -> MainGameCanvas.gameState == 23);
        Host.key(Host.SOFT_LEFT);                        // yes
        Host.waitFor("level intro", () -> MainGameCanvas.gameState == 15);
        assertFalse(MainGameCanvas.storeExists("B"));
        assertEquals(0, MainGameCanvas.level.levelNumber);
    }
}
