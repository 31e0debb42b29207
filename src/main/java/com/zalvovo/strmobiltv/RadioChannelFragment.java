/*
 * Shows the radio channel list, lets the user cycle its ordering and starts playback of a tapped
 * channel. onCreateView builds the list with an empty RadioChannelAdapter, then asks
 * ClientMgr.RadioList for data. Each non-null reply makes the adapter copy
 * ClientMgr.GlobalRadioChannels and re-sort it in the current direction. The A-Z label and the
 * adapter share the direction field: a click on the label steps it and calls sort. A tap on a row
 * hands the channel to RadioMgr.Start and switches MainActivity to the station screen.
 */
package com.zalvovo.strmobiltv;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvovo.strmobiltv.networking.Channel;
import com.zalvovo.strmobiltv.networking.ImageAsyncTask;
import com.zalvovo.strmobiltv.networking.OnReceiveData;
import com.zalvovo.strmobiltv.networking.RadioListResponse;

import java.util.Arrays;
import java.util.Comparator;

public class RadioChannelFragment extends Fragment {

    RadioChannelAdapter radioChannelAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a parent container the fragment shows no view, so none of the listeners or the
        // data request below are set up.
        if (container == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_radiochannel, null);
        // The station screen plays the selected channel, so it is offered only once one is chosen.
        if (RadioMgr.selectedChannel != null)
            view.findViewById(R.id.btnRadioStation).setVisibility(View.VISIBLE);
        TextView tvAZ = view.findViewById(R.id.tvAZ);
        // The dimmed colour marks direction -1, the adapter's starting value, where channels keep
        // the order of the global array.
        tvAZ.setTextColor(Color.parseColor("#AAFFFFFF"));
        tvAZ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // Steps the direction through -1, 0, 1 and back again: from 1 the increment
                    // gives 2, which wraps to -1. Example: three taps from the start show bright
                    // A-Z, then Z-A, then dim A-Z.
                    radioChannelAdapter.direction++;
                    if (radioChannelAdapter.direction > 1)
                        radioChannelAdapter.direction = -1;
                    TextView textView = (TextView) view;
                    switch (radioChannelAdapter.direction) {
                        case -1:
                            textView.setText("A-Z");
                            textView.setTextColor(Color.parseColor("#AAFFFFFF"));
                            break;
                        case 0:
                            textView.setText("A-Z");
                            textView.setTextColor(Color.parseColor("#FFFFFFFF"));
                            break;
                        case 1:
                            textView.setText("Z-A");
                            textView.setTextColor(Color.parseColor("#FFFFFFFF"));
                            break;
                    }
                    radioChannelAdapter.sort(radioChannelAdapter.direction);
            }
        });
        ListView lvRadioChannels = view.findViewById(R.id.lvRadioChannels);
        radioChannelAdapter = new RadioChannelAdapter();
        lvRadioChannels.setAdapter(radioChannelAdapter);
        lvRadioChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Check if mobile data turned on
                if (!MainActivity.CheckMobileDataEnabled(getActivity())) return;
                // Start radio streaming for given channel
                RadioMgr.Start(getActivity(), (Channel) adapterView.getItemAtPosition(i));
                // Go back to radio station fragment from tabfragment
                ((MainActivity) getActivity()).RadioStation_Click(null);
            }
        });

        // Update data if not updated
        ClientMgr.RadioList(new OnReceiveData<RadioListResponse>() {
            @Override
            public void onReceive(RadioListResponse result) {
                // A null reply leaves the list as it is; otherwise refresh picks up whatever
                // ClientMgr now holds in the global array.
                if (result != null)
                    radioChannelAdapter.refresh();
            }
        });

        return view;
    }

    /**
     * Holds a copy of the global channel array in the chosen order: direction -1 keeps the array's
     * order, 0 sorts by name ascending and 1 descending.
     */
    class RadioChannelAdapter extends BaseAdapter {

        /**
         * Starts empty, so the list shows no rows until the first sort or refresh fills it.
         */
        Channel[] channels = new Channel[0];
        public int direction = -1;

        public void sort(int dir) {
            direction = dir;
            // Copy to global items into listview's items
            channels = Arrays.copyOf(ClientMgr.GlobalRadioChannels, ClientMgr.GlobalRadioChannels.length);
            // Lets sort
            if (dir == 0) {
                // Only the copy is sorted, so ClientMgr.GlobalRadioChannels keeps its order and
                // switching back to -1 restores it. String.compareTo is case-sensitive, so "Zeta"
                // sorts before "alpha".
                Arrays.sort(channels, new Comparator<Channel>() {
                    @Override
                    public int compare(Channel o1, Channel o2) {
                        return o1.name.compareTo(o2.name);
                    }
                });
            } else if (dir == 1) {
                Arrays.sort(channels, new Comparator<Channel>() {
                    @Override
                    public int compare(Channel o1, Channel o2) {
                        return o2.name.compareTo(o1.name);
                    }
                });
            }
            // Each sort replaces the whole array, so every row must be redrawn.
            notifyDataSetChanged();
        }
        /**
         * Re-reads the global array in the direction already chosen, so the user's ordering
         * survives when new data arrives.
         */
        public void refresh() {
            sort(direction);
        }

        @Override
        public int getCount() {
            return channels.length;
        }

        @Override
        public Object getItem(int position) {
            return channels[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The ListView may pass back a row it is reusing, so every field is set again below.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.item_radiochannel, parent, false);
            // Load logo image
            Channel channel = channels[position];
            ImageView ivChannelLogo = convertView.findViewById(R.id.ivChannelLogo);
            // A reused row gets the new channel's logo requested here. The show line always gets
            // the no-information text because no current show is looked up.
            ImageAsyncTask.DownloadImage(ivChannelLogo, channel.logo);
            // Set channel name and get current radio show
            ((TextView) convertView.findViewById(R.id.tvRadioChannelTitle)).setText(channel.name);
            ((TextView) convertView.findViewById(R.id.tvRadioShowtimeTitle)).setText(R.string.noinformation);

            return convertView;
        }

    }

}
