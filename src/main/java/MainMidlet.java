/*
 * Creates and initialises the game canvas on the first start only, loads the splash image, starts
 * the startup thread and shows the canvas; stopping the app stops music, and quit shuts the app
 * down through the stored instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    // ── MIDlet and canvas instances ───────────────────────────────────────────
    static MainMidlet instance;
    static MainGameCanvas gameCanvas = null;

    public MainMidlet() {
        instance = this;
    }

    public void startApp() {
        // startApp can run again after a pause, so the canvas is built just once.
        if(gameCanvas == null) {
            gameCanvas = new MainGameCanvas();
            gameCanvas.initGame();
            try {
                // A failure to load the splash image is ignored, leaving splashImage unset.
                MainGameCanvas.splashImage = Image.createImage("/l.png");
            } catch (Throwable t) {}
        }

        // Start background thread
        new StartupThread(this).start();

        // Show the canvas
        Display.getDisplay(instance).setCurrent(gameCanvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        SoundManager.stopMusic();
    }

    // ── Helper to quit the midlet ─────────────────────────────────────────────
    static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
