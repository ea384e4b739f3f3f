/*
 * Plays sound effects and MIDI music through the MIDP media API, with all player state held in
 * static fields shared by every instance. Effects go through playSfx, which loads a WAV resource
 * by sound id and replaces a running effect only for a higher priority. Music goes through
 * playMidi, which stops and replaces the current track. playerUpdate, registered as listener on
 * both players, closes finished or stopped players, clears the fields on CLOSED, and restarts a
 * track whose loop count is -1.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

final class SoundManager implements PlayerListener
{
    public static boolean soundEnabled;
    public static byte sfxVolume;
    /**
     * Priority of the effect started last; while sfxPlayer is still set, a new effect must exceed
     * it to play.
     */
    private static int sfxPriority = 0;
    private static String sfxPath;
    private static InputStream sfxStream = null;
    private static Player sfxPlayer = null;
    private static Thread sfxThread = null;
    public static boolean musicEnabled;
    public static byte musicVolume;
    private static Player musicPlayer = null;
    /**
     * Loop count of the current track: -1 restarts it at end of media, any other value lets it
     * close after one play.
     */
    private static int musicLoop;
    static boolean vibrateEnabled;
    
    SoundManager()
    {
        sfxPlayer = null;
    }
    
    final void playClick()
    {
        playSoundAsync(10, 10, 0);
    }
    
    final void playLevelCompleteMusic()
    {
        playMidi("/mlc.mid", 1);
    }
    
    final void playGameMusic()
    {
        playMidi("/mgl.mid", -1);
    }
    
    final void playWinMusic()
    {
        playMidi("/mgw.mid", -1);
    }
    
    final void playGameOverMusic()
    {
        playMidi("/mgo.mid", 1);
    }
    
    final void ensureMusicPlaying()
    {
        // Starts the looping /mm.mid track only when no music player exists or the current one is
        // not STARTED, so a track already playing is left alone.
        if((musicPlayer == null || (musicPlayer.getState() & Player.STARTED) != Player.STARTED))
            playMidi("/mm.mid", -1);
    }
    
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        // Effect player: STOPPED closes it and the CLOSED event that follows clears the field,
        // while END_OF_MEDIA does both at once.
        if(player == sfxPlayer)
        {
            if(event.compareTo(PlayerListener.END_OF_MEDIA) == 0)
            {
                sfxPlayer.close();
                sfxPlayer = null;
            } else
            if(event.compareTo(PlayerListener.STOPPED) == 0)
                sfxPlayer.close();
            else
            if(event.compareTo(PlayerListener.CLOSED) == 0)
                sfxPlayer = null;
        }
        if(player == musicPlayer)
        {
            if(event.compareTo(PlayerListener.END_OF_MEDIA) == 0)
            {
                // Endless tracks rewind to the start, get the stored volume again and restart;
                // failures are ignored.
                if(musicLoop == -1)
                    try
                    {
                        musicPlayer.setMediaTime(0L);
                        setMusicVolume(musicVolume);
                        musicPlayer.start();
                    }
                    catch(Exception exception) { }
                else
                    musicPlayer.close();
            } else
            if(event.compareTo(PlayerListener.STOPPED) == 0)
                musicPlayer.close();
            else
            if(event.compareTo(PlayerListener.CLOSED) == 0)
                musicPlayer = null;
        }
    }
    
    /**
     * Only one worker thread runs at a time: a request made while the previous one is still alive
     * is dropped, not queued.
     */
    public final void playSoundAsync(int tag, int soundId, int priority)
    {
        if(sfxThread != null && sfxThread.isAlive())
            return;
        sfxThread = null;
        sfxThread = new ScreenActionThread(this, tag, soundId, priority);
        sfxThread.start();
        // Yields so the new thread can begin before the caller continues.
        Thread.yield();
    }
    
    private static void closeSfxStream()
    {
        // A null stream means there is nothing to do; otherwise the stream is closed, dropped and
        // System.gc() is called to free the loaded data.
        if(sfxStream == null) return;
        try { sfxStream.close(); } catch(Throwable e) {}
        sfxStream = null;
        System.gc();
    }
    
    final void playSfx(int soundId, int priority)
    {
        if(!soundEnabled) return;
        // Several ids share one file, and any id not listed, such as 4, gets an empty path.
        switch(soundId) {
        case 0: case 1: sfxPath = "/f.wav"; break;
        case 2: case 3: case 5: sfxPath = "/b.wav"; break;
        case 6: sfxPath = "/o1.wav"; break;
        case 7: sfxPath = "/o2.wav"; break;
        case 8: sfxPath = "/o3.wav"; break;
        case 9: sfxPath = "/h.wav"; break;
        case 10: sfxPath = "/l.wav"; break;
        case 11: sfxPath = "/sw.wav"; break;
        default: sfxPath = ""; break;
        }
        // Closes any stream left from a previous effect before the new one is opened.
        closeSfxStream();
        try {
            // A running effect wins unless the new priority is strictly higher; e.g. with
            // sfxPriority 2, priority 2 is ignored and 3 replaces it.
            if(sfxPlayer != null && priority <= sfxPriority) return;
            // stopPlayer waits until the old player leaves STARTED before it is closed and
            // replaced.
            stopPlayer(sfxPlayer);
            if(sfxPlayer != null) {
                sfxPlayer.close();
                sfxPlayer = null;
            }
            if(sfxPlayer == null) {
                sfxStream = getClass().getResourceAsStream(sfxPath);
                sfxPlayer = Manager.createPlayer(sfxStream, "audio/x-wav");
                sfxPlayer.addPlayerListener(this);
                sfxPlayer.prefetch();
            }
            // If prefetch did not reach PREFETCHED the player is abandoned and nothing plays.
            if(sfxPlayer.getState() != Player.PREFETCHED)
            {
                sfxPlayer = null;
                closeSfxStream();
                return;
            }
            sfxPlayer.start();
            // Recorded only after a successful start, so a failed effect does not raise the bar
            // for later ones.
            sfxPriority = priority;
        } catch(Throwable e) {}
        closeSfxStream();
    }
    
    private void playMidi(String path, int loopCount)
    {
        if(!musicEnabled) return;
        // Stops the current track, and also any running effect, before the new track is built.
        stopMusic();
        try {
            stopPlayer(sfxPlayer);
            if(musicPlayer != null)
                musicPlayer.close();
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            musicPlayer.addPlayerListener(this);
            // The player is realized and prefetched before the volume is applied, since the
            // VolumeControl is fetched from the player.
            musicPlayer.realize();
            musicPlayer.prefetch();
            setMusicVolume(musicVolume);
            // Stored before start so playerUpdate can read it at END_OF_MEDIA.
            musicLoop = loopCount;
            musicPlayer.start();
        } catch(Throwable e) {}
    }
    
    public static void setMusicVolume(int level)
    {
        // Does nothing when no track exists; the level goes straight to VolumeControl.setLevel,
        // which takes 0 to 100.
        if(musicPlayer != null)
            ((VolumeControl)musicPlayer.getControl("VolumeControl")).setLevel(level);
    }
    
    static void vibrate(int duration)
    {
        // Vibrates the display of MainMidlet.instance for the given milliseconds only when
        // enabled; errors are ignored.
        if(vibrateEnabled)
            try { Display.getDisplay(MainMidlet.instance).vibrate(duration); } catch(Throwable e) {}
    }
    
    static void stopMusic() { try { if(musicPlayer != null) musicPlayer.stop(); } catch(Throwable e) {} }
    
    static void stopSfx() { stopPlayer(sfxPlayer); }
    
    // Stops a started player and waits until it has left the STARTED state
    private static void stopPlayer(Player player)
    {
        if(player != null)
        {
            if(player.getState() == Player.STARTED)
            {
                try {
                    player.stop();
                } catch(Throwable throwable) { }
            }
            while(player.getState() == Player.STARTED);
        }
    }
    
}
