/*
 * Checks that leaving a level keeps the game and Continue brings it back. The player runs right
 * until the score reaches 60, stops, and x, score, health and the number of pickups left are
 * recorded. SOFT_LEFT goes to the menu and releases the level. FIRE on Continue, then SOFT_RIGHT
 * past the intro, must restore level 0 with all four values equal.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class ContinueTest {
    @Test
    public void leavingSavesAndContinueRestoresTheGame() {
        Host.startToMenu();
        Host.newGame();
        Host.press(Host.RIGHT);
        Host.waitFor("the coins", () -> Host.player().score >= 60);
        Host.release(Host.RIGHT);
        Host.waitFor("standing", () -> Host.player().grounded && Host.player().velX == 0);
        Player2 before = Host.player();
        int x = before.pixelX, score = before.score, health = before.health, items = 0;
        // Counts the first 100 pickup slots whose x is not -1979; getting the same count after
        // continuing shows that coins already taken stay taken.
        for (int i = 0; i < 100; i++)
            if (MainGameCanvas.level.pickups.posX[i] != -1979)
                items++;
        Host.key(Host.SOFT_LEFT);
        Host.waitFor("main menu", () -> MainGameCanvas.gameState == 4);
        assertNull(MainGameCanvas.level);

        Host.key(Host.FIRE);                             // Continue
        Host.waitFor("the saved level", () -> MainGameCanvas.gameState == 15);
        Host.key(Host.SOFT_RIGHT);
        Host.waitFor("play", () -> MainGameCanvas.gameState == 6);
        Player2 after = Host.player();
        assertEquals(x, after.pixelX);
        assertEquals(score, after.score);
        assertEquals(health, after.health);
        assertEquals(0, MainGameCanvas.level.levelNumber);
        int left = 0;
        for (int i = 0; i < 100; i++)
            if (MainGameCanvas.level.pickups.posX[i] != -1979)
                left++;
        assertEquals(items, left);
    }
}
