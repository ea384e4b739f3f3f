/**
 * Runs the owning canvas's initLevel(true, -1) on its own thread.
 */
final class RedrawThread extends Thread {
    private final MainGameCanvas owner;

    RedrawThread(MainGameCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.initLevel(true, -1);
    }
}
