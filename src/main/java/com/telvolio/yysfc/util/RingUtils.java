/*
 * Plays the device's default sound of the given type once; with no default set or no playable
 * ringtone it does nothing. The Ringtone object is not kept, so playback cannot be stopped from
 * here.
 */
package com.telvolio.yysfc.util;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class RingUtils {

    /**
     * 播放系统默认铃声, type 为 RingtoneManager.TYPE_*
     */
    public static void PlayRingTone(Context context, int type) {
        Uri uri = RingtoneManager.getDefaultUri(type);
        if (uri == null) {
            return;
        }
        Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
        if (ringtone != null) {
            ringtone.play();
        }
    }
}
