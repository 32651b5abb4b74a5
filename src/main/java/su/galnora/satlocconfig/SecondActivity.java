/*
 * Connects over a Bluetooth RFCOMM socket to the device whose MAC comes from the launching intent,
 * polls its status once a second, and lets the user read and write two configuration sets. onStart
 * starts a one-second UI timer and a ConnectThread that retries the socket connection; once
 * connected, the socket goes to a ManagerThread that reads bytes and posts them to mHandler, which
 * runs parseData on the main thread. Outgoing text commands go through sendCommand, which writes
 * each one on a new thread. Status requests alternate ids 0 and 1, and if no status reply arrives
 * the timer closes and reopens the connection. A "param" reply switches the screen to the matching
 * config layout and fills it; saveConfig sends the widgets back in the same field order.
 */
package su.galnora.satlocconfig;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class SecondActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Service UUID that ConnectThread passes to createRfcommSocketToServiceRecord.
     */
    final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // pairing PIN "1234"
    byte[] pincode = new byte[]{0x31, 0x32, 0x33, 0x34};

    /**
     * Read from the launching intent: mac selects the remote device, and name and imei form the
     * header text.
     */
    String name;
    String mac;
    String imei;

    TextView tvName;
    TextView tvConn;

    /**
     * Status views filled by parseData for status ids 0 and 1; setMainContent binds them again
     * after each layout swap.
     */
    TextView tvHW;
    TextView tvFW;
    TextView tvGSM;
    TextView tvSAT;
    TextView tvTime;
    TextView tvSats;
    TextView tvButton;
    TextView tvMove;
    TextView tvTemp;
    TextView tvBatt;
    TextView tvSBDstate;
    TextView tvSBDdata;
    TextView tvGSMstate;
    TextView tvGSMdata;

    /**
     * Created in onStart and cancelled in onStop, onDestroy and on leaving by back press; a
     * cancelled Timer cannot take new tasks, so each onStart makes a fresh one.
     */
    Timer timer;
    /**
     * Tick counter whose low bit picks the status id, so requests go 0, 1, 0, 1 and so on.
     */
    int t;
    /**
     * Holds only the most recent progress dialog; stopProgress cancels this one and no earlier
     * ones.
     */
    ProgressDialog pd;
    BluetoothAdapter bluetooth;
    BluetoothDevice device;

    Handler mHandler;

    BluetoothSocket btSocket;

    /**
     * When servicepass is nonzero it replaces pinpass as the number sent in #get and #set; with
     * pinpass 1111 and servicepass 0, getParams(1) sends "#get 1111 1".
     */
    int pinpass;
    int servicepass;

    ConnectThread connectBt;
    ManagerThread managerBt;
    /**
     * Copy of connectBt.isConnected taken on each timer tick; it gates polling and the device menu
     * buttons.
     */
    boolean bt_connected;

    /**
     * True while the status layout is shown; parseData writes status views only then, and back
     * press returns to the status layout when it is false.
     */
    boolean main_content;
    /**
     * Set after a #set command is sent, so the next "param" reply is reported as a saved
     * configuration.
     */
    boolean save_config;
    /**
     * True while the open dialog is the connecting one; its OK button then closes the whole
     * screen.
     */
    boolean progress_connecting;

    /**
     * Labels from resources, indexed by numbers the device sends or by spinner positions.
     */
    String[] sbdgsm_state;
    String[] work_mode;
    String[] protocol_type;
    String[] pattern_settings;
    String[] error_answer;
    String[] struct_fields;

    /**
     * Timer ticks left to wait for a status reply; 0 means no request is outstanding.
     */
    int status_timeout;

    /**
     * Holds one generated checkbox per struct_fields entry; child order is the order of
     * data-structure flags on the wire.
     */
    LinearLayout llDataStruct;

    /**
     * Config widgets are bound by setConfigContent and stay null until that layout has been shown.
     */
    Spinner spWM;
    Spinner spProt;
    Spinner spPat;
    CheckBox chWOM;
    CheckBox chHib;
    CheckBox chDAB;
    TextView tvFixT;
    TextView tvSendT;
    CheckBox chSimOp;
    TextView tvAdrPort;
    TextView tvApn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_status);
        main_content = true;
        save_config = false;
        status_timeout = 0;
        progress_connecting = false;

        Intent intent = getIntent();
        name = intent.getStringExtra("name");
        imei = intent.getStringExtra("imei");
        mac = intent.getStringExtra("mac");
        pinpass = intent.getIntExtra("pinpass", 0);
        servicepass = intent.getIntExtra("servicepass", 0);

        bt_connected = false;
        // Created in onCreate on the main thread, so its messages are handled there even though
        // ManagerThread posts them from its own thread; what 999 carries a copy of the bytes read,
        // with their count in arg1.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 999: data received from the device
                if (msg.what == 999) {
                    parseData((byte[]) msg.obj, msg.arg1);
                }
                super.handleMessage(msg);
            }
        };

        tvName = findViewById(R.id.textNameDevice);
        tvConn = findViewById(R.id.textConnectionState);

        tvHW = findViewById(R.id.textHW);
        tvFW = findViewById(R.id.textFW);
        tvGSM = findViewById(R.id.textIMEIGSM);
        tvSAT = findViewById(R.id.textIMEISAT);
        tvTime = findViewById(R.id.textTime);
        tvSats = findViewById(R.id.textSats);
        tvButton = findViewById(R.id.textButton);
        tvMove = findViewById(R.id.textMove);
        tvTemp = findViewById(R.id.textTemp);
        tvBatt = findViewById(R.id.textBatt);
        tvSBDstate = findViewById(R.id.textSBDstate);
        tvSBDdata = findViewById(R.id.textSBDdata);
        tvGSMstate = findViewById(R.id.textGSMstate);
        tvGSMdata = findViewById(R.id.textGSMdata);

        tvName.setText(name + "\n" + imei);
        tvConn.setText(R.string.bt_socketNotConnected);

        sbdgsm_state = getResources().getStringArray(R.array.sbdgsm_state);
        work_mode = getResources().getStringArray(R.array.work_mode);
        protocol_type = getResources().getStringArray(R.array.protocol_type);
        pattern_settings = getResources().getStringArray(R.array.pattern_settings);
        error_answer = getResources().getStringArray(R.array.error_answer);
        struct_fields = getResources().getStringArray(R.array.struct_fields);

        // The adapter is read once; onStart checks isEnabled on it before any connection attempt.
        bluetooth = BluetoothAdapter.getDefaultAdapter();

    }

    @Override
    protected void onStart() {
        super.onStart();
        timer = new Timer();
        // The task runs on the timer's thread, and all of its work is moved to the UI thread so it
        // shares state with the handler and click handlers without races.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("BTl", "timer...");
                        // no status answer in time: reconnect
                        if (status_timeout != 0) {
                            status_timeout--;
                            if (status_timeout == 0) {
                                // Trace: the first tick after connecting sends a request and sets
                                // the count to 5, later ticks lower it to 4, 3, 2, 1, 0, and at 0,
                                // about five seconds after the first unanswered request, the link
                                // is rebuilt; any status reply sets the count back to 0 first.
                                closeConnection();
                                connectBt = new ConnectThread(btSocket);
                                connectBt.start();

                                showProgress(R.string.progress_title_connect, R.string.progress_message_connect);
                            }
                        }

                        if (connectBt != null) {
                            // The progress dialog closes on the tick where the connection first
                            // shows up, that is, when the stored flag is still false but the
                            // thread reports connected.
                            if (!bt_connected && connectBt.isConnected()) {
                                stopProgress();
                            }
                            bt_connected = connectBt.isConnected();
                            if (connectBt.isConnected()) {
                                tvConn.setText(R.string.bt_socketConnected);
                            } else {
                                tvConn.setText(R.string.bt_socketNotConnected);
                            }
                        } else {
                            bt_connected = false;
                        }

                        if (bt_connected) {
                            // Example: t=0 sends "#status 0", t=1 sends "#status 1", t=2 sends
                            // "#status 0" again.
                            getStatus(t++ & 1);
                        }
                    }
                });
            }
        };
        // First run at once, then every 1000 ms.
        timer.schedule(task, 0, 1000);

        // With the adapter off no ConnectThread is made, so each tick finds connectBt null and
        // keeps bt_connected false.
        if (bluetooth.isEnabled()) {
            device = bluetooth.getRemoteDevice(mac);
            if (device != null) {
                // An unpaired device gets the PIN and bonding is started; connection attempts
                // start right after, and ConnectThread's retries cover attempts that fail in the
                // meantime.
                if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    device.setPin(pincode);
                    device.setPairingConfirmation(true);
                    device.createBond();
                }

                // The constructor makes its own socket from device, so the socket passed in does
                // not decide which socket is used.
                connectBt = new ConnectThread(btSocket);
                connectBt.start();

                showProgress(R.string.progress_title_connect, R.string.progress_message_connect);

            } else {
                showMessage(R.string.message_btErrorAdr);

            }
        }
    }

    @Override
    public void onBackPressed() {
        // On the status screen back leaves the activity; on a config screen it only returns to the
        // status layout and keeps the connection.
        if (main_content) {
            timer.cancel();
            closeConnection();
            super.onBackPressed();
        } else {
            setMainContent();
        }
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        closeConnection();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Released while the screen is not seen; onStart makes a new timer and connection.
        timer.cancel();
        closeConnection();
        // The null check covers a stop before any dialog was ever shown.
        if (pd != null) stopProgress();
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.conf_savegsmconfig:
                // Saving GSM settings needs an address:port, and an APN unless automatic operator
                // selection is checked.
                if (tvAdrPort.getText().toString().isEmpty() || (tvApn.getText().toString().isEmpty() && !chSimOp.isChecked())) {
                    showMessage(R.string.message_msgcheck);
                    break;
                }
                saveConfig(1);
                break;
            case R.id.conf_savesatconfig:
                if (tvSendT.getText().toString().isEmpty() || tvFixT.getText().toString().isEmpty()) {
                    showMessage(R.string.message_msgcheck);
                    break;
                }
                int sendT = Integer.parseInt(tvSendT.getText().toString());
                int fixT = Integer.parseInt(tvFixT.getText().toString());
                int pattern = spPat.getSelectedItemPosition();
                // Patterns 1 and 2 have minimum times: pattern 1 raises fields below 480 to 480,
                // pattern 2 raises those below 60 to 60, and other patterns leave them as typed.
                // Example: pattern 2 with fix 30 and send 120 sets fix to 60.
                switch (pattern) {
                    case 1:
                        if (fixT < 480) tvFixT.setText("480");
                        if (sendT < 480) tvSendT.setText("480");
                        break;
                    case 2:
                        if (fixT < 60) tvFixT.setText("60");
                        if (sendT < 60) tvSendT.setText("60");
                        break;
                }
                // The comparison uses the numbers parsed before any raising, but copies the send
                // field's current text. Example: pattern 1, fix 600, send 300: send becomes "480",
                // 600 > 300, so fix becomes "480" too.
                if (fixT > sendT) {
                    tvFixT.setText(tvSendT.getText());
                }
                // saveConfig reads the text fields again, so the adjusted values are the ones
                // sent.
                saveConfig(0);
                break;
            case R.id.conf_cancelbutton:
                setMainContent();
                break;
            case R.id.check_autosimop:
                // Checking automatic operator selection hides the APN field and its label text2;
                // unchecking shows them again.
                if (((CheckBox) view).isChecked()) {
                    tvApn.setVisibility(View.GONE);
                    findViewById(R.id.text2).setVisibility(View.GONE);
                } else {
                    tvApn.setVisibility(View.VISIBLE);
                    findViewById(R.id.text2).setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Makes a new dialog on every call and replaces pd; the title decides whether this is the
     * connecting dialog, whose OK button then calls finish.
     */
    public void showProgress(int title, int message) {
        pd = new ProgressDialog(this);
        pd.setTitle(title);
        pd.setMessage(getResources().getString(message));
        if (title == R.string.progress_title_connect){
            progress_connecting = true;
        }
        else {
            progress_connecting = false;
        }
        pd.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pd.cancel();
                if (progress_connecting) {
                    finish();
                }
            }
        });
        pd.show();
    }

    /**
     * Needs showProgress to have run at least once, as pd is used without a null check.
     */
    public void stopProgress() {
        pd.cancel();
    }

    /**
     * Reinflating the layout detaches the old views, so every status reference is bound again;
     * fields show their defaults until the next status reply, and the connection label until the
     * next tick.
     */
    private void setMainContent() {
        main_content = true;
        setContentView(R.layout.device_status);

        tvName = findViewById(R.id.textNameDevice);
        tvConn = findViewById(R.id.textConnectionState);

        tvHW = findViewById(R.id.textHW);
        tvFW = findViewById(R.id.textFW);
        tvGSM = findViewById(R.id.textIMEIGSM);
        tvSAT = findViewById(R.id.textIMEISAT);
        tvTime = findViewById(R.id.textTime);
        tvSats = findViewById(R.id.textSats);
        tvButton = findViewById(R.id.textButton);
        tvMove = findViewById(R.id.textMove);
        tvTemp = findViewById(R.id.textTemp);
        tvBatt = findViewById(R.id.textBatt);

        tvSBDstate = findViewById(R.id.textSBDstate);
        tvSBDdata = findViewById(R.id.textSBDdata);
        tvGSMstate = findViewById(R.id.textGSMstate);
        tvGSMdata = findViewById(R.id.textGSMdata);

        tvName.setText(name + "\n" + imei);
        tvConn.setText(R.string.bt_socketNotConnected);
    }

    /**
     * Type 0 shows the satellite layout with spinners built from the resource arrays; type 1 shows
     * the GSM layout and rebuilds the data-structure checkboxes.
     */
    public void setConfigContent(int type){
        main_content = false;
        switch (type){
            case 0:
                setContentView(R.layout.device_satconfig);

                spWM = findViewById(R.id.spinner_wm);
                spProt = findViewById(R.id.spinner_protocol);
                spPat = findViewById(R.id.spinner_pattern);
                chWOM = findViewById(R.id.check_wom);
                chHib = findViewById(R.id.check_hib);
                chDAB = findViewById(R.id.check_dab);
                tvFixT = findViewById(R.id.edit_fixtime);
                tvSendT = findViewById(R.id.edit_sendtime);

                ArrayAdapter<String> adapterWM = new ArrayAdapter<>(this, R.layout.row, R.id.spinner_item, work_mode);
                adapterWM.setDropDownViewResource(R.layout.drop_row);
                spWM.setAdapter(adapterWM);

                ArrayAdapter<String> adapterProt = new ArrayAdapter<>(this, R.layout.row, R.id.spinner_item, protocol_type);
                adapterProt.setDropDownViewResource(R.layout.drop_row);
                spProt.setAdapter(adapterProt);

                ArrayAdapter<String> adapterPat = new ArrayAdapter<>(this, R.layout.row, R.id.spinner_item, pattern_settings);
                adapterPat.setDropDownViewResource(R.layout.drop_row);
                spPat.setAdapter(adapterPat);

                break;
            case 1:
                setContentView(R.layout.device_gsmconfig);

                tvAdrPort = findViewById(R.id.edit_adrport);
                tvApn = findViewById(R.id.edit_apnsim);
                chSimOp = findViewById(R.id.check_autosimop);
                llDataStruct = findViewById(R.id.data_struct);
                llDataStruct.removeAllViews();
                // One checkbox per struct_fields entry with id 100+i; parseData and saveConfig map
                // flags to boxes by child index, so this order is the wire order.
                for (int i=0;i<struct_fields.length;i++) {
                    CheckBox checkBox = new CheckBox(this);
                    checkBox.setText(struct_fields[i]);
                    checkBox.setChecked(false);
                    checkBox.setId(100+i);
                    llDataStruct.addView(checkBox);
                }

                break;
        }

    }

    /**
     * Clearing managerBt turns sendCommand into a no-op at once; closing the socket makes
     * ManagerThread's blocked read fail, which ends its loop.
     */
    public void closeConnection() {
        managerBt = null;
        if (connectBt != null) {
            connectBt.close();
        }
        connectBt = null;
    }

    /**
     * Error-style dialog for a string resource id; the overload below takes literal text such as
     * device error strings.
     */
    public void showMessage(int text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.message_title);
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setMessage(text);
        builder.setPositiveButton("OK", null);
        builder.create();
        builder.show();

    }

    public void showMessage(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.message_title);
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setMessage(text);
        builder.setPositiveButton("OK", null);
        builder.create();
        builder.show();
    }

    /**
     * Device menu buttons other than Exit do nothing while disconnected. Reset is sent without a
     * line ending; the SAT and GSM buttons show a wait dialog that the matching "param" or "error"
     * reply closes.
     */
    public void onClickDeviceMenu(View view) {
        switch (view.getId()){
            case R.id.buttonExit: finish();
                break;
            case R.id.buttonReset:
                if (!bt_connected) break;
                sendCommand("#reset".getBytes());
                break;
            case R.id.buttonSetSAT:
                if (!bt_connected) break;
                showProgress(R.string.progress_title2,R.string.progress_message2);
                getParams(0);
                break;
            case R.id.buttonSetGSM:
                if (!bt_connected) break;
                showProgress(R.string.progress_title2,R.string.progress_message2);
                getParams(1);
                break;

        }
    }

    /**
     * Makes the socket and retries connect on its own thread; connected is read from the UI thread
     * through isConnected on each timer tick.
     */
    private class ConnectThread extends Thread {
        BluetoothSocket mmSocket;
        boolean connected = false;
        boolean running = false;

        private ConnectThread(BluetoothSocket mmSocket) {
            this.mmSocket = mmSocket;
            try {
                // If socket creation fails, the argument passed in stays as the socket.
                this.mmSocket = device.createRfcommSocketToServiceRecord(sppUuid);
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            int cnt = 0;
            running = true;
            // up to 100 retries, one second apart; none when no socket could be made
            while (running && mmSocket != null) {
                try {
                    Log.d("BTl", "connecting...");
                    // connect blocks until it succeeds, fails, or close is called from another
                    // thread.
                    mmSocket.connect();
                    connected = true;
                    break;
                } catch (IOException e) {
                    Log.d("BTl", "fail connecting");
                    // Counting: failures with cnt 0 to 99 each wait one second, so the 101st
                    // failure, about 100 seconds in, closes the socket and ends the thread.
                    if (cnt < 100) {
                        Log.d("BTl", "retry connection");
                        try {
                            sleep(1000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        cnt++;
                    } else {
                        try {
                            Log.d("BTl", "close connection");
                            mmSocket.close();
                        } catch (IOException ignored) {
                        }
                        connected = false;
                        return;
                    }
                }
            }
            if (connected) {
                // Runs on this thread, so managerBt is assigned here and read later by the UI
                // thread.
                manageConnectedSocket(mmSocket);
            }
        }

        /**
         * Clearing running stops further retries, and closing the socket aborts a connect in
         * progress.
         */
        private void close() {
            running = false;
            try {
                if (mmSocket != null) this.mmSocket.close();
            } catch (IOException ignored) {
            }
            connected = false;
        }

        private boolean isConnected() {
            return connected;
        }
    }

    /**
     * Starts reading and enables writing; until this runs, sendCommand drops every command.
     */
    public void manageConnectedSocket(BluetoothSocket mmSocket) {
        managerBt = new ManagerThread(mmSocket);
        managerBt.start();
    }

    public void sendCommand(byte[] buf) {
        if (managerBt == null) {
            return;
        }
        managerBt.write(buf);
        Log.d("BTl", new String(buf));
    }

    /**
     * Sends "#status <id>" with CRLF and starts a five-tick wait only when none is pending, so
     * repeated polls do not stretch an outstanding wait.
     */
    public void getStatus(int id){
        sendCommand(String.format("#status %d\r\n",id).getBytes());
        if (status_timeout == 0) status_timeout = 5;
    }

    /**
     * Request has no line ending; example with pin 1234 and id 0: "#get 1234 0".
     */
    public void getParams(int id){
        int pin = pinpass;
        if (servicepass != 0) pin = servicepass;
        sendCommand(String.format("#get %d %d",pin,id).getBytes());
    }

    /**
     * Only "1" counts as pressed; any other value, including one with trailing spaces, reads as
     * released.
     */
    public String stateButton(String value) {
        if (value.equals("1")) {
            return getString(R.string.st_button_pressed);
        } else {
            return getString(R.string.st_button_release);
        }
    }

    public String stateMove(String value) {
        if (value.equals("1")) {
            return getString(R.string.st_moved);
        } else {
            return getString(R.string.st_stoped);
        }
    }

    /**
     * Returns an empty string for -1 or for an index at or past the array's end.
     */
    public String getStateFromIndex(int index) {
        String value = "";
        if (index != -1 && index<sbdgsm_state.length){
            value = sbdgsm_state[index];
        }
        return value;
    }

    /**
     * Decodes the chunk with the platform default charset and ignores length, since the array
     * already has exactly that many bytes. Each keyword is checked on its own, so one chunk can
     * trigger several branches, and only the first occurrence of each keyword is handled.
     */
    public void parseData(byte[] inbuf, int length) {
        String fromDevice = new String(inbuf);
        int cx;
        Log.d("BTl", fromDevice);

        cx = fromDevice.indexOf("status");
        if (cx != -1 && fromDevice.length()>cx+10) {
            String data = fromDevice.substring(cx + 10);
            String[] params = data.split(",");
            // Any status reply ends the reconnect wait, even one whose field count is then
            // rejected.
            status_timeout = 0;
            // The id is the character after "status ", and fields start three characters later,
            // past the id and two separator characters. Example: "status 0: a,b" gives id '0' and
            // fields "a" and "b". The length test counts from cx, so a read that ends just after the
            // keyword is skipped.
            switch (fromDevice.charAt(cx + 7)) {
                case '0':
                    // Needs exactly ten fields; the last one is trimmed because it carries the
                    // line end.
                    if (main_content && params.length == 10) {

                        tvHW.setText(getString(R.string.st_hw) + " " + params[0]);
                        tvFW.setText(getString(R.string.st_fw) + " " + params[1]);
                        tvSAT.setText(getString(R.string.st_imeisat) + " " + params[2]);
                        tvGSM.setText(getString(R.string.st_imeigsm) + " " + params[3]);
                        tvTime.setText(getString(R.string.st_time) + " " + params[4]);
                        tvSats.setText(getString(R.string.st_sats) + " " + params[5]);
                        tvButton.setText(getString(R.string.st_button) + " " + stateButton(params[6]));
                        tvMove.setText(getString(R.string.st_move) + " " + stateMove(params[7]));
                        tvTemp.setText(getString(R.string.st_temp) + " " + params[8] + " C");
                        tvBatt.setText(getString(R.string.st_batt) + " " + params[9].trim() + " В");
                    }break;

                case '1':
                    if (main_content && params.length == 7) {
                        // Fields 0 and 3 are state indexes shown with their label and the raw code
                        // in brackets; fields 2 and 5 are the pending data shown as is.
                        tvSBDstate.setText(getString(R.string.st_state) + " " + getStateFromIndex(Integer.parseInt(params[0])) + " (" + params[1] + ")");
                        tvSBDdata.setText(getString(R.string.st_datatosend) + " " + params[2]);
                        tvGSMstate.setText(getString(R.string.st_state) + " " + getStateFromIndex(Integer.parseInt(params[3])) + " (" + params[4] + ")");
                        tvGSMdata.setText(getString(R.string.st_datatosend) + " " + params[5]);
                    }break;
            }
        }
        // The error code is the single character at cx+6. Example: "error 3..." gives 3, which
        // picks error_answer[3]; a code outside the array shows nothing but still closes the wait
        // dialog.
        cx = fromDevice.indexOf("error");
        if (cx != -1 && fromDevice.length()>cx+8) {
            stopProgress();
            int err = Integer.parseInt(fromDevice.substring(cx+6, cx+7));
            if (err>=0 && err<error_answer.length) {
                showMessage(error_answer[err]);
            }
        }
        // The trailing space keeps this match from firing on "param" inside other text. As with
        // status, "param 1: a,b" has id '1' at cx+6 and fields starting at cx+9.
        cx = fromDevice.indexOf("param ");
        if (cx != -1 && fromDevice.length()>cx+10) {
            stopProgress();
            // After a #set, the next param reply counts as confirmation and is reported once.
            if (save_config) {
                showMessage(R.string.message_configsaved);
                save_config = false;
            }
            String data = fromDevice.substring(cx + 9);
            String[] params = data.split(",");
            switch (fromDevice.charAt(cx + 6)) {
                case '0':
                    // Eight fields, in the order saveConfig writes them for type 0; a different
                    // count leaves the current screen unchanged.
                    if(params.length == 8){
                        setConfigContent(0);
                        spWM.setSelection(Integer.parseInt(params[0]));
                        chWOM.setChecked(params[1].equals("1"));
                        chHib.setChecked(params[2].equals("1"));
                        chDAB.setChecked(params[3].equals("1"));
                        spProt.setSelection(Integer.parseInt(params[4]));
                        spPat.setSelection(Integer.parseInt(params[5]));
                        tvFixT.setText(params[6]);
                        tvSendT.setText(params[7].trim());
                    }break;
                case '1':
                    if(params.length == 5){
                        setConfigContent(1);
                        // Address and port arrive as two fields and are joined with ':';
                        // saveConfig turns ':' back into ','. Example: "host" and "8080" give
                        // "host:8080".
                        tvAdrPort.setText(params[0]+":"+params[1]);
                        // "0" means automatic operator selection, matching saveConfig, which
                        // writes "0" when the box is checked.
                        chSimOp.setChecked(params[2].equals("0"));
                        tvApn.setText(params[3]);
                        if (chSimOp.isChecked()) {
                            tvApn.setVisibility(View.GONE);
                            findViewById(R.id.text2).setVisibility(View.GONE);
                        } else {
                            tvApn.setVisibility(View.VISIBLE);
                            findViewById(R.id.text2).setVisibility(View.VISIBLE);
                        }
                        // Trimmed so the line end is not read as a flag.
                        params[4] = params[4].trim();
                        // Character j sets checkbox j, in the order saveConfig writes them. The loop
                        // stops at the shorter of the string and the checkbox list.
                        for(int j=0;j<params[4].length() && j<llDataStruct.getChildCount();j++){
                            CheckBox ch = (CheckBox) llDataStruct.getChildAt(j);
                            if (params[4].charAt(j) == '1') ch.setChecked(true);
                            else ch.setChecked(false);
                        }
                    }break;
            }
        }
    }

    /**
     * Builds "#set <pin> <type>: <body>\r\n" from the widgets of the layout for that type, so it
     * must only run while that layout is shown. Type 0 sends eight comma fields. Type 1 sends
     * address and port split by ',', the operator flag, the APN, then one digit per checkbox plus
     * a final '0'. Example: "host:8080", automatic checked, APN "apn", two boxes with only the
     * first checked gives "host,8080,0,apn,100". Both bodies end with CRLF before the outer CRLF
     * is added.
     */
    public void saveConfig(int type){
        int pin = pinpass;
        if (servicepass != 0) pin = servicepass;
        String msg = "";
        switch (type){
            case 0:
                msg = spWM.getSelectedItemPosition()+",";
                msg = msg + (chWOM.isChecked()?"1,":"0,");
                msg = msg + (chHib.isChecked()?"1,":"0,");
                msg = msg + (chDAB.isChecked()?"1,":"0,");
                msg = msg + spProt.getSelectedItemPosition()+",";
                msg = msg + spPat.getSelectedItemPosition()+",";
                msg = msg + tvFixT.getText().toString()+",";
                msg = msg + tvSendT.getText().toString()+"\r\n";
                break;
            case 1:
                msg = tvAdrPort.getText().toString();
                msg = msg.replace(':',',')+",";
                msg = msg + (chSimOp.isChecked()?"0,":"1,");
                msg = msg + tvApn.getText().toString()+",";
                for(int i=0;i<llDataStruct.getChildCount();i++){
                    CheckBox ch = (CheckBox) llDataStruct.getChildAt(i);
                    if (ch.isChecked()) msg = msg + "1";
                    else msg = msg + "0";
                }
                msg = msg + "0\r\n";
                break;
        }
        sendCommand(String.format("#set %d %d: %s\r\n", pin,type, msg).getBytes());
        // Set after sending so the reply that follows is reported as a save.
        save_config = true;
    }

    /**
     * Owns the socket streams: run loops on reads and hands each chunk to mHandler, while write
     * sends on short-lived threads.
     */
    private class ManagerThread extends Thread {
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        ManagerThread(BluetoothSocket socket) {
            InputStream tmpInStream = null;
            OutputStream tmpOutStream = null;
            // If either stream can't be fetched it stays null; write then skips sending, and run
            // fails on its first read.
            try {
                tmpInStream = socket.getInputStream();
                tmpOutStream = socket.getOutputStream();
            } catch (IOException ignored) {

            }
            mmInStream = tmpInStream;
            mmOutStream = tmpOutStream;
            Log.d("BTl", "manager created");
        }

        @Override
        public void run() {
            byte[] buf = new byte[1024];
            int len;
            Log.d("BTl", "manager started");
            while (true) {
                try {
                    // Blocks until data arrives; a chunk may hold part of a reply or several
                    // replies.
                    len = mmInStream.read(buf);
                    if (len > 0) {
                        Log.d("BTl", "received data");
                        Message msg = Message.obtain();
                        // Copied because buf is reused by the next read, which may run before the
                        // handler has parsed this chunk.
                        byte[] data = new byte[len];
                        System.arraycopy(buf, 0, data, 0, len);
                        msg.obj = data;
                        msg.arg1 = len;
                        msg.what = 999;
                        mHandler.sendMessage(msg);
                    }

                } catch (IOException e) {
                    break;
                }
            }
        }

        /**
         * Each write runs on its own new thread so the UI thread never blocks on the socket; two
         * writes started close together run on separate threads, so this code does not fix their
         * order.
         */
        void write(byte[] buffer) {
            Runnable writeRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mmOutStream != null) {
                        try {
                            Log.d("BTl", "sending data");
                            mmOutStream.write(buffer);
                            mmOutStream.flush();
                        } catch (IOException ignored) {
                        }
                    }
                }
            };
            new Thread(writeRunnable).start();
        }
    }

}
