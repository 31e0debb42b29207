/*
 * Lets the user register this device under a name and remove devices already registered, using the
 * list in ClientMgr.GlobalDevices. On creation it requests the profile and redraws the device list
 * once that request answers. A long press asks for confirmation, removes the row locally at once
 * and asks the server to delete it, requesting the profile again and redrawing if that fails.
 * Registering disables the input, stores the name in ClientMgr.DeviceName, and on a 200 reply
 * saves it to shared preferences and opens MainActivity.
 */
package com.zalvovo.strmobiltv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.zalvovo.strmobiltv.networking.DeleteDeviceRegistrationResponse;
import com.zalvovo.strmobiltv.networking.OnReceiveData;
import com.zalvovo.strmobiltv.networking.ProfileResponse;
import com.zalvovo.strmobiltv.networking.RegisterDeviceResponse;

public class DeviceRegisterActivity extends AppCompatActivity {
    EditText etDeviceName;
    Button btnRegisterDevice;
    DeviceListAdapter deviceListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deviceregister);
        ClientMgr.CurrentActivity = this;

        etDeviceName = findViewById(R.id.etDeviceName);
        btnRegisterDevice = findViewById(R.id.btnRegisterDevice);

        ListView lvDevices = findViewById(R.id.lvDevices);
        deviceListAdapter = new DeviceListAdapter(this, true);
        lvDevices.setAdapter(deviceListAdapter);
        lvDevices.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The row position indexes ClientMgr.GlobalDevices directly, so this relies on the
                // adapter showing rows in that list's order.
                AlertDialog dialog = Utils.CreateAlertDialog(DeviceRegisterActivity.this, ClientMgr.GlobalDevices.get(pos).deviceName, getString(R.string.deletethisdevice), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The id is read before the entry is removed, so the delete request still
                        // names the right device after the local list shrinks.
                        final String deviceId = ClientMgr.GlobalDevices.get(pos).deviceId;
                        // The row is removed before the server replies, so it disappears
                        // immediately whatever the outcome.
                        ClientMgr.GlobalDevices.remove(pos);
                        deviceListAdapter.notifyDataSetChanged();

                        ClientMgr.DeleteDeviceRegistration(deviceId, new OnReceiveData<DeleteDeviceRegistrationResponse>() {
                            @Override
                            public void onReceive(DeleteDeviceRegistrationResponse d) {
                                // A null reply or any status other than 200 counts as failure; the
                                // profile is then requested again and the list redrawn after it
                                // answers.
                                if (d == null || d.status.code != 200) {
                                    ClientMgr.Profile(new OnReceiveData<ProfileResponse>() {
                                        @Override
                                        public void onReceive(ProfileResponse d) {
                                            deviceListAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        });
                        ((AlertDialog)v.getTag()).dismiss();
                    }
                });
                dialog.show();
                // Returning true consumes the long press so no ordinary item click follows it.
                return true;
            }
        });

        // The list is redrawn when this request answers, whether it succeeded or not, because the
        // callback ignores its argument.
        ClientMgr.Profile(new OnReceiveData<ProfileResponse>() {
            @Override
            public void onReceive(ProfileResponse d) {
                deviceListAdapter.notifyDataSetChanged();
            }
        });
    }

    public void Back_Click(View view) {
        onBackPressed();
    }

    public void DeviceRegister_Click(View view) {
        String deviceName = etDeviceName.getText().toString();
        // An empty field falls back to the fixed name "android".
        if (deviceName == null || deviceName.length() == 0)
            deviceName = "android";

        // Input stays disabled while the request runs so a second tap cannot send a duplicate
        // registration; the callback re-enables it on every outcome.
        enableButton(false);
        // The name goes into ClientMgr before the request, so the value saved on success is this
        // same name.
        ClientMgr.DeviceName = deviceName;
        ClientMgr.RegisterDevice(deviceName, new OnReceiveData<RegisterDeviceResponse>() {
            @Override
            public void onReceive(RegisterDeviceResponse d) {
                if (d != null && d.status.code == 200) {
                    SharedPreferences preferences = getSharedPreferences("DEFAULT", MODE_PRIVATE);
                    // commit() writes synchronously, so the name is stored before MainActivity
                    // starts.
                    preferences.edit().putString("deviceName", ClientMgr.DeviceName).commit();
                    Intent intent = new Intent(DeviceRegisterActivity.this, MainActivity.class);
                    startActivity(intent);
                }

                // Runs after success too, so the controls are usable again if the user comes back
                // to this screen.
                enableButton(true);
            }
        });
    }

    public void enableButton(boolean enable) {
        etDeviceName.setEnabled(enable);
        btnRegisterDevice.setEnabled(enable);
    }
}
