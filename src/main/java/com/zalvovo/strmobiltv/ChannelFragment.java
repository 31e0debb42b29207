/*
 * Shows the full channel list with a toggled search field and a three-state name sort, and opens
 * the player for a tapped channel. The ChannelAdapter is created without EPG mode, so its rows
 * have no selection boxes or separator. The list stays empty until ClientMgr.ChannelList answers
 * with status 200; refresh then fills the adapter from the global channels in the current sort
 * order.
 */
package com.zalvovo.strmobiltv;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvovo.strmobiltv.networking.Channel;
import com.zalvovo.strmobiltv.networking.ChannelListResponse;
import com.zalvovo.strmobiltv.networking.OnReceiveData;

public class ChannelFragment extends Fragment {
    ChannelAdapter channelAdapter;
    EditText etSearch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a parent container nothing is inflated and no view is returned.
        if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_channel, null);

        Button btnSearch = view.findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's selected state tracks whether the search field is open; closing it
                // hides the field but leaves the current filter applied.
                if (view.isSelected()) {
                    view.setSelected(false);
                    etSearch.setVisibility(View.GONE);
                }
                else {
                    view.setSelected(true);
                    etSearch.setVisibility(View.VISIBLE);
                    etSearch.requestFocus();
                }
            }
        });

        etSearch = view.findViewById(R.id.etSearch);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // The filter runs only on the keyboard's Done action, not on each keystroke;
                // returning false lets the default Done handling, such as closing the keyboard,
                // still happen.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    channelAdapter.getFilter().filter(textView.getText().toString());
                }
                return false;
            }
        });

        TextView tvAZ = view.findViewById(R.id.tvAZ);
        tvAZ.setTextColor(Color.parseColor("#AAFFFFFF"));
        tvAZ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap cycles direction -1, 0, 1 and back to -1: unsorted with a dimmed label,
                // then A-Z, then Z-A.
                channelAdapter.direction++;
                if (channelAdapter.direction > 1) {
                    channelAdapter.direction = -1;
                }

                TextView tv = (TextView)view;
                switch (channelAdapter.direction) {
                    case -1:
                        tv.setText("A-Z");
                        tv.setTextColor(Color.parseColor("#AAFFFFFF"));
                        break;

                    case 0:
                        tv.setText("A-Z");
                        tv.setTextColor(Color.parseColor("#FFFFFFFF"));
                        break;

                    case 1:
                        tv.setText("Z-A");
                        tv.setTextColor(Color.parseColor("#FFFFFFFF"));
                        break;
                }

                // Re-sorting also reapplies the last search term the adapter kept.
                channelAdapter.sort(channelAdapter.direction);
            }
        });

        ListView lvChannels = view.findViewById(R.id.lvChannels);
        channelAdapter = new ChannelAdapter(getActivity(), false);
        lvChannels.setAdapter(channelAdapter);
        lvChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The item is a Channel, since the adapter only inserts separator nulls in EPG
                // mode.
                Channel channel = (Channel)adapterView.getItemAtPosition(i);
                PlayerActivity.startPlayerActivity(getActivity(), channel);
            }
        });

        ClientMgr.ChannelList(false, true, new OnReceiveData<ChannelListResponse>() {
            @Override
            public void onReceive(ChannelListResponse result) {
                if (result != null && result.status.code == 200) {
                    // refresh re-sorts with the adapter's current direction, which starts at -1,
                    // so channels first appear in the global order.
                    channelAdapter.refresh();
                }
            }
        });

        return view;
    }
}
