final class ScreenActionThread extends Thread {
    private final int tag;
    private final int snd;
    private final int type;
    private final SoundManager owner;

    ScreenActionThread(SoundManager c, int s, int t2, int tg) {
        owner = c;
        tag = s;
        snd = t2;
        type = tg;
    }

    public final void run() {
        owner.playSfx(snd, type);
    }
}
