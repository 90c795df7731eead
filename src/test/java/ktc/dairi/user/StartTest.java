/*
 * Robolectric test of the launcher screen that chooses between the customer side and the driver
 * side.
 */
package ktc.dairi.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void eachButtonStoresItsTypeOpensItsSideAndClosesWhenItComesBack() {
        // Entry i pairs a button with the TYPE it must store and the activity it must open.
        String[][] sides = {{"USER", MainActivity.class.getName()}, {"DRIVER", DriverMainActivity.class.getName()}};
        int[] buttons = {R.id.btnUser, R.id.btnDriver};
        for (int i = 0; i < 2; i++) {
            SelectUserType select = Robolectric.buildActivity(SelectUserType.class).setup().get();
            select.findViewById(buttons[i]).performClick();
            assertEquals(sides[i][0], app.getSharedPreferences("kic_dairi", 0).getString("TYPE", null));
            Intent opened = shadowOf(select).getNextStartedActivityForResult().intent;
            assertEquals(sides[i][1], opened.getComponent().getClassName());
            // Feeding RESULT_OK back from the opened side must make the selector finish, so
            // returning from either side closes it.
            shadowOf(select).receiveResult(opened, Activity.RESULT_OK, opened);
            assertTrue(select.isFinishing());
        }
    }
}
