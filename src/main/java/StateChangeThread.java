final class StateChangeThread extends Thread {
    private final int state;
    private final int mode;
    private final Player2 player;

    StateChangeThread(Player2 player, int nextLevel, int entry) {
        this.player = player;
        this.state = nextLevel;
        this.mode = entry;
    }

    public final void run() {
        MainGameCanvas.level.levelNumber = state;
        MainMidlet.gameCanvas.initLevel(!player.keepInventory, mode);
        MainGameCanvas.gameState = 6;
    }
}
