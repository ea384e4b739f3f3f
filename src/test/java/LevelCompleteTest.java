/*
 * Enters level 0's exit door with DOWN and follows the results into level 1. levelNumber already
 * reads 1 on the results screen, with itemTotal 1. FIRE, once every row is shown, opens the
 * "/101.d" intro, and level 1 in play is 1680 pixels wide.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class LevelCompleteTest {
    @Test
    public void theExitDoorShowsTheResultsAndThenTheNextLevelPlays() {
        Host.startToMenu();
        Host.newGame();
        Host.putPlayer(56 * 24 + 12);                    // level 0's exit door
        Host.key(Host.DOWN);
        Host.waitFor("results", () -> MainGameCanvas.gameState == 7);
        assertEquals(1, MainGameCanvas.level.levelNumber);
        assertEquals(1, Host.player().itemTotal);       // level 0's treasure count
        Host.waitFor("all rows", () -> MainGameCanvas.level.resultsTimer == 0);
        Host.key(Host.FIRE);
        Host.waitFor("level 1 intro", () -> MainGameCanvas.gameState == 15 && MainGameCanvas.messageShown);
        assertEquals("/101.d", MainGameCanvas.messageBox.path);
        Host.key(Host.FIRE);
        Host.key(Host.SOFT_RIGHT);
        Host.waitFor("level 1", () -> MainGameCanvas.gameState == 6);
        assertEquals(1680, MainGameCanvas.level.mapPixelWidth);
    }
}
