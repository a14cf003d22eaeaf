/*
 * Plays audio assets named by the command value in response to "start_music" and "stop_music", and
 * ties that playback to the activity lifecycle. Streams live in a map keyed by asset path. Pause
 * or stop pauses every stream, releasing and dropping the non-looping ones, and destroy releases
 * all of them. Looping streams restart only once the activity has resumed and its window has
 * focus. MusicStream is a MediaPlayer that prepares asynchronously and starts itself in onPrepared
 * unless the plugin is paused at that moment.
 */
package com.alsano;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MusicPlayerPlugin extends BasePlugin {

    /**
     * Starts true so that the first resume can play music before any focus callback has arrived.
     */
    private boolean m_bFocused = true;
    /**
     * Set on pause or stop and cleared on resume; onPrepared also reads it to decide whether a
     * freshly prepared track may start.
     */
    private boolean m_bPaused = false;
    /**
     * A key stays here until stopMusic removes it, pauseAllMusic drops it as a non-looping track,
     * or stopAllMusic clears the map.
     */
    private Map<String, MusicStream> m_Players = new HashMap<String, MusicStream>();

    public MusicPlayerPlugin() {
        registerCommand("start_music");
        registerCommand("stop_music");
    }

    @Override
    public void OnActivityCreate(BaseActivity activity) {
        // Hardware volume keys then adjust the music stream while this activity is in front.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void OnActivityStart(BaseActivity activity) {
    }

    @Override
    public void OnActivityStop(BaseActivity activity) {
        // Pause and stop can both arrive in one transition, and the flag turns the second one into
        // a no-op.
        if(!m_bPaused) {
            m_bPaused = true;
            pauseAllMusic();
        }
    }

    @Override
    public void OnActivityPause(BaseActivity activity) {
        if(!m_bPaused) {
            m_bPaused = true;
            pauseAllMusic();
        }
    }

    @Override
    public void OnActivityResume(BaseActivity activity) {
        // If the window has not regained focus yet, OnActivityWindowFocusChanged performs the
        // resume once focus returns.
        m_bPaused = false;
        if(m_bFocused) {
            resumeAllMusic();
        }
    }

    @Override
    public void OnActivityDestroy(BaseActivity activity) {
        stopAllMusic();
    }

    @Override
    public void OnActivityWindowFocusChanged(BaseActivity activity, boolean bFocused) {
        m_bFocused = bFocused;
        // Both conditions are needed, so gaining focus while the activity is still paused never
        // starts playback.
        if(m_bFocused && !m_bPaused) {
            resumeAllMusic();
        }
    }

    @Override
    public boolean OnCommand(BaseActivity activity, String strCommand, String strValue, int iValue) {
        if (strCommand.equals("start_music")) {
            // Any nonzero iValue means loop, for example 1 loops and 0 plays once.
            startMusic(activity, strValue, iValue != 0);
            return true;
        } else if (strCommand.equals("stop_music")) {
            stopMusic(strValue);
            return true;
        }
        return false;
    }

    private void startMusic(Activity activity, String musicName, boolean bLoop) {
        try {
            // An existing stream replays from position 0 and keeps the loop setting it was created
            // with, so bLoop is ignored on this path.
            if(m_Players.containsKey(musicName)) {
                // music already playing, restart
                MusicStream ms = m_Players.get(musicName);
                ms.restartPlay();
            } else {
                // start music prepare
                MusicStream ms = new MusicStream();
                // If openFd throws, the catch below logs it and nothing is added to the map.
                ms.init(activity.getAssets().openFd(musicName));
                ms.startPlay(bLoop);
                // The stream is stored while it is still preparing, and playback begins later in
                // onPrepared.
                m_Players.put(musicName, ms);
            }
        } catch (Exception ex) {
            NativeBridge.LogError("startMusic failed, error=" + ex);
        }
    }

    private void stopMusic(String musicName) {
        try {
            if (!m_Players.containsKey(musicName)) {
                return;
            }

            MusicStream ms = m_Players.get(musicName);
            // The entry is removed after release, so a later start_music with the same name builds
            // a new player.
            ms.stopPlay();
            ms.release();
            m_Players.remove(musicName);
        } catch (Exception ex) {
            NativeBridge.LogError("startMusic failed, error=" + ex);
        }
    }

    private void pauseAllMusic() {
        Iterator<Map.Entry<String, MusicStream>> iter = m_Players.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String, MusicStream> entry = iter.next();
            MusicStream mp = entry.getValue();
            // One-shot tracks are released rather than paused, so they are gone after resume,
            // while looping tracks are only paused and kept for resumeAllMusic.
            if(!mp.isLoop()) {
                mp.stopPlay();
                mp.release();
                // Removing through the iterator avoids a ConcurrentModificationException that
                // removing through the map during iteration would raise.
                iter.remove();
            } else {
                mp.stopPlay();
            }
        }
    }

    private void resumeAllMusic() {
        for (Map.Entry<String, MusicStream> entry : m_Players.entrySet()) {
            MusicStream ms = entry.getValue();
            // Only looping tracks come back, and they start from the beginning rather than from
            // where they paused.
            if(ms.isLoop()) {
                ms.restartPlay();
            }
        }
    }

    private void stopAllMusic() {
        try {
            for (Map.Entry<String, MusicStream> entry : m_Players.entrySet()) {
                MusicStream ms = entry.getValue();
                ms.release();
            }
            m_Players.clear();
        } catch (Exception ex) {
            NativeBridge.LogError("stopAllMusic failed, error=" + ex);
        }
    }


    private class MusicStream extends MediaPlayer implements MediaPlayer.OnPreparedListener {
        /**
         * Overwritten by startPlay before playback begins.
         */
        private boolean m_bLoop = true;

        public void init(AssetFileDescriptor afd) {
            try {
                setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                // This listener has to be set before startPlay calls prepareAsync, or the track
                // would be prepared but never started.
                setOnPreparedListener(this);
            } catch (Exception ex) {
                NativeBridge.LogError("egMusicStream::init failed, error=" + ex);
            }
        }

        private void startPlay(boolean bLoop) {
            try {
                m_bLoop = bLoop;
                setLooping(bLoop);
                // Returns at once, and onPrepared later starts the track.
                prepareAsync();
            } catch(Exception ex) {
                NativeBridge.LogError("egMusicStream::startPlay failed, error=" + ex);
            }
        }

        private void restartPlay() {
            try {
                // restartPlay only pauses a track that is playing, then seeks to 0 and starts,
                // which works for playing and paused tracks alike.
                if (isPlaying()) {
                    pause();
                }
                seekTo(0);
                start();
            } catch (Exception ex) {
                NativeBridge.LogError("egMusicStream::restartPlay failed, error=" + ex);
            }
        }

        private void stopPlay() {
            try {
                // Pausing keeps the player prepared, so restartPlay can seek and start it again
                // without another prepare.
                pause();
            } catch(Exception ex) {
                NativeBridge.LogError("egMusicStream::stopPlay failed, error=" + ex);
            }
        }

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // While paused, a looping track waits for resumeAllMusic to start it.
            if (!m_bPaused) {
                mediaPlayer.start();
            }
        }

        public boolean isLoop() {
            return m_bLoop;
        }
    }
}
