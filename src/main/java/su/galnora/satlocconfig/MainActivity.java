/*
 * Keeps a list of units, each with a name, IMEI, MAC and two integer passwords, stored in this
 * activity's private preferences under indexed keys. The screen swaps between a list of inflated
 * rows and an edit form, with `main_content` tracking which one is visible and `editItemIndex`
 * choosing between updating a row and appending a new one. A spinner of paired or discovered
 * Bluetooth devices fills the MAC field. A 10-second discovery is driven by a broadcast receiver
 * and a one-second timer. Tapping a complete row hands its fields to `SecondActivity` as intent
 * extras.
 */
package su.galnora.satlocconfig;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    Spinner bt_list;
    TextView tvName,tvIMEI,tvMAC,tvPinPass,tvServicePass,tvbttime;
    BluetoothAdapter bluetooth;
    BluetoothDevice device;
    ProgressDialog pd;
    /**
     * Seconds left in the current discovery, counted down by the timer task and shown in
     * `tvbttime`.
     */
    int bt_findtimeout;
    Timer bt_timer;

    int editItemIndex;  //0..n = edit item index, -1 = add new
    SharedPreferences sPref;
    LinearLayout devlist,paramswindow;
    ArrayList<groupItem> groupUnit;
    /**
     * Parallel device lists for the spinner: `nameAdapter` starts with a header entry, so spinner
     * position p matches `adrAdapter` index p-1.
     */
    ArrayList<String> adrAdapter,nameAdapter;

    /**
     * True while the unit list is shown and false while the edit form is shown; back-press
     * handling depends on it.
     */
    boolean main_content;

    /**
     * Runs for each device found during discovery and appends its label and address to the
     * parallel lists. The spinner only shows them after `updateBtSpinner` rebuilds its adapter.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                nameAdapter.add(device.getName() + "\n" + device.getAddress());
                adrAdapter.add(device.getAddress());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        main_content = true;
        editItemIndex = -1;
        devlist=findViewById(R.id.devlist);
        paramswindow=findViewById(R.id.paramswindow);

        tvName=findViewById(R.id.editName);
        tvIMEI=findViewById(R.id.editIMEI);
        tvMAC=findViewById(R.id.editMAC);
        tvPinPass=findViewById(R.id.editPinPass);
        tvServicePass=findViewById(R.id.editServicePass);


        bt_list=findViewById(R.id.bt_list);
        tvbttime=findViewById(R.id.bt_time);

        bt_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header and has no address, so it leaves the MAC field
                // unchanged. Example: position 2 copies `adrAdapter.get(1)`.
                if(adrAdapter!=null && position>0)
                    tvMAC.setText(adrAdapter.get(position-1));
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        adrAdapter=new ArrayList<String>();
        nameAdapter=new ArrayList<String>();

        groupUnit=new ArrayList<groupItem>();

        // Units are loaded and drawn before the Bluetooth check, so the list is already built even
        // if the activity then finishes for lack of an adapter.
        loadUnits();
        viewList();

        //bluetooth
        bluetooth = BluetoothAdapter.getDefaultAdapter();

        if (bluetooth == null){
            showMessage(R.string.message_nobluetooth);
            finish();
            return;
        }

        // Enabling is only requested here. The result is not awaited, so the bonded-device query
        // below runs only if Bluetooth was already on.
        if (!bluetooth.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
        adrAdapter.clear();
        nameAdapter.clear();
        nameAdapter.add(getResources().getString(R.string.bt_devlist));

        if(bluetooth.isEnabled()){
            Set<BluetoothDevice> pairedDevices = bluetooth.getBondedDevices();
            // With no bonded devices, no adapter is set and the spinner stays empty until a search
            // is run.
            if (pairedDevices.size() > 0) {
                for(BluetoothDevice dev : pairedDevices) {
                    nameAdapter.add(dev.getName() + "\n" + dev.getAddress());
                    adrAdapter.add(dev.getAddress());
                }

                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, nameAdapter);

                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                bt_list.setAdapter(spinnerArrayAdapter);

            }
        }

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_add) {
            editItemIndex=-1;
            clearEdits();
            viewParams();
            return true;
        }else if(id == R.id.action_exit){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // From the edit form, back returns to the list without saving the form.
        if(main_content)
            finish();
        else
            viewList();
    }

    /**
     * Each call builds a new dialog and stores it in `pd`. The OK button and `stopProgress` both
     * cancel whichever dialog is stored there last.
     */
    public void showProgress() {
        pd = new ProgressDialog(this);
        pd.setTitle(R.string.progress_title);
        pd.setMessage(getResources().getString(R.string.progress_message));
        pd.setButton(ProgressDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pd.cancel();
            }
        });
        pd.show();
    }

    public void stopProgress() {
        pd.cancel();
    }

    /**
     * A new adapter is built over the same `nameAdapter` list, so entries added by the receiver
     * since the last call become visible.
     */
    public void updateBtSpinner(){
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, nameAdapter);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bt_list.setAdapter(spinnerArrayAdapter);
    }

    public void onClick(View v){
        switch (v.getId()){
            // Starts a fresh search: the receiver is registered, the lists are reset to just the
            // header, and any earlier countdown timer is cancelled before a new one is made.
            case R.id.bt_find:
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                this.registerReceiver(mReceiver, filter);
                adrAdapter.clear();
                nameAdapter.clear();
                nameAdapter.add(getResources().getString(R.string.bt_devlist));

                showProgress();
                bluetooth.startDiscovery();

                //таймер 10 сек
                if (bt_timer != null) bt_timer.cancel();
                bt_timer = new Timer();
                TimerTask bt_timertask = new TimerTask() {
                    @Override
                    public void run() {
                        // The countdown runs on the UI thread because it touches views, the dialog
                        // and the timer.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Each tick decrements and redraws the spinner. The tick that
                                // finds zero stops discovery, closes the dialog and cancels the
                                // timer.
                                if(bt_findtimeout!=0){
                                    bt_findtimeout--;
                                    updateBtSpinner();
                                    tvbttime.setText(String.format("%d sec",bt_findtimeout));
                                }else{
                                    stopProgress();
                                    bluetooth.cancelDiscovery();
                                    bt_timer.cancel();
                                    tvbttime.setText("");
                                    showMessage(R.string.message_endfind);
                                }
                            }
                        });
                    }
                };
                // The first tick is due at once, but its UI work is queued behind this click
                // handler, so it sees the value 10 set just below. Ticks then go 10→9 … 1→0 over
                // about ten seconds, and the next tick ends the search.
                bt_timer.schedule( bt_timertask,0L, 1000L);
                bt_findtimeout=10;
                tvbttime.setText(String.format("%d sec",bt_findtimeout));
                break;

            case R.id.editbuttonsave:
                // `checkEdits` does not require the service password. Both password fields are set
                // to "0" when empty, because `parseInt` needs decimal text within int range.
                if(!checkEdits()) break;
                groupItem newitem;
                // For index -1 a new item is filled and appended. Otherwise the existing list
                // entry is changed in place.
                if(editItemIndex==-1)
                    newitem=new groupItem();
                else
                    newitem=groupUnit.get(editItemIndex);

                newitem.name=tvName.getText().toString();
                newitem.imei=tvIMEI.getText().toString();
                newitem.mac=tvMAC.getText().toString();

                if(tvPinPass.getText().toString().isEmpty()) tvPinPass.setText("0");
                if(tvServicePass.getText().toString().isEmpty()) tvServicePass.setText("0");
                newitem.pinpass=Integer.parseInt(tvPinPass.getText().toString());
                newitem.servicepass=Integer.parseInt(tvServicePass.getText().toString());

                if(editItemIndex==-1)
                    groupUnit.add(newitem);

                // Saving rewrites every stored unit, not only the edited one.
                saveUnits();
                // falls through: return to the list after saving

            case R.id.editbuttoncancel:
                viewList();
                break;

            case R.id.editbuttondelete:
                // The bounds check makes delete on a new entry (index -1) remove nothing; the list
                // is still saved and shown again.
                if(editItemIndex>=0 && editItemIndex<groupUnit.size())
                    groupUnit.remove(editItemIndex);
                saveUnits();
                viewList();
                break;
        }
    }
    @Override
    protected void onDestroy() {
        // bt_timer is set only by a search, which registered the receiver.
        if(mReceiver !=null && bt_timer != null)
            unregisterReceiver(mReceiver);
        super.onDestroy();
    }

