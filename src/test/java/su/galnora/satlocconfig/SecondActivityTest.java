package su.galnora.satlocconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static su.galnora.satlocconfig.MainActivityTest.MAC;
import static su.galnora.satlocconfig.MainActivityTest.message;
import static su.galnora.satlocconfig.MainActivityTest.waitFor;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SecondActivityTest {
    TrackerUnit unit;
    ActivityController<SecondActivity> controller;
    SecondActivity screen;

    @Before
    public void connect() throws Exception {
        unit = new TrackerUnit(MAC, "Tracker", 1234).pair().switchOn();
    }

    @After
    public void close() throws InterruptedException {
        if (controller != null) controller.pause().stop().destroy();
        unit.switchOff();
    }

    /** Opens the unit screen as the user does: a tap on the saved unit's row in the list. */
    SecondActivity open(int pinpass, int servicepass) {
        MainActivityTest.saved("Boat", "300234010000001", MAC);
        MainActivityTest.prefs().edit().putInt("pinpass0", pinpass).putInt("servicepass0", servicepass).commit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((LinearLayout) main.findViewById(R.id.devlist)).getChildAt(0).performClick();
        controller = Robolectric.buildActivity(SecondActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        return screen = controller.get();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    String shownFields() {
        LinearLayout fields = screen.findViewById(R.id.data_struct);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < fields.getChildCount(); i++) {
            shown.append(((CheckBox) fields.getChildAt(i)).isChecked() ? '1' : '0');
        }
        return shown.toString();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitForStatus() throws InterruptedException {
        waitFor(() -> text(R.id.textHW).length() > 0 && text(R.id.textSBDstate).length() > 0, 8);
    }

    /** Opens a settings form as the user does, and waits for the unit's answer to fill it. */
    void openForm(int button, int field) throws InterruptedException {
        waitFor(() -> screen.bt_connected, 5);
        click(button);
        waitFor(() -> screen.findViewById(field) != null, 5);
    }

    @Test
    public void connectPairsWithPin1234AndShowsTheDialogUntilConnected() throws Exception {
        shadowOf(unit.device).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(unit.device).setCreatedBond(true);
        ShadowBluetoothSocket socket = shadowOf(unit.device.createRfcommSocketToServiceRecord(TrackerUnit.SPP));
        socket.blockConnect();
        open(1234, 0);
        assertEquals(BluetoothDevice.BOND_BONDED, unit.device.getBondState());
        assertArrayEquals("1234".getBytes(), shadowOf(unit.device).getPin());

        Dialog connecting = ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());
        assertEquals(screen.getString(R.string.bt_socketNotConnected), text(R.id.textConnectionState));
        socket.unblockConnect();
        waitFor(() -> !connecting.isShowing(), 5);
        assertFalse(connecting.isShowing());
        assertEquals(screen.getString(R.string.bt_socketConnected), text(R.id.textConnectionState));
    }

    @Test
    public void leavingWhileConnectingAndComingBackConnectsAndPollsAgain() throws Exception {
        shadowOf(unit.device.createRfcommSocketToServiceRecord(TrackerUnit.SPP)).blockConnect();
        open(1234, 0);
        controller.pause().stop();
        // On a phone each connection gets a new socket; Robolectric shares one, so the unit moves
        // to a fresh one.
        unit.switchOff();
        ShadowBluetoothDevice.reset();
        unit.switchOn();
        controller.restart().resume();
        waitForStatus();
        assertEquals("Hardware: 2.1", text(R.id.textHW));
        assertEquals(screen.getString(R.string.bt_socketConnected), text(R.id.textConnectionState));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    /** As on a phone: no RFCOMM socket can be made while Bluetooth is off. */
    @Implements(BluetoothDevice.class)
    public static class RadioOffDevice extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) throw new IOException("Bluetooth is off");
            return super.createRfcommSocketToServiceRecord(uuid);
        }
    }

    @Test
    @Config(shadows = RadioOffDevice.class)
    public void bluetoothTurnedOffWhileOpenFailsTheReconnectWithoutACrash() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            open(1234, 0);
            waitForStatus();
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
            unit.switchOff();
            waitFor(() -> ShadowDialog.getLatestDialog().isShowing(), 10);
            Thread connecting = screen.connectBt;
            connecting.join(1000);
            assertEquals(screen.getString(R.string.bt_socketNotConnected), text(R.id.textConnectionState));
            screen.onBackPressed();
            assertTrue(screen.isFinishing());
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void liveStatusFillsTheScreenAndSilenceReconnects() throws Exception {
        open(1234, 0);
        waitForStatus();
        assertEquals("Boat\n300234010000001", text(R.id.textNameDevice));
        assertEquals("Hardware: 2.1", text(R.id.textHW));
        assertEquals("Firmware: 1.7.3", text(R.id.textFW));
        assertEquals("Satellite IMEI: 300234010123450", text(R.id.textIMEISAT));
        assertEquals("GSM IMEI: 356938035643809", text(R.id.textIMEIGSM));
        assertTrue(text(R.id.textTime).matches("Time: \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Satellites: 9", text(R.id.textSats));
        assertEquals("Button: released", text(R.id.textButton));
        assertEquals("Movement: moving", text(R.id.textMove));
        assertEquals("Temperature: 21 C", text(R.id.textTemp));
        assertEquals("Battery: 3.9 В", text(R.id.textBatt));
        assertEquals("State: idle (signal 4)", text(R.id.textSBDstate));
        assertEquals("Data to send: 3", text(R.id.textSBDdata));
        assertEquals("State: sending (signal 3)", text(R.id.textGSMstate));
        assertEquals("Data to send: 2", text(R.id.textGSMdata));

        unit.switchOff();
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing(), 10);
        assertEquals(screen.getString(R.string.progress_title_connect),
                shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        assertEquals(screen.getString(R.string.bt_socketNotConnected), text(R.id.textConnectionState));
    }

    @Test
    public void answersWithTheWrongFieldCountOrCutShortAreIgnored() throws Exception {
        unit.switchOff();
        open(1234, 0);
        byte[] nine = "status 0: 2.1,1.7.3,1,2,12:00:00,9,0,1,21\r\n".getBytes();
        byte[] six = "status 1: 1,x,3,1,y,2\r\n".getBytes();
        screen.parseData(nine, nine.length);
        screen.parseData(six, six.length);
        // A read that ends just after the keyword, the rest coming in the next read.
        for (String cut : new String[] {"21,3.9\r\nstatus 0", "3.9\r\nerror", "3.9\r\nparam 1"}) {
            screen.parseData(cut.getBytes(), cut.length());
        }
        assertEquals("", text(R.id.textHW));
        assertEquals("", text(R.id.textSBDstate));
    }

    @Test
    public void satSettingsAreShownAndSavedWithTheRulesApplied() throws Exception {
        open(1234, 0);
        openForm(R.id.buttonSetSAT, R.id.spinner_pattern);
        assertEquals(1, ((Spinner) screen.findViewById(R.id.spinner_wm)).getSelectedItemPosition());
        assertTrue(((CheckBox) screen.findViewById(R.id.check_wom)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.check_hib)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.check_dab)).isChecked());
        assertEquals(2, ((Spinner) screen.findViewById(R.id.spinner_protocol)).getSelectedItemPosition());
        assertEquals("300", text(R.id.edit_fixtime));
        assertEquals("600", text(R.id.edit_sendtime));

        ((TextView) screen.findViewById(R.id.edit_sendtime)).setText("");
        click(R.id.conf_savesatconfig);
        assertEquals(screen.getString(R.string.message_msgcheck), message());

        // Economy pattern: both periods at least 480 s, and fix no longer than send.
        ((Spinner) screen.findViewById(R.id.spinner_pattern)).setSelection(1);
        ((TextView) screen.findViewById(R.id.edit_fixtime)).setText("500");
        ((TextView) screen.findViewById(R.id.edit_sendtime)).setText("100");
        click(R.id.conf_savesatconfig);
        String saved = screen.getString(R.string.message_configsaved);
        waitFor(() -> saved.equals(message()), 5);
        assertEquals(saved, message());
        assertArrayEquals(new String[] {"1", "1", "0", "1", "2", "1", "480", "480"}, unit.satSettings);
    }

    @Test
    public void patternMinimumsRaiseShortPeriods() throws Exception {
        open(1234, 0);
        openForm(R.id.buttonSetSAT, R.id.spinner_pattern);
        ((Spinner) screen.findViewById(R.id.spinner_pattern)).setSelection(2);
        ((TextView) screen.findViewById(R.id.edit_fixtime)).setText("30");
        ((TextView) screen.findViewById(R.id.edit_sendtime)).setText("40");
        click(R.id.conf_savesatconfig);
        waitFor(() -> unit.satSettings[5].equals("2"), 5);
        assertEquals("60", unit.satSettings[6]);
        assertEquals("60", unit.satSettings[7]);
    }

    @Test
    public void gsmSettingsAreShownAndSavedAndReadBack() throws Exception {
        open(1234, 0);
        openForm(R.id.buttonSetGSM, R.id.data_struct);
        assertEquals("track.example.org:5000", text(R.id.edit_adrport));
        assertEquals("internet", text(R.id.edit_apnsim));
        CheckBox auto = screen.findViewById(R.id.check_autosimop);
        assertFalse(auto.isChecked());
        LinearLayout fields = screen.findViewById(R.id.data_struct);
        String[] names = screen.getResources().getStringArray(R.array.struct_fields);
        assertEquals(names.length, fields.getChildCount());
        assertEquals(names[0], ((CheckBox) fields.getChildAt(0)).getText().toString());
        assertEquals("11010011", shownFields());

        ((TextView) screen.findViewById(R.id.edit_apnsim)).setText("");
        click(R.id.conf_savegsmconfig);
        assertEquals(screen.getString(R.string.message_msgcheck), message());
        click(R.id.check_autosimop);
        assertEquals(View.GONE, screen.findViewById(R.id.edit_apnsim).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.text2).getVisibility());
        ((TextView) screen.findViewById(R.id.edit_adrport)).setText("");
        click(R.id.conf_savegsmconfig);
        assertEquals(screen.getString(R.string.message_msgcheck), message());

        ((TextView) screen.findViewById(R.id.edit_adrport)).setText("gps.example.net:7001");
        ((CheckBox) fields.getChildAt(0)).setChecked(false);
        ((CheckBox) fields.getChildAt(7)).setChecked(true);
        click(R.id.conf_savegsmconfig);
        waitFor(() -> unit.gsmSettings[0].equals("gps.example.net"), 5);
        assertArrayEquals(new String[] {"gps.example.net", "7001", "0", "", "010100110"}, unit.gsmSettings);

        click(R.id.conf_cancelbutton);
        openForm(R.id.buttonSetGSM, R.id.data_struct);
        assertEquals("01010011", shownFields());
        assertTrue(((CheckBox) screen.findViewById(R.id.check_autosimop)).isChecked());
    }

    @Test
    public void aWrongServicePasswordShowsTheWrongPasswordAnswer() throws Exception {
        open(1234, 1111);
        waitFor(() -> screen.bt_connected, 5);
        click(R.id.buttonSetSAT);
        String wrong = screen.getResources().getStringArray(R.array.error_answer)[1];
        waitFor(() -> wrong.equals(message()), 5);
        assertEquals(wrong, message());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonSetSAT).getVisibility());
    }

    @Test
    public void resetRestartsTheUnitAndExitCloses() throws Exception {
        open(1234, 0);
        waitForStatus();
        click(R.id.buttonReset);
        waitFor(() -> text(R.id.textSBDdata).equals("Data to send: 0"), 5);
        assertEquals("Data to send: 0", text(R.id.textSBDdata));
        assertEquals("Data to send: 0", text(R.id.textGSMdata));
        click(R.id.buttonExit);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelAndBackReturnToStatusAndExitOrBackThereCloses() throws Exception {
        open(1234, 0);
        openForm(R.id.buttonSetSAT, R.id.spinner_pattern);
        click(R.id.conf_cancelbutton);
        waitForStatus();
        assertEquals("Hardware: 2.1", text(R.id.textHW));

        openForm(R.id.buttonSetGSM, R.id.data_struct);
        screen.onBackPressed();
        waitForStatus();
        assertEquals("Hardware: 2.1", text(R.id.textHW));
        assertFalse(screen.isFinishing());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertNull(screen.connectBt);
    }
}
