package su.galnora.satlocconfig;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String MAC = "00:12:6F:3A:21:09";

    @Before
    public void pairTracker() {
        new TrackerUnit(MAC, "Tracker", 1234).pair();
    }

    /** Units saved by an earlier run, as name, IMEI, MAC triples. */
    static void saved(String... units) {
        SharedPreferences.Editor ed = RuntimeEnvironment.getApplication()
                .getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putInt("count", units.length / 3);
        for (int i = 0; i < units.length / 3; i++) {
            ed.putString("name" + i, units[3 * i]).putString("imei" + i, units[3 * i + 1])
                    .putString("mac" + i, units[3 * i + 2]).putInt("pinpass" + i, 1234);
        }
        ed.commit();
    }

    static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startListsSavedUnitsAndPairedDevices() {
        saved("Boat", "300234010000001", MAC, "Truck", "300234010000002", "");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        LinearLayout list = main.findViewById(R.id.devlist);
        assertEquals(2, list.getChildCount());
        assertEquals("Boat", text(list.getChildAt(0), R.id.tvName));
        assertEquals("300234010000001", text(list.getChildAt(0), R.id.tvIMEI));
        assertEquals("Truck", text(list.getChildAt(1), R.id.tvName));
        assertEquals("300234010000002", text(list.getChildAt(1), R.id.tvIMEI));

        Spinner devices = main.findViewById(R.id.bt_list);
        assertEquals(2, devices.getCount());
        assertEquals(main.getString(R.string.bt_devlist), devices.getItemAtPosition(0));
        assertEquals("Tracker\n" + MAC, devices.getItemAtPosition(1));
    }
}