//-----------------------------------------------------------------------------------------------------------

    public void viewParams(){
        // The list is made INVISIBLE here but the form is made GONE in `viewList`. Resetting the
        // spinner to the header keeps a MAC loaded by `loadEditParams` from being overwritten.
        main_content=false;
        devlist.setVisibility(View.INVISIBLE);
        paramswindow.setVisibility(View.VISIBLE);
        bt_list.setSelection(0);
    }

    public void viewList(){
        main_content=true;
        paramswindow.setVisibility(View.GONE);
        devlist.setVisibility(View.VISIBLE);
        reDrawDeviceList();
    }


    /**
     * The clicked view's id is the unit's index, assigned in `reDrawDeviceList`. The form is
     * filled before it is shown so the spinner reset leaves the loaded MAC in place.
     */
    public void onClickSetButton(View view) {
        loadEditParams(groupUnit.get(view.getId()));
        editItemIndex = view.getId();
        viewParams();
    }

    /**
     * Only units with both an IMEI and a MAC open `SecondActivity`. The extras use the keys name,
     * imei, mac, pinpass and servicepass, with the two passwords as ints.
     */
    public void onClickListItem(View view) {
        int i = view.getId();
        if (groupUnit.get(i).imei.isEmpty())
            return;

        if (groupUnit.get(i).mac.isEmpty())
            return;

        Intent intent = new Intent(this, SecondActivity.class);
        intent.putExtra("name",groupUnit.get(i).name);
        intent.putExtra("imei",groupUnit.get(i).imei);
        intent.putExtra("mac",groupUnit.get(i).mac);
        intent.putExtra("pinpass",groupUnit.get(i).pinpass);
        intent.putExtra("servicepass",groupUnit.get(i).servicepass);

        startActivity(intent);
    }
    //--------------------------------------------------------------------------------------------------------------------------
    public void showMessage(int str){
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.message_title);
        adb.setIcon(R.drawable.ic_error_black_24dp);
        adb.setMessage(str);
        adb.setPositiveButton("OK", null);
        adb.create();
        adb.show();
    }
    public void showMessage(String str){
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.message_title);
        adb.setIcon(R.drawable.ic_error_black_24dp);
        adb.setMessage(str);
        adb.setPositiveButton("OK", null);
        adb.create();
        adb.show();
    }

    private void loadUnits(){
        sPref = getPreferences(MODE_PRIVATE);
        // Missing keys fall back to an empty string or 0, and a missing count loads no units.
        int cnt=sPref.getInt("count",0);
        groupUnit.clear();
        for(int i=0;i<cnt;i++){
            groupItem item=new groupItem();
            item.name=sPref.getString("name"+i,"");
            item.imei=sPref.getString("imei"+i,"");
            item.mac=sPref.getString("mac"+i,"");
            item.pinpass=sPref.getInt("pinpass"+i,0);
            item.servicepass=sPref.getInt("servicepass"+i,0);
            groupUnit.add(item);
        }
    }

    private void saveUnits(){
        sPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed =sPref.edit();
        // Clearing first drops keys left by removed units. Example: shrinking from three units to
        // two removes name2, imei2 and the other index-2 keys, and count becomes 2.
        ed.clear();

        ed.putInt("count",groupUnit.size());
        for(int i=0;i<groupUnit.size();i++) {
            ed.putString("name"+i,groupUnit.get(i).name);
            ed.putString("imei"+i,groupUnit.get(i).imei);
            ed.putString("mac"+i,groupUnit.get(i).mac);
            ed.putInt("pinpass"+i,groupUnit.get(i).pinpass);
            ed.putInt("servicepass"+i,groupUnit.get(i).servicepass);
        }
        ed.apply();
    }


    /**
     * Rebuilds every row from `groupUnit`.
     */
    private void reDrawDeviceList(){
        devlist.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();

        for(int i=0;i<groupUnit.size();i++){
            View newview=inflater.inflate(R.layout.device_item,devlist,false);
            ((TextView)newview.findViewById(R.id.tvName)).setText(groupUnit.get(i).name);
            ((TextView)newview.findViewById(R.id.tvIMEI)).setText(groupUnit.get(i).imei);
            // Both the row and its imSet child get the list index as their view id.
            // `onClickSetButton` and `onClickListItem` read it back with `getId` as an index into
            // `groupUnit`.
            newview.findViewById(R.id.imSet).setId(i);
            newview.setId(i);
            newview.getLayoutParams().width=LinearLayout.LayoutParams.MATCH_PARENT;
            devlist.addView(newview);
        }
    }

    private void loadEditParams(groupItem g){
        tvName.setText(g.name);
        tvIMEI.setText(g.imei);
        tvMAC.setText(g.mac);
        tvPinPass.setText(Integer.toString(g.pinpass));
        tvServicePass.setText(Integer.toString(g.servicepass));
    }

    private boolean checkEdits(){
        if(tvName.getText().toString().isEmpty()||
           tvIMEI.getText().toString().isEmpty()||
            tvMAC.getText().toString().isEmpty()||
            tvPinPass.getText().toString().isEmpty()){

            showMessage(R.string.message_msgcheck);
            return false;
        }
        return true;
    }

    /**
     * The passwords reset to "0" rather than empty, so a new entry passes the pin-password check
     * unless the user clears it.
     */
    private void clearEdits(){
        tvName.setText("");
        tvIMEI.setText("");
        tvMAC.setText("");
        tvPinPass.setText("0");
        tvServicePass.setText("0");
    }

    /**
     * One stored unit. Its fields map one-to-one to the indexed preference keys. The private
     * constructor still allows the enclosing activity to create instances.
     */
    public static class groupItem {
        String name="";
        String imei="";
        String mac="";
        int pinpass=0;
        int servicepass=0;

        private groupItem() {}
    }


}
