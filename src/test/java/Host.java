import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertTrue;

// Test helper: MainMidlet started in MicroEmulator's headless host, keys pressed through its event queue
final class Host {
    /**
     * The host's key codes are negative: arrows, FIRE and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    // starts the MIDlet and answers the sound prompt with "off"; returns at the main menu
    static void startToMenu(String... jad) {
        // With the system class loader, the tests read the same static fields the MIDlet runs on.
        String[] args = {"--appclassloader", "system", "MainMidlet"};
        String[] all = new String[args.length + jad.length];
        System.arraycopy(args, 0, all, 0, args.length);
        // Extra arguments, such as a JAD, go after the MIDlet class name.
        System.arraycopy(jad, 0, all, args.length, jad.length);
        org.microemu.app.Headless.main(all);
        waitFor("sound prompt", () -> MainGameCanvas.gameState == 21);
        key(SOFT_RIGHT);
        waitFor("splash", () -> MainGameCanvas.gameState == 2);
        key(FIRE);
        waitFor("main menu", () -> MainGameCanvas.gameState == 4);
    }

    // New game from the main menu: the intro, then level 0 in play
    static void newGame() {
        key(FIRE);
        playAfterTheIntro();
    }

    // the current level ends: its results, then the next level's intro and play
    static void finishLevel() {
        // Setting exitCountdown to -1 is what ends the level here, without reaching the exit door.
        player().exitCountdown = -1;
        waitFor("results", () -> MainGameCanvas.gameState == 7);
        waitFor("all rows", () -> MainGameCanvas.level.resultsTimer == 0);
        key(FIRE);
        playAfterTheIntro();
    }

    static void playAfterTheIntro() {
        waitFor("level intro", () -> MainGameCanvas.gameState == 15 && MainGameCanvas.messageShown);
        // FIRE closes the intro text, then SOFT_RIGHT starts play.
        key(FIRE);
        key(SOFT_RIGHT);
        waitFor("play", () -> MainGameCanvas.gameState == 6);
    }

    static Player2 player() {
        return MainGameCanvas.level.player;
    }

    // puts the player at x, y (feet), the camera with it
    static void putPlayer(int x, int y) {
        MainGameCanvas.level.camX = -1;
        // move takes 1/16-pixel units, so x << 4: x 100 is 1600.
        player().move(x << 4, y << 4, false);
    }

    // on the floor of the level
    static void putPlayer(int x) {
        // 287 is the feet y on the floor; NewGameTest checks it after landing.
        putPlayer(x, 287);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MainMidlet.instance).getDisplayAccess();
    }

    // held for a few frames (a frame is 35 ms), so that the game loop sees it
    static void press(int code) {
        display().keyPressed(code);
        // 120 ms is more than three 35 ms frames.
        pause(120);
    }

    static void release(int code) {
        display().keyReleased(code);
        pause(80);
    }

    static void key(int code) {
        press(code);
        release(code);
    }

    static void hold(int code, int ms) {
        press(code);
        pause(ms);
        release(code);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // At most 20 seconds, polled every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
