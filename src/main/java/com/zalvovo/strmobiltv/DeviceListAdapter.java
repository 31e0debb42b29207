/*
 * Shows ClientMgr.GlobalDevices in a ListView in one of two row layouts. The short layout shows
 * the id and name. The long one shows a logo, name, registration time and a delete button.
 * Deleting asks for confirmation, removes the row from the shared list at once, then sends the
 * delete request; if that fails, the profile is requested again and the list redrawn.
 */
package com.zalvovo.strmobiltv;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zalvovo.strmobiltv.networking.DeleteDeviceRegistrationResponse;
import com.zalvovo.strmobiltv.networking.ImageAsyncTask;
import com.zalvovo.strmobiltv.networking.OTTDevice;
import com.zalvovo.strmobiltv.networking.OnReceiveData;
import com.zalvovo.strmobiltv.networking.ProfileResponse;

import java.text.DateFormat;

public class DeviceListAdapter extends BaseAdapter
{
    Activity activity;
    boolean isBase;
    
    public DeviceListAdapter(Activity activity, boolean isBase)
    {
        this.activity = activity;
        this.isBase = isBase;
    }
    
    @Override
    public int getCount()
    {
        // Reads the shared list each time, so changes made elsewhere show after
        // notifyDataSetChanged.
        return ClientMgr.GlobalDevices.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        return null;
    }
    
    @Override
    public long getItemId(int position)
    {
        return 0;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        OTTDevice device = ClientMgr.GlobalDevices.get(position);
        // isBase picks the row layout; recycled views are reused only within the layout chosen
        // here.
        if(isBase)
        {
            if(convertView == null)
                convertView = activity.getLayoutInflater().inflate(R.layout.item_device, parent, false);
            ((TextView)convertView.findViewById(R.id.tvDeviceId)).setText(device.deviceId);
            ((TextView)convertView.findViewById(R.id.tvDeviceName)).setText(device.deviceName);
        }
        else
        {
            if(convertView == null)
                convertView = activity.getLayoutInflater().inflate(R.layout.item_device2, parent, false);
            ImageAsyncTask.DownloadImage(convertView.findViewById(R.id.ivDeviceLogo), device.deviceType.logo);
            ((TextView)convertView.findViewById(R.id.tvDeviceName)).setText(device.deviceName);
            ((TextView)convertView.findViewById(R.id.tvRegistered)).setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Utils.ParseServerDate(device.registeredAt)));
            final Button btnDelete = convertView.findViewById(R.id.btnDelete);
            // the current device cannot be deleted from its own list
            btnDelete.setVisibility(ClientMgr.DUID.equals(device.deviceId) ? View.INVISIBLE : View.VISIBLE);
            // The listener is set again on each bind so that it holds the position of the device
            // now shown in this row.
            btnDelete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The device is looked up again by position at click time rather than taken
                    // from the captured device.
                    Utils.CreateAlertDialog(activity, ClientMgr.GlobalDevices.get(position).deviceName, activity.getString(R.string.deletethisdevice), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            final String deviceid = ClientMgr.GlobalDevices.get(position).deviceId;
                            // The row disappears before the server answers, so the list reacts at
                            // once. The deviceId is read first, because after remove the position
                            // points to another entry.
                            ClientMgr.GlobalDevices.remove(position);
                            DeviceListAdapter.this.notifyDataSetChanged();
                            ClientMgr.DeleteDeviceRegistration(deviceid, new OnReceiveData<DeleteDeviceRegistrationResponse>()
                            {
                                @Override
                                public void onReceive(DeleteDeviceRegistrationResponse response)
                                {
                                    // A null response or any status code other than 200 leads to a
                                    // profile request, and the list is redrawn when it arrives.
                                    if(response == null || response.status.code != 200)
                                        ClientMgr.Profile(new OnReceiveData<ProfileResponse>()
                                        {
                                            @Override
                                            public void onReceive(ProfileResponse response)
                                            {
                                                DeviceListAdapter.this.notifyDataSetChanged();
                                            }
                                        });
                                    
                                }
                            });
                            ((AlertDialog)v.getTag()).dismiss();
                        }
                    }).show();
                }
            });
        }
        return convertView;
    }
}
