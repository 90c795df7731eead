/*
 * Fetches the member's call history from the TRSHistory api on a worker thread and shows it as a
 * plain list, one row per call. The answer is read as a type "2" map, where every field joins all
 * calls' values with commas. The thread splits those apart, builds the rows and passes them to the
 * UI thread, which alone touches the views.
 */
package ktc.dairi.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Lists the member's voice calls that the server keeps, one row a call. */
public class TRS_History extends Activity {
    ListView listHistory;
    TextView txtEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trs_history);
        listHistory = findViewById(R.id.listHistory);
        txtEmpty = findViewById(R.id.txtEmpty);

        final String APISERVER = getIntent().getStringExtra("APISERVER");
        final String cwnum = getIntent().getStringExtra("cwnum");
        new Thread(new Runnable() {
            public void run() {
                HashMap<String, String> map = new ConvertUtil().DownloadAPIData(APISERVER + "TRSHistory/",
                        "cwnum=" + cwnum, "2", "ArrayOfTRSHistory", "TRSHistory");
                final List<String> rows = new ArrayList<String>();
                // A failed request or a history with no calls gives a map without regdate, and so
                // no rows.
                if (map.containsKey("regdate")) {
                    // The -1 limit keeps trailing empty entries, so an empty value in the last
                    // call still yields an entry.
                    String[] regdate = map.get("regdate").split(",", -1);
                    String[] name = map.get("name").split(",", -1);
                    String[] hp = map.get("hp").split(",", -1);
                    String[] address = map.get("address").split(",", -1);
                    // Entry i of each array forms row i: the date, then name and hp, then the
                    // address, one per line.
                    for (int i = 0; i < regdate.length; i++) {
                        rows.add(regdate[i] + "\n" + name[i] + " " + hp[i] + "\n" + address[i]);
                    }
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        ShowHistory(rows);
                    }
                });
            }
        }).start();
    }

    private void ShowHistory(List<String> rows) {
        listHistory.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        if (rows.isEmpty()) {
            txtEmpty.setText("호출 이력이 없습니다.");
            txtEmpty.setVisibility(View.VISIBLE);
        }
    }
}
