/*
 * Shows account and device details from ClientMgr and lets the user change three settings: mobile
 * data use, hardware acceleration and stream quality. Each control starts from the matching
 * ClientMgr field. Its listener writes the new value both to the "DEFAULT" shared preferences and
 * back to ClientMgr, so the two stay in step. The device-limit text is empty after onCreateView
 * and is filled by a profile request made on every onResume, which relies on tvDeviceLimit having
 * been bound by then.
 */
package com.zalvovo.strmobiltv;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalvovo.strmobiltv.networking.OnReceiveData;
import com.zalvovo.strmobiltv.networking.ProfileResponse;

public class SettingsFragment extends Fragment {
    /**
     * Quality codes indexed by spinner position: position 0 maps to null, 1 to "00-", 2 to "01-"
     * and 3 to "02-". The order has to match R.array.stream_quality_array, because both the
     * initial selection and onItemSelected go by index.
     */
    String[] streamQualities = new String[]{null, "00-", "01-", "02-"};

    TextView tvDeviceLimit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Without a container there is nothing to attach to, so no view is built.
        if (container == null)
            return null;
        View view = inflater.inflate(R.layout.fragment_settings, null);
        ((TextView) view.findViewById(R.id.tvUsername)).setText(ClientMgr.Username);
        ((TextView) view.findViewById(R.id.tvDeviceName)).setText(ClientMgr.DeviceName);
        ((TextView) view.findViewById(R.id.tvDeviceId)).setText(ClientMgr.DUID);
        tvDeviceLimit = view.findViewById(R.id.tvDeviceLimit);
        // Left blank until the profile response in onResume supplies the limit text.
        tvDeviceLimit.setText("");//receive value from server
        ((TextView) view.findViewById(R.id.tvVersion)).setText(ClientMgr.Version);

        CheckBox cbMobileData = view.findViewById(R.id.cbMobileData);
        // The state is set before the listener is attached, so restoring the stored value does not
        // write it back again.
        cbMobileData.setChecked(ClientMgr.MobileData);
        cbMobileData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit() stores the value synchronously on the calling thread before ClientMgr
                // is updated.
                getActivity().getSharedPreferences("DEFAULT", Context.MODE_PRIVATE).edit().putBoolean("mobileData", isChecked).commit();
                ClientMgr.MobileData = isChecked;
            }
        });
        CheckBox cbHardwareAccelerated = view.findViewById(R.id.cbHardwareAccelerated);
        cbHardwareAccelerated.setChecked(ClientMgr.HardwareAccelerated);
        cbHardwareAccelerated.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getActivity().getSharedPreferences("DEFAULT", Context.MODE_PRIVATE).edit().putBoolean("hardwareAccelerated", isChecked).commit();
                ClientMgr.HardwareAccelerated = isChecked;
            }
        });
        Spinner sStreamQuality = view.findViewById(R.id.sStreamQuality);
        ArrayAdapter<CharSequence> streamQualityAdapter = ArrayAdapter.createFromResource(getContext(), R.array.stream_quality_array, R.layout.item_streamquality);
        streamQualityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sStreamQuality.setAdapter(streamQualityAdapter);
        // Selects the row whose code equals the stored one; for example "01-" selects position 2.
        // A null stored value skips the loop and leaves the spinner on its first row, which maps
        // to null.
        if (ClientMgr.StreamQuality != null)
            for (int i = 0; i < streamQualities.length; i++)
                if (ClientMgr.StreamQuality.equals(streamQualities[i])) {
                    sStreamQuality.setSelection(i);
                    break;
                }
        sStreamQuality.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 stores null; putString with a null value removes the "streamQuality" key
                // instead of storing a string.
                ClientMgr.StreamQuality = streamQualities[position];
                getActivity().getSharedPreferences("DEFAULT", Context.MODE_PRIVATE).edit().putString("streamQuality", ClientMgr.StreamQuality).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The mobile-data row is shown only when ServerMobileData is true.
        view.findViewById(R.id.rlMobileData).setVisibility(ClientMgr.ServerMobileData ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.tvPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The profile is fetched again on each resume. For example, a deviceLimit of 5 and three
        // ottDevices show "5/3".
        ClientMgr.Profile(new OnReceiveData<ProfileResponse>() {
            @Override
            public void onReceive(ProfileResponse response) {
                tvDeviceLimit.setText(response.profile.deviceLimit + "/" + response.profile.ottDevices.length);
            }
        });
    }
}
