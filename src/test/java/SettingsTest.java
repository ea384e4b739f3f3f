/*
 * Changes music, effects and vibration in settings and leaves to save them. It then runs startApp
 * again with gameCanvas cleared, and checks that the values are read back at that start, by the
 * time the sound prompt appears.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class SettingsTest {
    @Test
    public void changedSettingsAreSavedAndRestoredAtTheNextStart() {
        Host.startToMenu();
        assertEquals(0, SoundManager.musicVolume);
        Host.key(Host.RIGHT);
        Host.key(Host.RIGHT);
        Host.key(Host.FIRE);
        Host.waitFor("settings", () -> MainGameCanvas.gameState == 8);
        // Each UP raises music one step, from 0 to 30 to 70. RIGHT moves to the next setting,
        // where one DOWN takes effects from 0 to 100.
        Host.key(Host.UP);                  // music 0 -> 30
        Host.key(Host.UP);                  // 30 -> 70
        Host.key(Host.RIGHT);
        Host.key(Host.DOWN);                // effects 0 -> 100
        Host.key(Host.RIGHT);
        Host.key(Host.UP);                  // vibration on -> off
        assertEquals(70, SoundManager.musicVolume);
        assertEquals(100, SoundManager.sfxVolume);
        assertFalse(SoundManager.vibrateEnabled);
        Host.key(Host.RIGHT);
        Host.key(Host.FIRE);                // back: saved
        Host.waitFor("main menu", () -> MainGameCanvas.gameState == 4);

        // the next start reads record store "A"
        MainMidlet.gameCanvas = null;
        MainMidlet.instance.startApp();
        Host.waitFor("sound prompt", () -> MainGameCanvas.gameState == 21);
        assertEquals(70, SoundManager.musicVolume);
        assertTrue(SoundManager.musicEnabled);
        assertEquals(100, SoundManager.sfxVolume);
        assertTrue(SoundManager.soundEnabled);
        assertFalse(SoundManager.vibrateEnabled);
    }
}
