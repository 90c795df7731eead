/*
 * Shows the sender name, phone and time kept in the prefName preferences, then streams the stored
 * voice file name appended to the TRSURL base kept in "kic_dairi". prefName is a plain field, so a
 * subclass constructor can point the screen at its own preference file before onCreate reads it.
 */
package ktc.dairi.user;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.io.IOException;

/** Shows who sent the voice message that a push brought, and plays it from TRSURL. */
public class NotiServiceVoiceView extends Activity {
    String prefName = "kic_dairi_user";
    MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voice_view);

        SharedPreferences pref = getSharedPreferences(prefName, MODE_PRIVATE);
        ((TextView) findViewById(R.id.txtName)).setText(pref.getString("voice_strName", ""));
        ((TextView) findViewById(R.id.txtHp)).setText(pref.getString("voice_hp", ""));
        ((TextView) findViewById(R.id.txtTime)).setText(pref.getString("voice_time", ""));

        String TRSURL = getSharedPreferences("kic_dairi", MODE_PRIVATE).getString("TRSURL", "");
        player = new MediaPlayer();
        try {
            player.setDataSource(TRSURL + pref.getString("voice_FileName", ""));
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // Preparation runs asynchronously, so the stream loads without blocking the main
            // thread, and the listener starts playback once it is ready. A setup failure is only
            // logged, and the screen stays silent.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Log.i("VoiceView", e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }
}
