package ktc.dairi.user;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Edits the search distance and the send interval of the customer side. The screen always comes
 * back with RESULT_OK, since the main screen clears its setting guard only on RESULT_OK.
 */
public class Setting extends Activity {
    String prefName = "kic_dairi_user";
    String defaultInterval = "60000";
    boolean editDistance = true;

    EditText txtDistance;
    EditText txtGpsInterval;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        // Comes back with RESULT_OK however the screen is closed, back key included.
        setResult(RESULT_OK);

        SharedPreferences pref = getSharedPreferences(prefName, MODE_PRIVATE);
        ((TextView) findViewById(R.id.txtPhone)).setText(getIntent().getStringExtra("phoneNumber"));
        txtDistance = findViewById(R.id.txtDistance);
        txtDistance.setText(pref.getString("distance", "10000"));
        txtDistance.setVisibility(editDistance ? View.VISIBLE : View.GONE);
        txtGpsInterval = findViewById(R.id.txtGpsInterval);
        txtGpsInterval.setText(pref.getString("GpsInterval", defaultInterval));

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Save();
            }
        });
    }

    /** Stores whole numbers only; anything else shows a toast and stores nothing. */
    private void Save() {
        SharedPreferences.Editor editor = getSharedPreferences(prefName, MODE_PRIVATE).edit();
        try {
            if (editDistance) editor.putString("distance", String.valueOf(Integer.parseInt(txtDistance.getText().toString())));
            editor.putString("GpsInterval", String.valueOf(Integer.parseInt(txtGpsInterval.getText().toString())));
        } catch (NumberFormatException e) {
            Toast.makeText(this, "숫자를 입력해 주세요.", Toast.LENGTH_LONG).show();
            return;
        }
        editor.commit();
        Toast.makeText(this, "저장하였습니다.", Toast.LENGTH_LONG).show();
        finish();
    }
}
