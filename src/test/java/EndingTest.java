import javax.microedition.lcdui.Display;

import org.junit.Test;

import static org.junit.Assert.*;

public class EndingTest {
    @Test
    public void defeatingTheFinalEnemyRunsTheEndingToFinishGame() {
        Host.startToMenu();
        Host.newGame();
        MainGameCanvas.level.spawnTick = 9;
        Host.finishLevel();                              // level 9 done: level 10
        assertEquals(10, MainGameCanvas.level.spawnTick);

        Enemies enemies = MainGameCanvas.level.itemManager;
        assertEquals(31, enemies.kind[0]);
        Host.putPlayer(enemies.x[0] - 100);
        Host.waitFor("the final enemy speaks", () -> MainGameCanvas.messageShown);
        assertEquals("/200.d", MainGameCanvas.messageBox.title);
        Host.key(Host.FIRE);
        Host.waitFor("the fight", () -> !MainGameCanvas.messageShown);
        Player2 player = Host.player();
        while (!MainGameCanvas.messageShown) {
            enemies.hitPoints[0] = 1;
            player.direction = (byte) (player.pixelX < enemies.x[0] + enemies.halfWidth[0] ? 1 : 0);
            player.invincibilityTicks = 40;
            Host.putPlayer(enemies.x[0] + enemies.halfWidth[0] + (player.direction == 1 ? -17 : 17));
            Host.key(Host.FIRE);
            Host.pause(300);
        }
        assertEquals("/end1.d", MainGameCanvas.messageBox.title);
        assertTrue(MainGameCanvas.level.isLoaded);
        Host.key(Host.FIRE);                             // the cutscene
        Host.waitFor("the ending text", () -> MainGameCanvas.messageShown && "/end2.d".equals(MainGameCanvas.messageBox.title));
        assertFalse(MainGameCanvas.level.isLoaded);
        Host.key(Host.FIRE);
        Host.waitFor("finishGame", () -> Display.getDisplay(MainMidlet.instance).getCurrent() instanceof NetClient);
        assertEquals(2, ((NetClient) Display.getDisplay(MainMidlet.instance).getCurrent()).mode);
    }
}
