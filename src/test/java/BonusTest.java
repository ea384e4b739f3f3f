/*
 * Checks a round trip through a bonus stage. After level 0 is finished, the player is put on level
 * 1's bonus door and DOWN enters stage 11 at its own door (x 3 * 24 + 12 = 84), where a store "l1"
 * must exist. DOWN there returns to level 1 at the bonus door (x 228). A key set before leaving
 * must still be held at each stop.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class BonusTest {
    @Test
    public void aBonusDoorLeadsIntoItsStageAndTheDoorBackReturnsToTheSpotWithTheInventoryKept() {
        Host.startToMenu();
        Host.newGame();
        Host.finishLevel();                              // level 0 done: level 1
        Player2 player = Host.player();
        player.keys[2] = 1;                             // a key in the inventory
        int score = player.score;

        Host.putPlayer(9 * 24 + 12);                     // level 1's bonus door
        Host.key(Host.DOWN);
        Host.waitFor("bonus stage 11", () -> MainGameCanvas.gameState == 6 && MainGameCanvas.level.levelNumber == 11);
        Host.waitFor("at its door", () -> Host.player().pixelX == 3 * 24 + 12);
        assertEquals(1, Host.player().keys[2]);
        assertTrue(MainGameCanvas.storeExists("l1"));
        // Score earned inside the stage; the final assert expects these 500 points still counted
        // after the return to level 1.
        Host.player().score += 500;

        Host.key(Host.DOWN);                             // the door back
        Host.waitFor("level 1 again", () -> MainGameCanvas.gameState == 6 && MainGameCanvas.level.levelNumber == 1);
        Host.waitFor("at the bonus door", () -> Host.player().pixelX == 9 * 24 + 12);
        assertEquals(1, Host.player().keys[2]);
        assertEquals(score + 500, Host.player().score);
    }
}
