package su.galnora.satlocconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String MAC = "00:12:6F:3A:21:09";

    @Before
    public void pairTracker() {
        new TrackerUnit(MAC, "Tracker", 1234).pair();
    }

    /** Units saved by an earlier run, as name, IMEI, MAC triples. */
    static void saved(String... units) {
        SharedPreferences.Editor ed = prefs().edit().putInt("count", units.length / 3);
        for (int i = 0; i < units.length / 3; i++) {
            ed.putString("name" + i, units[3 * i]).putString("imei" + i, units[3 * i + 1])
                    .putString("mac" + i, units[3 * i + 2]).putInt("pinpass" + i, 1234);
        }
        ed.commit();
    }

    static String text(View row, int id) {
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

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    static void type(MainActivity main, int id, String value) {
        ((TextView) main.findViewById(id)).setText(value);
    }

    static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void fill(MainActivity main, String name, String imei, String mac, String pin, String service) {
        type(main, R.id.editName, name);
        type(main, R.id.editIMEI, imei);
        type(main, R.id.editMAC, mac);
        type(main, R.id.editPinPass, pin);
        type(main, R.id.editServicePass, service);
    }

    @Test
    public void addSavesTheUnitAndKeepsItOverARestart() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_add));
        assertEquals(View.VISIBLE, main.findViewById(R.id.paramswindow).getVisibility());
        fill(main, "Boat", "300234010000001", MAC, "1234", "");
        click(main, R.id.editbuttonsave);

        assertEquals(View.VISIBLE, main.findViewById(R.id.devlist).getVisibility());
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        LinearLayout list = again.findViewById(R.id.devlist);
        assertEquals(1, list.getChildCount());
        assertEquals("Boat", text(list.getChildAt(0), R.id.tvName));
        assertEquals(1234, prefs().getInt("pinpass0", -1));
        assertEquals(0, prefs().getInt("servicepass0", -1));
    }

    @Test
    public void saveWithAnEmptyRequiredFieldSavesNothing() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_add);
        fill(main, "Boat", "", MAC, "1234", "");
        click(main, R.id.editbuttonsave);

        assertEquals(main.getString(R.string.message_msgcheck), message());
        assertEquals(View.VISIBLE, main.findViewById(R.id.paramswindow).getVisibility());
        assertEquals(0, prefs().getInt("count", 0));
    }

    @Test
    public void editChangesTheUnitInPlace() {
        saved("Boat", "300234010000001", MAC, "Truck", "300234010000002", "");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        LinearLayout list = main.findViewById(R.id.devlist);
        ((ViewGroup) list.getChildAt(0)).getChildAt(1).performClick();

        assertEquals("Boat", text(main.findViewById(R.id.paramswindow), R.id.editName));
        assertEquals(MAC, text(main.findViewById(R.id.paramswindow), R.id.editMAC));
        type(main, R.id.editName, "Yacht");
        click(main, R.id.editbuttonsave);

        assertEquals(2, list.getChildCount());
        assertEquals("Yacht", text(list.getChildAt(0), R.id.tvName));
        assertEquals("Truck", text(list.getChildAt(1), R.id.tvName));
        assertEquals("Yacht", prefs().getString("name0", ""));
    }

    @Test
    public void deleteOfAMiddleUnitKeepsTheOthersInOrderAndLeavesNoStaleEntry() {
        saved("A", "1", MAC, "B", "2", MAC, "C", "3", MAC);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        LinearLayout list = main.findViewById(R.id.devlist);
        ((ViewGroup) list.getChildAt(1)).getChildAt(1).performClick();
        click(main, R.id.editbuttondelete);

        assertEquals(2, list.getChildCount());
        assertEquals("A", text(list.getChildAt(0), R.id.tvName));
        assertEquals("C", text(list.getChildAt(1), R.id.tvName));
        assertEquals(2, prefs().getInt("count", 0));
        assertEquals("C", prefs().getString("name1", ""));
        assertFalse(prefs().contains("name2"));
    }

    @Test
    public void cancelAndBackReturnToTheListAndBackOrExitThereCloses() {
        saved("Boat", "1", MAC);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_add);
        type(main, R.id.editName, "Other");
        click(main, R.id.editbuttoncancel);
        assertEquals(View.VISIBLE, main.findViewById(R.id.devlist).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.paramswindow).getVisibility());
        assertEquals(1, prefs().getInt("count", 0));

        shadowOf(main).clickMenuItem(R.id.action_add);
        main.onBackPressed();
        assertEquals(View.VISIBLE, main.findViewById(R.id.devlist).getVisibility());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        MainActivity other = Robolectric.setupActivity(MainActivity.class);
        shadowOf(other).clickMenuItem(R.id.action_exit);
        assertTrue(other.isFinishing());
    }

    @Test
    public void findAddsFoundDevicesToTheSpinnerAndPickingOneFillsTheMac() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_add);
        click(main, R.id.bt_find);
        // The first search is dismissed with OK and a second one started at once.
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(main, R.id.bt_find);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The first tick runs at once.
        assertEquals("9 sec", text(main.findViewById(R.id.paramswindow), R.id.bt_time));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:12:6F:3A:21:77");
        shadowOf(found).setName("New unit");
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        Spinner devices = main.findViewById(R.id.bt_list);
        waitFor(() -> devices.getCount() == 2, 3);
        assertEquals("New unit\n00:12:6F:3A:21:77", devices.getItemAtPosition(1));

        String end = main.getString(R.string.message_endfind);
        waitFor(() -> end.equals(message()), 15);
        assertEquals(end, message());
        assertFalse(progress.isShowing());
        assertEquals("", text(main.findViewById(R.id.paramswindow), R.id.bt_time));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        devices.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:12:6F:3A:21:77", text(main.findViewById(R.id.paramswindow), R.id.editMAC));
        // Two seconds on, the end was still shown only once: the first search's timer is gone.
        waitFor(() -> false, 2);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && end.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count());
    }

    /** Runs the main looper as time passes, until the condition holds or the seconds are up. */
    static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void tappingARowOpensTheUnitScreenWithItsDetails() {
        saved("Boat", "300234010000001", MAC);
        prefs().edit().putInt("servicepass0", 4321).commit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((LinearLayout) main.findViewById(R.id.devlist)).getChildAt(0).performClick();

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SecondActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Boat", started.getStringExtra("name"));
        assertEquals("300234010000001", started.getStringExtra("imei"));
        assertEquals(MAC, started.getStringExtra("mac"));
        assertEquals(1234, started.getIntExtra("pinpass", 0));
        assertEquals(4321, started.getIntExtra("servicepass", 0));
    }
}
