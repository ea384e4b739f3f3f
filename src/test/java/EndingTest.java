import javax.microedition.lcdui.Display;

import org.junit.Test;

import static org.junit.Assert.*;

public class EndingTest {
    @Test
    public void theBossEndsLevelFiveAndTheFinalEnemyRunsTheEndingToFinishGame() {
        Host.startToMenu();
        Host.newGame();
        MainGameCanvas.level.levelNumber = 4;
        Host.finishLevel();                              // level 4 done: level 5
        defeatTheBoss();
        assertEquals("/201.d", MainGameCanvas.messageBox.path);
        Host.key(Host.FIRE);
        Host.waitFor("level 5's results", () -> MainGameCanvas.gameState == 7);
        // The results screen already carries the next level's number, 6.
        assertEquals(6, MainGameCanvas.level.levelNumber);

        MainGameCanvas.level.levelNumber = 10;           // from here on to level 10
        // FIRE is pressed only once resultsTimer is 0, as in Host.finishLevel.
        Host.waitFor("all rows", () -> MainGameCanvas.level.resultsTimer == 0);
        Host.key(Host.FIRE);
        Host.playAfterTheIntro();
        assertEquals(10, MainGameCanvas.level.levelNumber);
        defeatTheBoss();
        assertEquals("/end1.d", MainGameCanvas.messageBox.path);
        // The boss of level 10 gives "/end1.d" and starts the ending, where level 5's gave
        // "/201.d".
        assertTrue(MainGameCanvas.level.endingActive);
        Host.key(Host.FIRE);                             // the cutscene
        Host.waitFor("the ending text", () -> MainGameCanvas.messageShown && "/end2.d".equals(MainGameCanvas.messageBox.path));
        assertFalse(MainGameCanvas.level.endingActive);
        Host.key(Host.FIRE);
        // The finished game shows the score screen in mode 2, the same mode HighScoreTest checks
        // first.
        Host.waitFor("finishGame", () -> Display.getDisplay(MainMidlet.instance).getCurrent() instanceof NetClient);
        assertEquals(2, ((NetClient) Display.getDisplay(MainMidlet.instance).getCurrent()).mode);
    }

    // the player's staff from full health, from the boss's back: from the floor while the boss is down, and jumping
    // from a ledge once it is up; kept alive, but the boss's hit points and state are its own
    private static void defeatTheBoss() {
        Enemies enemies = MainGameCanvas.level.enemies;
        // Slot 0 must hold kind 31; every reading below is from slot 0.
        assertEquals(31, enemies.kind[0]);
        Host.putPlayer(enemies.x[0] - 100);
        Host.waitFor("the boss speaks", () -> MainGameCanvas.messageShown);
        assertEquals("/200.d", MainGameCanvas.messageBox.path);
        Host.key(Host.FIRE);
        Host.waitFor("the fight", () -> !MainGameCanvas.messageShown);
        Player2 player = Host.player();
        boolean wasUp = false;
        // Ends when a message shows, the boss's closing text. With at least 300 ms per attack, 600
        // tries is over three minutes.
        for (int tries = 0; !MainGameCanvas.messageShown; tries++) {
            assertTrue("the boss outlasted 600 tries", tries < 600);
            // A smaller y is higher, so the boss is up while above its home y.
            boolean up = enemies.y[0] < enemies.homeY[0];
            wasUp |= up;
            int center = enemies.x[0] + enemies.halfWidth[0];      // where a blow strikes it, as Enemies reckons
            // Outside state 2 the center moves by width minus sprite width: left when facing 0,
            // right when facing 1.
            if (enemies.state[0] != 2) {
                center += (enemies.width[0] - GameAssets.sprites[31].getWidth()) * (enemies.facing[0] == 0 ? -1 : 1);
            }
            byte facing = enemies.facing[0];                        // at its back, facing its way
            // 17 pixels from the center, on the side away from the way it faces.
            int x = facing == 0 ? center + 17 : center - 17;
            if (enemies.state[0] == 7) {
                x += facing == 0 ? -16 : 16;                        // it flies on while the player jumps
            }
            // When up, the player goes on the ledge at y 239, so collisionAtPixel must return 2 at
            // (x, 250).
            if (facing == 1 && enemies.state[0] >= 9 || up && MainGameCanvas.level.collisionAtPixel(x, 250) != 2) {
                Host.pause(50);                  // attacking, it blocks a blow from its left; or no ledge there: wait
                continue;
            }
            player.direction = facing;
            // 40 invincibility ticks keep the player alive through the try without touching the
            // boss.
            player.invincibilityTicks = 40;
            Host.putPlayer(x, up ? 239 : 287);
            if (up) {
                Host.waitFor("on the ledge", () -> player.grounded);
                // UP on the ledge is the jump the attack needs.
                Host.key(Host.UP);
            }
            Host.key(Host.FIRE);
            Host.pause(300);
        }
        // The boss must have risen at least once, so the ledge attack was tried.
        assertTrue(wasUp);
    }
}
