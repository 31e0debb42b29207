/*
 * Backs the channel lists with a sorted, searchable view of ClientMgr.GlobalChannels. sort copies
 * the global array, orders it by name, keeps that result in sortedChannels and reruns the name
 * filter, whose result replaces channels, the list actually shown. In EPG mode each sort and
 * filter result is then reordered by sortSelectedFirst so channels in EPGFragment.selectedChannels
 * come first, followed by a null entry that getView, isEnabled and getItemViewType treat as a
 * disabled separator row. Filtering runs on the Filter's worker thread and publishes on the UI
 * thread, so channels can change again after sort returns.
 */
package com.zalvovo.strmobiltv;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvovo.strmobiltv.networking.Channel;
import com.zalvovo.strmobiltv.networking.ImageAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class ChannelAdapter extends BaseAdapter implements Filterable {
    /**
     * The rows shown; in EPG mode it can hold one null separator entry.
     */
    ArrayList<Channel> channels = new ArrayList<>();
    ArrayList<Channel> sortedChannels = null;
    boolean isEPG = false;
    boolean isShort = false;
    /**
     * -1 keeps the order of ClientMgr.GlobalChannels, 0 sorts names A to Z, 1 sorts Z to A; any
     * other value also leaves the global order.
     */
    public int direction = -1;
    boolean isFiltered = false;
    /**
     * Last search term, stored lower-case and reapplied by sort so a refresh keeps the current
     * search.
     */
    String searchName = "";

    Activity activity;

    public ChannelAdapter(Activity activity, boolean isEPG) {
        this.activity = activity;
        this.isEPG = isEPG;
    }

    public void sort(int direction) {
        this.direction = direction;

        // Rebuilt from the global array on each call, so sorting starts from the latest channel
        // data.
        channels.clear();
        channels.addAll(Arrays.asList(ClientMgr.GlobalChannels));

        if (direction == 0) {
            Collections.sort(channels, new Comparator<Channel>() {
                @Override
                public int compare(Channel channel, Channel t1) {
                    return channel.name.compareTo(t1.name);
                }
            });
        }
        else if (direction == 1) {
            Collections.sort(channels, new Comparator<Channel>() {
                @Override
                public int compare(Channel channel, Channel t1) {
                    return t1.name.compareTo(channel.name);
                }
            });
        }

        // sortedChannels is an unfiltered copy the filter reads, so sortSelectedFirst never changes
        // it under the filter; channels is replaced by the filter result when it is published.
        sortedChannels = new ArrayList<>(channels);
        getFilter().filter(searchName);
        // With no search active, the freshly sorted list is shown at once; the filter's publish
        // step still replaces it later with an equal copy.
        if (!isFiltered) {
            notifyDataSetChanged();
        }

        // Runs on the list present now; publishResults repeats it on the filter's own result.
        sortSelectedFirst();
    }

    public void sortSelectedFirst() {
        if (isEPG && EPGFragment.selectedChannels.size() > 0) {
            // A separator from an earlier call goes first, since the filter's result is sorted too.
            channels.remove(null);
            // Selected channels first, followed by a separator row (null entry)
            Collections.sort(channels, new Comparator<Channel>() {
                @Override
                public int compare(Channel channel, Channel channel2) {
                    boolean c1Exists = EPGFragment.selectedChannels.containsKey(channel.id);
                    boolean c2Exists = EPGFragment.selectedChannels.containsKey(channel2.id);

                    // Returns 0 when both or neither are selected; Collections.sort is stable, so
                    // each group keeps its name order.
                    if (c1Exists && c2Exists) {
                        return 0;
                    }
                    else {
                        if (c2Exists) {
                            return 1;
                        }
                        else if (c1Exists) {
                            return -1;
                        }
                    }

                    return 0;
                }
            });
            // The null lands right after the selected channels in the list; getItemViewType and
            // isEnabled treat it as a non-clickable separator.
            int selected = 0;
            // Counts the leading selected channels; e.g. [A, B, C, D] with A and C selected sorts
            // to [A, C, B, D], selected stops at 2, and the insert gives [A, C, null, B, D].
            while (selected < channels.size() && EPGFragment.selectedChannels.containsKey(channels.get(selected).id))
                selected++;
            channels.add(selected, null);
            notifyDataSetChanged();
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();

                ArrayList<Channel> newChannelList;
                // Stored lower-case so matching ignores case: "news" matches "World News".
                searchName = charSequence.toString().toLowerCase();
                // An empty term returns a copy of the unfiltered list.
                if ("".equals(searchName)) {
                    newChannelList = new ArrayList<>(sortedChannels);
                    isFiltered = false;
                }
                else {
                    // Set here on the worker thread and read by sort to decide whether to redraw
                    // right away.
                    isFiltered = true;
                    newChannelList = new ArrayList<>();
                    for (Channel channel : sortedChannels) {
                        if (channel.name.toLowerCase().contains(searchName)) {
                            newChannelList.add(channel);
                        }
                    }
                }
                filterResults.count = newChannelList.size();
                filterResults.values = newChannelList;

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The fresh filter copy has no separator, so sortSelectedFirst adds it again.
                channels = (ArrayList<Channel>)filterResults.values;
                sortSelectedFirst();
                notifyDataSetChanged();
            }
        };
    }

    public void refresh() {
        sort(this.direction);
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int i) {
        return channels.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so callers look rows up by position.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        View item = view;
        // Null for the separator row; the EPG branch returns before that null is used.
        final Channel channel = channels.get(i);

        if (isEPG) {
            // Type 1 is the separator and type 0 a channel; a recycled view already has the layout
            // of its type.
            int type = getItemViewType(i);

            if (view == null) {
                if (type == 0) {
                    item = activity.getLayoutInflater().inflate(R.layout.item_channel, parent, false);
                }
                else if (type == 1) {
                    item = activity.getLayoutInflater().inflate(R.layout.item_epg_lineseparator, parent, false);
                    return item;
                }
            }
            else {
                item = view;
            }

            if (type == 1) {
                return item;
            }


            CheckBox cbSelected = item.findViewById(R.id.cbSelected);
            cbSelected.setVisibility(View.VISIBLE);
            // The checkbox mirrors the current selection map, so it updates whenever the row is
            // redrawn.
            cbSelected.setChecked(EPGFragment.selectedChannels.containsKey(channel.id));
        }
        else {
            if (view == null) {
                item = activity.getLayoutInflater().inflate(R.layout.item_channel, parent, false);
            }
            else {
                item = view;
            }
        }

        TextView tvChannelName = item.findViewById(R.id.tvChannelName);
        TextView tvFirstShowtimeTitle = item.findViewById(R.id.tvFirstShowtimeTitle);
        TextView tvFirstShowtimeDate = item.findViewById(R.id.tvFirstShowtimeDate);
        TextView tvSecoundShowtimeTitle = item.findViewById(R.id.tvSecoundShowtimeTitle);
        TextView tvSecoundShowtimeDate = item.findViewById(R.id.tvSecoundShowtimeDate);

        // Short rows hide both time ranges and keep only the titles.
        if (isShort) {
            tvFirstShowtimeDate.setVisibility(View.GONE);
            tvSecoundShowtimeDate.setVisibility(View.GONE);
        }
        ImageView ivChannelLogo = item.findViewById(R.id.ivChannelLogo);

        tvChannelName.setText(channel.name);
        ImageAsyncTask.DownloadImage(ivChannelLogo, channel.logoHiRes);

        // Null showtimes blank all four texts; an empty array shows "no information" in the first
        // slot, and a single showtime shows it only in the second.
        if (channel.showtimes != null) {
            if (channel.showtimes.length > 0) {
                tvFirstShowtimeTitle.setText(channel.showtimes[0].title);
                tvFirstShowtimeDate.setText(channel.showtimes[0].getTimeRange());
            }
            else {
                tvFirstShowtimeTitle.setText(R.string.noinformation);
                tvFirstShowtimeDate.setText("");
            }

            if (channel.showtimes.length > 1) {
                tvSecoundShowtimeTitle.setText(channel.showtimes[1].title);
                tvSecoundShowtimeDate.setText(channel.showtimes[1].getTimeRange());
            }
            else {
                tvSecoundShowtimeTitle.setText(R.string.noinformation);
                tvSecoundShowtimeDate.setText("");
            }
        }
        else {
            tvFirstShowtimeTitle.setText("");
            tvFirstShowtimeDate.setText("");
            tvSecoundShowtimeTitle.setText("");
            tvSecoundShowtimeDate.setText("");
        }
        return item;
    }

    @Override
    public boolean isEnabled(int position) {
        if (isEPG) {
            // The separator row cannot be clicked or selected.
            return channels.get(position) != null;
        }
        else {
            return super.isEnabled(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isEPG) {
            return channels.get(position) == null ? 1 : 0;
        }
        else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public int getViewTypeCount() {
        if (isEPG) {
            // Two view types, channel rows and the separator, so ListView recycles each with its
            // own layout.
            return 2;
        }
        else {
            return super.getViewTypeCount();
        }
    }
}
