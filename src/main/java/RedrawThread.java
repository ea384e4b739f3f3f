final class RedrawThread extends Thread {
    private final MainGameCanvas owner;

    RedrawThread(MainGameCanvas caller) {
        owner = caller;
    }

    public final void run() {
        owner.initLevel(true, -1);
    }
}
