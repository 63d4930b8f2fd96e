/*
 * Static helpers that read the user's settings from the default shared preferences and give
 * feedback as a vibration and a sound, each gated by its own setting. initSound loads three sounds
 * into one shared SoundPool. The notify, move and nudge methods each pair a vibration length with
 * one sound id, and playSound scales the volume from the ring stream. setRememberLogin writes the
 * same auto_login key that isAutoLogin reads.
 */
package com.welvotro.cchessonline.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.welvotro.cchessonline.R;

public class SettingsHelper {
    /**
     * Vibration lengths in milliseconds: short for notifications and moves, longer for a nudge.
     */
    private static final long NOTIFY_VIBRATE_INTERVAL  = 50;
    private static final long NUDGE_VIBRATE_INTERVAL  = 200;
    
    public static final String AUTO_LOGIN = "auto_login";
    public static final String VIBRATE = "vibrate";
    public static final String SOUNDS = "sounds";
    public static final String KEEP_SCREEN_ON = "keep_screen_on";
    public static final String SHOW_VALID_MOVES = "show_valid_moves";

    /**
     * Shared across activities. The ids stay -1 until initSound loads them, and playSound skips
     * any -1 id.
     */
    private static volatile SoundPool soundPool;
    private static volatile int movePieceSoundId = -1;
    private static volatile int notifySoundId = -1;
    private static volatile int nudgeSoundId = -1;

    public static void initSound(Context context)
    {
        // Only the first call loads; later calls keep the existing pool and ids.
        if (soundPool == null) {
            // At most two sounds play at once, on the ring stream.
            soundPool = new SoundPool(2, AudioManager.STREAM_RING, 100);
            movePieceSoundId = soundPool.load(context, R.raw.move_piece, 1);
            notifySoundId = soundPool.load(context, R.raw.asterisk, 1);
            nudgeSoundId = soundPool.load(context, R.raw.nudge, 1);
        }
    }
    
    public static boolean isAutoLogin(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(AUTO_LOGIN, false);
    }

    public static boolean isKeepScreenOn(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEEP_SCREEN_ON, false);
    }

    public static boolean isShowValidMoves(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults differ by setting: valid moves and sounds default to on, while auto login,
        // vibration and keep-screen-on default to off.
        return prefs.getBoolean(SHOW_VALID_MOVES, true);
    }

    public static void notifyEvent(Context context)
    {
        vibrate(context, NOTIFY_VIBRATE_INTERVAL);
        playSound(context, notifySoundId);
    }
    
    public static void notifyMovePiece(Context context)
    {
        vibrate(context, NOTIFY_VIBRATE_INTERVAL);
        playSound(context, movePieceSoundId);
    }
    
    public static void nudge(Context context)
    {
        vibrate(context, NUDGE_VIBRATE_INTERVAL);
        playSound(context, nudgeSoundId);
    }
    
    public static void playSound(Context context, int soundId)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean sounds = prefs.getBoolean(SOUNDS, true);

        if (sounds && soundPool != null && soundId != -1) {
            AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            
            if (audiomanager != null) {
                int currvolume = audiomanager.getStreamVolume(AudioManager.STREAM_RING);
                int maxvolume = audiomanager.getStreamMaxVolume(AudioManager.STREAM_RING);
                // The square root of the ring-volume ratio makes low volumes louder than a linear
                // scale would, e.g. volume 4 of 16 gives sqrt(0.25) = 0.5 for both channels.
                float volume = (float) Math.sqrt((float) currvolume / maxvolume);
                
                // Priority 1, no loop, normal playback rate.
                soundPool.play(soundId, volume, volume, 1, 0, 1);
            }
        }
    }
    
    public static void setRememberLogin(Context context, boolean autoLogin)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        prefs.edit().putBoolean(AUTO_LOGIN, autoLogin).commit();
    }
    
    public static void vibrate(Context context, long duration)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean vibrate = prefs.getBoolean(VIBRATE, false);
        
        if (vibrate) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE); 
            
            // Reached only when vibration is enabled in settings.
            vibrator.vibrate(duration);
        }
    }
}
