/*
 * Lists channels with check boxes so the user can choose channels to compare, then opens
 * EPGCompareActivity. The selection lives in the static selectedChannels map keyed by channel id,
 * which EPGCompareActivity reads, so it outlives this fragment's views. Clear All empties it,
 * Compare opens the comparison only with two or more channels, and resetButton keeps both buttons
 * in step with the selection size. The A-Z label cycles the adapter's sort direction, and the
 * channel list is requested when the view is created, with the adapter refreshed on a 200 reply.
 */
package com.zalvovo.strmobiltv;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvovo.strmobiltv.networking.Channel;
import com.zalvovo.strmobiltv.networking.ChannelListResponse;
import com.zalvovo.strmobiltv.networking.OnReceiveData;

import java.util.HashMap;

public class EPGFragment extends Fragment {
    /**
     * A key's presence means that channel is selected; the stored value is always true.
     */
    static HashMap<Integer, Boolean> selectedChannels = new HashMap<>();
    /**
     * Set when Compare opens the comparison screen, so onResume re-sorts once on return and clears
     * the flag.
     */
    static boolean comparePressed = false;

    ChannelAdapter channelAdapter;
    Button btnClearAll;
    Button btnCompare;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // Without a container the fragment has no place in a layout, so no view is built.
        if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_epg, null);

        btnClearAll = view.findViewById(R.id.btnClearAll);
        btnClearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Also redraws the list so every check box is unticked, then disables both
                // buttons.
                selectedChannels.clear();
                channelAdapter.notifyDataSetChanged();
                resetButton();
            }
        });

        btnCompare = view.findViewById(R.id.btnCompare);
        btnCompare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Repeats the rule of resetButton, so fewer than two channels never open the
                // comparison.
                if (selectedChannels.size() > 1) {
                    comparePressed = true;
                    startActivity(new Intent(getActivity(), EPGCompareActivity.class));
                }
            }
        });

        TextView tvAZ = view.findViewById(R.id.tvAZ);
        tvAZ.setTextColor(Color.parseColor("#AAFFFFFF"));
        tvAZ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The direction cycles -1, 0, 1, -1: -1 shows a dim "A-Z", 0 a bright "A-Z", and 1
                // a bright "Z-A".
                channelAdapter.direction++;
                if (channelAdapter.direction > 1) {
                    channelAdapter.direction = -1;
                }

                TextView tvAZ = (TextView) view;
                switch (channelAdapter.direction) {
                    case -1:
                        tvAZ.setText("A-Z");
                        tvAZ.setTextColor(Color.parseColor("#AAFFFFFF"));
                        break;
                    case 0:
                        tvAZ.setText("A-Z");
                        tvAZ.setTextColor(Color.parseColor("#FFFFFFFF"));
                        break;
                    case 1:
                        tvAZ.setText("Z-A");
                        tvAZ.setTextColor(Color.parseColor("#FFFFFFFF"));
                        break;
                }

                channelAdapter.sort(channelAdapter.direction);
            }
        });

        ListView lvChannels = view.findViewById(R.id.lvChannels);
        channelAdapter = new ChannelAdapter(getActivity(), true);
        lvChannels.setAdapter(channelAdapter);
        lvChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The tapped row's check box is set directly, so no list redraw is needed.
                CheckBox checkBox = view.findViewById(R.id.cbSelected);

                // The channel comes from the adapter at the tapped position, so this works in any
                // sort order.
                Channel channel = (Channel) adapterView.getItemAtPosition(pos);

                if (selectedChannels.containsKey(channel.id)) {
                    selectedChannels.remove(channel.id);
                    checkBox.setChecked(false);
                }
                else {
                    selectedChannels.put(channel.id, true);
                    checkBox.setChecked(true);
                }

                resetButton();
            }
        });

        ClientMgr.ChannelList(false, true, new OnReceiveData<ChannelListResponse>() {
            @Override
            public void onReceive(ChannelListResponse d) {
                // On a null reply or a non-200 status the adapter is not refreshed and keeps what
                // it showed before.
                if (d != null && d.status.code == 200) {
                    channelAdapter.refresh();
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (comparePressed) {
            comparePressed = false;
            channelAdapter.sort(channelAdapter.direction);
        }

        resetButton();
    }

    /**
     * Clear All needs at least one selected channel and Compare at least two. The buttons come
     * from onCreateView, so this must not run before the view exists.
     */
    public void resetButton() {
        btnClearAll.setEnabled(selectedChannels.size() > 0);
        btnCompare.setEnabled(selectedChannels.size() > 1);
    }
}
