import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

// Rules the levels rest on: door lookup and pairing, enemy damage and kills
public class RulesTest {
    @BeforeClass
    public static void start() {
        Host.startToMenu();
        // A fresh GameWorld with no level played; each test fills the tables it needs by hand.
        MainGameCanvas.level = new GameWorld();
    }

    @Test
    public void doorsAreFoundUnderThePlayerAndPairedByTheirIds() {
        EntityTable objects = new EntityTable();
        // After clear, only the slots filled below take part.
        MainGameCanvas.clear(objects.posX);
        // two linked doors in the level (ids 1 -> 2 and 2 -> 1) and a door to another level with id 2
        int[][] doors = {{100, 1, 2, 0}, {400, 2, 1, 0}, {700, 2, 1, 5}};
        for (int i = 0; i < doors.length; i++) {
            objects.posX[i] = doors[i][0];
            objects.posY[i] = 100;
            objects.width[i] = 24;
            objects.height[i] = 48;
            // Slot 3, kind '5' at x 130, lies within door 0's x range and must not be taken for a
            // door.
            objects.kind[i] = '8';
            objects.group[i] = (byte) doors[i][1];
            objects.targetGroup[i] = (byte) doors[i][2];
            // A timer of 5 puts the third door in another level; 0 keeps it in this one.
            objects.timer[i] = (byte) doors[i][3];
        }
        objects.posX[3] = 130;
        objects.kind[3] = '5';
        // Door 0 spans x 100 to 123 and y 100 to 147, so (112, 147) is inside; x 160 is in no
        // door.
        assertEquals(0, objects.findDoorAt(112, 147));
        assertEquals(-1, objects.findDoorAt(160, 147));
        assertEquals(1, objects.findLinkedDoor(0));
        // Door 0's target is group 2: door 1, not door 2, which leads to another level.
        assertEquals(0, objects.findLinkedDoor(1));
        objects.targetGroup[0] = 3;
        // No door has group 3.
        assertEquals(-1, objects.findLinkedDoor(0));
    }

    @Test
    public void hitsCostHitPointsAndAKillCountsAndKnocksTheEnemyOff() {
        Enemies enemies = MainGameCanvas.level.enemies;
        enemies.kind[0] = 26;
        enemies.hitPoints[0] = Enemies.maxHitPoints((char) 26);
        // Kind 26 has 2 hit points and is worth 40; stunCounter -100 brings that to 20.
        assertEquals(2, enemies.hitPoints[0]);
        assertEquals(40, enemies.getPoints(0));
        enemies.stunCounter[0] = -100;
        assertEquals(20, enemies.getPoints(0));

        enemies.onHit(0, 1, 1);
        assertEquals(1, enemies.hitPoints[0]);
        // One point off leaves it alive, in state 3.
        assertEquals(3, enemies.state[0]);
        int kills = MainGameCanvas.level.player.enemiesDefeated;
        enemies.onHit(0, 1, 0);
        assertEquals(kills + 1, MainGameCanvas.level.player.enemiesDefeated);
        assertEquals(0, enemies.state[0]);
        // The kill puts it in state 0 at speed -48.
        assertEquals(-48, enemies.speed[0]);
        // an overkill of a full kind weight leaves only dust
        enemies.hitPoints[0] = 1;
        // 3 damage on 1 hit point gives state 1.
        enemies.onHit(0, 3, 1);
        assertEquals(1, enemies.state[0]);
    }

    @Test
    public void anEnemyOrTheBossFiringWhileEveryProjectileSlotIsTakenFiresNothing() {
        GameWorld world = MainGameCanvas.level;
        Enemies enemies = world.enemies;
        MainGameCanvas.clear(enemies.fixedX);
        java.util.Arrays.fill(world.projectiles.fixedX, 0); // every projectile slot taken
        // the archer's two arrows (kind 29, timer 8 and 3), the boss's throws (states 21, 22) and its ring (state 23)
        int[][] shooters = {{29, 9, 9}, {29, 9, 4}, {31, 21, 9}, {31, 22, 9}, {31, 23, 46}};
        int state = MainGameCanvas.gameState;
        MainGameCanvas.gameState = 22;                     // the game loop idles; this thread runs the enemies' tick
        try {
            // Each row is kind, state and timer.
            for (int[] s : shooters) {
                enemies.fixedX[0] = 100 << 4;
                enemies.kind[0] = (char) s[0];
                enemies.state[0] = (byte) s[1];
                enemies.timer[0] = (byte) s[2];
                enemies.width[0] = 48;
                enemies.stunCounter[0] = 0;
                enemies.canHitPlayer[0] = false;
                enemies.updateEntities();
                // The timer still counts down by one although nothing is fired.
                assertEquals(s[2] - 1, enemies.timer[0]);
            }
        } finally {
            // Restored in finally so the game loop runs again for later tests.
            MainGameCanvas.gameState = state;
        }
        // spawn gives -1 while every slot is taken.
        assertEquals(-1, world.projectiles.spawn(0, 0, 0, 1));
    }
}
