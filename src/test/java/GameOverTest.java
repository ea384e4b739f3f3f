/*
 * Sets the player to one life and one health, puts them 40 pixels left of the first enemy and
 * walks right into it. Game over must load its image and leave no store "B"; FIRE must then reach
 * the menu with the image released.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class GameOverTest {
    @Test
    public void losingTheLastLifeShowsGameOverThenTheMenu() {
        Host.startToMenu();
        Host.newGame();
        Player2 player = Host.player();
        player.lives = 1;
        player.health = 1;
        Host.putPlayer(MainGameCanvas.level.enemies.x[0] - 40);
        Host.press(Host.RIGHT);
        Host.waitFor("game over", () -> MainGameCanvas.gameState == 17);
        Host.release(Host.RIGHT);
        assertNotNull(GameAssets.gameOverImage);
        assertFalse(MainGameCanvas.storeExists("B"));
        Host.key(Host.FIRE);
        Host.waitFor("main menu", () -> MainGameCanvas.gameState == 4);
        assertNull(GameAssets.gameOverImage);
    }
}
