final class StateChangeThread extends Thread {
    private final int state;
    private final int mode;
    private final Player2 player;

    StateChangeThread(Player2 p, int s, int md) {
        player = p;
        state = s;
        mode = md;
    }

    public final void run() {
        MainGameCanvas.level.spawnTick = state;
        MainMidlet.gameCanvas.initLevel(!player.stopped, mode);
        MainGameCanvas.gameState = 6;
    }
}
