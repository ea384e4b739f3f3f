/**
 * On its own thread, sets the level number and reinitialises the level at the given entry, passing
 * the negation of player.keepInventory as the first argument, then sets gameState to 6.
 */
final class StateChangeThread extends Thread {
    private final int nextLevel;
    private final int entry;
    private final Player2 player;

    StateChangeThread(Player2 player, int nextLevel, int entry) {
        this.player = player;
        this.nextLevel = nextLevel;
        this.entry = entry;
    }

    public final void run() {
        MainGameCanvas.level.levelNumber = nextLevel;
        MainMidlet.gameCanvas.initLevel(!player.keepInventory, entry);
        MainGameCanvas.gameState = 6;
    }
}
