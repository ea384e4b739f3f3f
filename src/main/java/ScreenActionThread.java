/**
 * Plays one sound effect on its own thread, passing the stored sound id and priority to the owning
 * SoundManager's playSfx.
 */
final class ScreenActionThread extends Thread {
    private final int tag;
    private final int soundId;
    private final int priority;
    private final SoundManager owner;

    ScreenActionThread(SoundManager owner, int tag, int soundId, int priority) {
        this.owner = owner;
        this.tag = tag;
        this.soundId = soundId;
        this.priority = priority;
    }

    public final void run() {
        owner.playSfx(soundId, priority);
    }
}
