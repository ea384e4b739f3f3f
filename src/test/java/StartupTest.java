/*
 * Boots the MIDlet headlessly inside the test's own JVM and follows startup, reading the game's
 * static fields directly. It expects the sound prompt in state 21, one record in store "A" and a
 * splash image. Declining sound with the right soft key should lead to the logo in state 18 and
 * then the menu in state 4, with assets loaded and the dialog width set.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.*;

public class StartupTest {
    @Test
    public void startWritesDefaultSettingsShowsSplashAndLogoAndReachesTheMenu() throws Exception {
        // Loading the game with the system class loader makes these static fields the same ones
        // the game writes.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "MainMidlet"});
        Host.waitFor("sound prompt", () -> MainGameCanvas.gameState == 21);
        // With false, the open fails if startup did not create store "A".
        RecordStore settings = RecordStore.openRecordStore("A", false);
        assertEquals(1, settings.getNumRecords());
        settings.closeRecordStore();
        assertNotNull(MainGameCanvas.splashImage);
        // Declining at the prompt leaves music off.
        Host.key(Host.SOFT_RIGHT);
        assertFalse(SoundManager.musicEnabled);
        Host.waitFor("logo screen", () -> MainGameCanvas.gameState == 18);
        assertNotNull(GameAssets.logoImage);
        Host.waitFor("main menu", () -> MainGameCanvas.gameState == 4);
        assertTrue(GameAssets.loaded);
        // The expected width is 212, that is 240 less 28.
        assertEquals(240 - 28, MainGameCanvas.dialogWidth);
        assertNotNull(GameAssets.images[131]);
        assertNotNull(GameAssets.sprites[12]);
    }
}
