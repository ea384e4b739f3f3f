/**
 * Async continue thread: loads the saved game "B" (the twin of NewGameThread).
 */
final class NewGameLoader extends Thread
{
    private final MainGameCanvas canvas;

    NewGameLoader(MainGameCanvas canvas)
    {
        this.canvas = canvas;
    }

    public final void run()
    {
        // Runs on this thread, so the loading blocks it and not the caller.
        canvas.loadGame("B", -1, true);
    }
}
