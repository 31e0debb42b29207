/*
 * Shows the user name, the device limit and the registered devices, using DeviceListAdapter in its
 * long layout. Each time the screen resumes, the profile is requested again, the limit text
 * updated and the list redrawn.
 */
package com.zalvovo.strmobiltv;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvovo.strmobiltv.networking.OnReceiveData;
import com.zalvovo.strmobiltv.networking.ProfileResponse;

public class DeviceListFragment extends Fragment
{
    TextView tvDeviceLimit;
    DeviceListAdapter deviceListAdapter;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // With no parent container there is nothing to attach to, so no view is created.
        if(container == null)
            return null;
        View view = inflater.inflate(R.layout.fragment_devicelist, null);
        ((TextView)view.findViewById(R.id.tvUsername)).setText(ClientMgr.Username);
        tvDeviceLimit = view.findViewById(R.id.tvDeviceLimit);
        final ListView lvDevices = view.findViewById(R.id.lvDevices);
        deviceListAdapter = new DeviceListAdapter(getActivity(), false);
        lvDevices.setAdapter(deviceListAdapter);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ClientMgr.Profile(new OnReceiveData<ProfileResponse>()
        {
            @Override
            public void onReceive(ProfileResponse response)
            {
                if(response == null)
                    return;
                // Shows the limit first and the count second, for example "5/3" for a limit of 5
                // with three devices; a null response leaves the text unchanged.
                tvDeviceLimit.setText(response.profile.deviceLimit + "/" + response.profile.ottDevices.length);
                deviceListAdapter.notifyDataSetChanged();
            }
        });
    }
}
