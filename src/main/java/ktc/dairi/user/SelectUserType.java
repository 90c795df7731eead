/*
 * Lets the user pick the customer or the driver side. Each button stores TYPE in "kic_dairi" and
 * only then starts that side's main screen for a result. Whatever comes back, this chooser
 * finishes, so closing the main screen also leaves the app.
 */
package ktc.dairi.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/** The launcher: the customer or the driver side. TYPE in "kic_dairi" tells the services and the widget which. */
public class SelectUserType extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_user_type);

        findViewById(R.id.btnUser).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Open("USER", MainActivity.class);
            }
        });
        findViewById(R.id.btnDriver).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Open("DRIVER", DriverMainActivity.class);
            }
        });
    }

    private void Open(String type, Class<?> main) {
        // commit writes synchronously, so TYPE is on disk before the chosen screen starts.
        getSharedPreferences("kic_dairi", MODE_PRIVATE).edit().putString("TYPE", type).commit();
        startActivityForResult(new Intent(this, main), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }
}
