/*
 * Keeps two fixed-size arrays of MMAPI players, one for MIDI music tracks and one for WAV sound
 * effects, addressed by a slot index the caller chooses. Music is built on demand by playMusic,
 * which first tears down every music slot, then loads the resource and loops it at half volume.
 * Sounds are loaded once with loadSound, kept prefetched and restarted by playSound. The enable
 * flags only gate starting playback or vibration, so turning one off leaves loaded players in
 * place. Each media or IO failure is printed to standard error and swallowed, leaving the affected
 * slot null or unchanged.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class AudioManager
{
    private Main midlet;
    /**
     * Indexed by the music slot passed to playMusic and releaseMusic; a null entry means that slot
     * holds no player.
     */
    public Player[] musicPlayers;
    /**
     * Indexed by the sound slot given to loadSound; entries stay prefetched between plays so
     * playSound only has to call start.
     */
    public Player[] soundPlayers;
    private String[] musicFiles = new String[0];
    public boolean musicEnabled;
    public boolean soundEnabled;
    public boolean vibrationEnabled = false;
    /**
     * True only when the platform reports it can play several players at once; when false,
     * playSound refuses to start while anything else is playing.
     */
    private boolean mixingSupported;

    public AudioManager(Main midlet, int musicCount, int soundCount)
    {
        this.midlet = midlet;
        soundPlayers = new Player[soundCount];
        musicPlayers = new Player[musicCount];
        this.musicEnabled = true;
        this.soundEnabled = true;
        // Overrides the false field initializer, so vibration starts enabled.
        this.vibrationEnabled = true;
        mixingSupported = false;
        String par = System.getProperty("supports.mixing");
        // Anything other than exactly "true", including a missing property, leaves mixing off.
        if (par != null && par.equals("true")) mixingSupported = true;
    }

    // kill and clear all music
    private void clearMusic()
    {
        if (musicPlayers == null) return;
        for (int i = 0; i < musicPlayers.length; i++)
        {
            if (musicPlayers[i] != null)
            {
                try
                {
                    // Stop, deallocate and close release the player in turn; if any of them
                    // throws, the slot is not nulled and the loop carries on with the next slot.
                    musicPlayers[i].stop();
                    musicPlayers[i].deallocate();
                    musicPlayers[i].close();
                    musicPlayers[i] = null;
                }
                catch (MediaException e)
                {
                    System.err.println("MUSIC-"+i+" CLEAR MEDIA-ERROR: "+e.toString());
                }
            }
        }
    }

    public void releaseMusic(int index)
    {
        if (musicPlayers == null) return;
        // index must lie within the array, since only the array itself is checked for null.
        if (musicPlayers[index] != null)
        {
            try
            {
                musicPlayers[index].stop();
                musicPlayers[index].deallocate();
                musicPlayers[index].close();
                musicPlayers[index] = null;
            }
            catch (MediaException e)
            {
                System.err.println("MUSIC-"+index+" CLEAR MEDIA-ERROR: "+e.toString());
            }
        }
    }

    // Create/Load a track
    private void createMusic(int index, String filename)
    {
        if (musicPlayers == null) return;
        // Clears every music slot, not only the target, so after a load at most one track is held
        // and any track that was playing stops.
        clearMusic();
        try
        {
            InputStream inputStream = this.getClass().getResourceAsStream(filename);
            // A missing resource leaves the slot null, which startMusic then treats as nothing to
            // play.
            if (inputStream != null) musicPlayers[index] = Manager.createPlayer(inputStream, "audio/midi");
            // If realize throws, the player stays UNREALIZED in its slot and startMusic returns
            // without starting it.
            if (musicPlayers[index] != null) musicPlayers[index].realize();
        }
        catch (IOException e)
        {
            System.err.println("MUSIC-"+index+" ("+filename+") CREATE IO-ERROR: "+e.toString());
        }
        catch (MediaException e)
        {
            System.err.println("MUSIC-"+index+" ("+filename+") CREATE MEDIA-ERROR: "+e.toString());
        }
    }

    // Create/Load and play a track
    public void playMusic(int index, String filename)
    {
        // Example: playMusic(1, name) while slot 0 is looping first closes slot 0, then loads slot
        // 1 and starts it if music is enabled.
        createMusic( index, filename );
        startMusic(index);
    }

    // Start a track
    private void startMusic(int index)
    {
        if (musicPlayers == null) return;
        // With music disabled the track stays loaded but silent; after re-enabling, playMusic has
        // to run again to start it.
        if (!musicEnabled) return;
        if (musicPlayers[index] == null) return;
        if (musicPlayers[index].getState() == Player.UNREALIZED) return;
        try
        {
            musicPlayers[index].prefetch();
            // A loop count of -1 repeats the track indefinitely, and setMediaTime(0) then rewinds
            // it so each start begins at the top.
            musicPlayers[index].setLoopCount(-1);
            musicPlayers[index].setMediaTime(0);
            VolumeControl volumeControl = null;
            // VolumeControl levels run from 0 to 100, so 50 is half volume; a player without the
            // control plays at its default level.
            if ((volumeControl = (VolumeControl) musicPlayers[index].getControl("VolumeControl"))
                    != null) volumeControl.setLevel(50);
            musicPlayers[index].start();
        }
        catch (MediaException e)
        {
            System.err.println("MUSIC-"+index+" START MEDIA-ERROR: "+e.toString());
        }
    }

    // stop a track
    private void stopMusicPlayer(int index)
    {
        if (musicPlayers == null) return;
        if (musicPlayers[index] == null) return;
        // Only a STARTED player is stopped; it stays prefetched in its slot for a later start.
        if (musicPlayers[index].getState() != Player.STARTED) return;
        try
        {
            musicPlayers[index].stop();
        }
        catch (MediaException e)
        {
            System.err.println("MUSIC-"+index+" STOP MEDIA-ERROR: "+e.toString());
        }
    }

    public void releaseSound(int index)
    {
        // Indexes at or past the end of the array are ignored.
        if (index >= soundPlayers.length) return;
        if (soundPlayers[index] != null)
        {
            try
            {
                soundPlayers[index].stop();
                soundPlayers[index].deallocate();
                soundPlayers[index].close();
                soundPlayers[index] = null;
            }
            catch (MediaException e)
            {
                System.err.println("SOUND-"+index+" CLEAR MEDIA-ERROR: "+e.toString());
            }
        }
    }

    // Connect to a sound file
    public void loadSound(int index, String filename)
    {
        if (soundPlayers == null) return;
        try
        {
            InputStream inputStream = this.getClass().getResourceAsStream(filename);
            if (inputStream != null)
            {
                soundPlayers[index] = Manager.createPlayer(inputStream, "audio/x-wav");
                if (soundPlayers[index] != null)
                {
                    soundPlayers[index].realize();
                    // Prefetching at load time leaves the player PREFETCHED, so playSound only has
                    // to call start.
                    soundPlayers[index].prefetch();
                }
            }

        }
        catch (IOException e)
        {
            System.err.println("SOUND-"+index+" ("+filename+") CREATE IO-ERROR: "+e.toString());
        }
        catch (MediaException e)
        {
            System.err.println("SOUND-"+index+" ("+filename+") CREATE MEDIA-ERROR: "+e.toString());
        }
    }

    // Start a sound
    public void playSound(int index)
    {
        // Without mixing support a new effect is skipped whenever any music or sound player is
        // STARTED, this one included; example: with slot 2 still playing, playSound(2) returns
        // from the second loop and nothing changes.
        if (!mixingSupported)
        {
            for (int i=0; i < musicPlayers.length; i++)
            {
                if (musicPlayers[i] != null)
                {
                    if (musicPlayers[i].getState() == Player.STARTED) return;
                }
            }
            for (int i=0; i < soundPlayers.length; i++)
            {
                if (soundPlayers[i] != null)
                {
                    if (soundPlayers[i].getState() == Player.STARTED) return;
                }
            }
        }
        // Reached for a playing slot only when mixing is supported: the player is stopped before
        // start is called again.
        if (soundPlayers[index] != null)
        {
            if (soundPlayers[index].getState() == Player.STARTED)
            {
                try
                {
                    soundPlayers[index].stop();
                }
                catch (MediaException e)
                {
                    System.err.println("SOUND-"+index+" STOP MEDIA-ERROR: "+e.toString());
                }
            }
        }
        if (soundPlayers == null) return;
        // The enable flag is tested after the stop, so with sound disabled a playing effect in
        // this slot is still stopped.
        if (!soundEnabled) return;
        if (soundPlayers[index] == null) return;
        try
        {
            soundPlayers[index].start();
        }
        catch (MediaException e)
        {
            System.err.println("SOUND-"+index+" START MEDIA-ERROR: "+e.toString());
        }
    }

    public void stopSound(int index)
    {
        // index must be a valid slot; stop is sent only to a STARTED player, which stays loaded.
        if (soundPlayers[index] != null)
        {
            if (soundPlayers[index].getState() == Player.STARTED)
            {
                try
                {
                    soundPlayers[index].stop();
                }
                catch (MediaException e)
                {
                    System.err.println("SOUND-"+index+" STOP MEDIA-ERROR: "+e.toString());
                }
            }
        }
    }

    public void releaseAllSounds()
    {
        // A slot is nulled only if stop, deallocate and close all succeed; afterwards loadSound
        // must run again before playSound has anything to start.
        for(int index=0; index < soundPlayers.length; index++)
        {
            if (soundPlayers[index] != null)
            {
                try
                {
                    soundPlayers[index].stop();
                    soundPlayers[index].deallocate();
                    soundPlayers[index].close();
                    soundPlayers[index] = null;
                }
                catch (MediaException e)
                {
                    System.err.println("SOUND-"+index+" CLEAR MEDIA-ERROR: "+e.toString());
                }
            }
        }
    }

    // Stop all sounds
    public void stopAllSounds()
    {
        // Unlike releaseAllSounds, players stay prefetched in their slots and can be replayed with
        // playSound.
        for(int index=0; index < soundPlayers.length; index++)
        {
            if (soundPlayers[index] != null)
            {
                if (soundPlayers[index].getState() == Player.STARTED)
                {
                    try
                    {
                        soundPlayers[index].stop();
                    }
                    catch (MediaException e)
                    {
                        System.err.println("SOUND-"+index+" STOP MEDIA-ERROR: "+e.toString());
                    }
                }
            }
        }
    }

    // Vibrate for a specified number of milliseconds
    public void vibrate(int milliseconds)
    {
        if (!vibrationEnabled) return;
        // The boolean that Display.vibrate returns, false when no vibrator can be controlled, is
        // discarded.
        Display.getDisplay(midlet).vibrate(milliseconds);
    }
}

// vim: et ts=4 sts=4 sw=4
