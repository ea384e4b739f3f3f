/**
 * Async new-game thread. Deletes save data, resets level state, reinitializes.
 */
final class NewGameThread extends Thread
{
    /**
     * Canvas whose initLevel rebuilds the level after the reset.
     */
    private final MainGameCanvas canvas;
    
    NewGameThread(MainGameCanvas canvas)
    {
        this.canvas = canvas;
    }
    
    public final void run()
    {
        // Deletes the store named "B" and the twenty stores "l0" through "l19" built by the loop.
        MainGameCanvas.deleteStore("B");
        for(int i = 0; i < 20; i++)
            MainGameCanvas.deleteStore((new StringBuffer()).append("l").append(i).toString());
        // Level number, score, lives 3, health 20, magic -1 and ending flags are reset before the
        // level is rebuilt.
        MainGameCanvas.level.levelNumber = 0;
        MainGameCanvas.level.player.score = 0;
        MainGameCanvas.level.player.lives = 3;
        MainGameCanvas.level.player.health = 20;
        MainGameCanvas.level.player.magic = -1;
        MainGameCanvas.level.player.keepInventory = false;
        MainGameCanvas.level.endingActive = false;
        MainGameCanvas.level.endingTime = 0;
        MainGameCanvas.level.hudDirty = true;
        // Comes last, so the level is built from the values just reset.
        canvas.initLevel(true, -1);
    }
}
