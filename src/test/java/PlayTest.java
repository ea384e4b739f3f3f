/*
 * Four tests on level 0 share one game started in setup, so each one inherits the health, score
 * and keys left by the others. JUnit does not fix their order, so each test places the player
 * itself with putPlayer.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

// Play on level 0: an enemy that hurts and dies, a key, its door and the linked door, a sign, a long fall
public class PlayTest {
    @BeforeClass
    public static void start() {
        Host.startToMenu();
        Host.newGame();
    }

    @Test
    public void anEnemyHurtsOnContactAndDiesFromAnAttackForPoints() {
        Enemies enemies = MainGameCanvas.level.enemies;
        Player2 player = Host.player();
        int health = player.health;
        Host.putPlayer(enemies.x[0] - 60);
        Host.press(Host.RIGHT);
        Host.waitFor("contact", () -> player.health < health);
        Host.release(Host.RIGHT);
        // Moving away and waiting for grounded ends the contact. The attack then comes from 10
        // pixels left of the enemy, facing right.
        Host.putPlayer(enemies.x[0] - 100);                     // off its patrol: bounced on it, the player never lands
        Host.waitFor("landing", () -> player.grounded);
        int score = player.score;
        player.direction = 1;
        Host.putPlayer(enemies.x[0] - 10);
        Host.key(Host.FIRE);
        Host.waitFor("the kill", () -> player.enemiesDefeated == 1);
        // Compared with >= because the score may rise by more than getPoints during the wait.
        assertTrue(player.score >= score + enemies.getPoints(0));
    }

    @Test
    public void theKeyOpensItsDoorWhichLeadsToTheLinkedDoor() {
        Player2 player = Host.player();
        Host.putPlayer(732);
        Host.key(Host.DOWN);
        Host.pause(200);
        // DOWN at 732 without the key must leave the player in place. After the key is taken from
        // the ledge at 492, 239, the same door moves them to 37 * 24 + 12 = 900.
        assertEquals("locked without the key", 732, player.pixelX);
        Host.putPlayer(492, 239);                               // the key on the ledge
        Host.waitFor("the key", () -> player.keys[0] == 1);
        Host.putPlayer(732);
        Host.key(Host.DOWN);
        Host.waitFor("the linked door", () -> player.pixelX == 37 * 24 + 12);
    }

    @Test
    public void aSignShowsItsText() {
        Host.putPlayer(84);
        Host.waitFor("the sign in reach", () -> MainGameCanvas.level.entities.touchedNpc != -1979);
        Host.key(Host.DOWN);
        Host.waitFor("the sign's text", () -> MainGameCanvas.messageShown);
        assertEquals("/1.d", MainGameCanvas.messageBox.path);
        Host.key(Host.FIRE);
        Host.waitFor("play", () -> !MainGameCanvas.messageShown);
    }

    @Test
    public void aLongFallHurts() {
        Player2 player = Host.player();
        int health = player.health;
        Host.putPlayer(600, 100);
        Host.waitFor("landing", () -> player.pixelY == 287 && player.grounded);
        assertEquals(health - 6, player.health);
    }
}
