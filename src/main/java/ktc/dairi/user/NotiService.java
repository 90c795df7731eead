package ktc.dairi.user;

import android.content.Intent;

/**
 * Started every ten minutes by the alarm that CallGCM sets, so that pushes keep arriving: sends
 * this install's current push token with its member number, as a token refresh does, then stops.
 */
public class NotiService extends MyFirebaseInstanceIDService {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
