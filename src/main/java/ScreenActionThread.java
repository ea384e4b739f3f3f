final class ScreenActionThread extends Thread {
    private final int tag;
    private final int snd;
    private final int type;
    private final SoundManager owner;

    ScreenActionThread(SoundManager owner, int tag, int soundId, int priority) {
        this.owner = owner;
        this.tag = tag;
        this.snd = soundId;
        this.type = priority;
    }

    public final void run() {
        owner.playSfx(snd, type);
    }
}
