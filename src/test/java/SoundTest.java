/*
 * Walks the game from the sound prompt, where no music player exists, into settings by key presses
 * and raises the music and effects levels from 0 to 30. It then checks that title music starts
 * only after that, and that starting a level swaps in a new player and closes the title one. The
 * current player is read by reflection from SoundManager's private static musicPlayer.
 */
import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.*;

public class SoundTest {
    /**
     * Returns null while no player exists; a reflection failure becomes an AssertionError, so the
     * test fails instead of passing a checked exception on.
     */
    static Player music() {
        try {
            Field f = SoundManager.class.getDeclaredField("musicPlayer");
            f.setAccessible(true);
            return (Player) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void titleMusicPlaysOnlyWhenTheSettingsTurnItOn() {
        Host.startToMenu();                 // sound off at the prompt
        assertNull(music());
        // Two RIGHT presses and then FIRE pick the menu entry that leads to state 8, which this
        // test waits on as settings.
        Host.key(Host.RIGHT);
        Host.key(Host.RIGHT);
        Host.key(Host.FIRE);
        Host.waitFor("settings", () -> MainGameCanvas.gameState == 8);
        Host.key(Host.UP);                  // music 0 -> 30
        Host.key(Host.RIGHT);
        Host.key(Host.UP);                  // effects 0 -> 30, a sample plays
        assertTrue(SoundManager.soundEnabled);
        Host.key(Host.RIGHT);
        Host.key(Host.RIGHT);
        Host.key(Host.FIRE);
        // Both checks are needed because the player can exist before it reaches STARTED.
        Host.waitFor("title music", () -> music() != null && music().getState() == Player.STARTED);
        assertEquals(4, MainGameCanvas.gameState);
        // Kept now because music() will return the level's player once the level starts.
        Player title = music();
        Host.key(Host.LEFT);                // from Settings back to New game
        Host.key(Host.LEFT);
        Host.key(Host.FIRE);                // the level's music replaces the title's
        Host.waitFor("level music", () -> music() != null && music() != title);
        // The close is awaited rather than asserted at once, since it can lag behind the new
        // player appearing.
        Host.waitFor("the title music closed", () -> title.getState() == Player.CLOSED);
    }
}
