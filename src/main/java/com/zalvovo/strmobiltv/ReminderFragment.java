/*
 * Lists the user's reminders from AlarmMgr, lets the user search them by title and deletes one
 * after confirmation. The search button toggles a text field, and pressing Done in it runs the
 * adapter's filter, which rebuilds the visible list from AlarmMgr.getAlarms on each run. Deleting
 * removes the alarm from AlarmMgr and from the adapter's current list. The adapter's list changes
 * only through filter results or such a deletion.
 */
package com.zalvovo.strmobiltv;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvovo.strmobiltv.networking.ImageAsyncTask;
import com.zalvovo.strmobiltv.networking.Showtime;

import java.text.DateFormat;
import java.util.ArrayList;

public class ReminderFragment extends Fragment {

    EditText etSearch;
    ReminderAdapter reminderAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_reminder, null);
        final Button btnSearch = view.findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's selected state doubles as the toggle: selected means the field is
                // shown. Hiding the field leaves the last filter applied.
                if (view.isSelected()) {
                    view.setSelected(false);
                    etSearch.setVisibility(View.GONE);
                } else {
                    view.setSelected(true);
                    etSearch.setVisibility(View.VISIBLE);
                    etSearch.requestFocus();
                }
            }
        });
        etSearch = view.findViewById(R.id.etSearch);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textview, int action, KeyEvent keyEvent) {
                // Filtering happens only on the Done action; typing alone changes nothing.
                // Returning false leaves the event unconsumed, so the default Done handling still
                // runs.
                if (action == EditorInfo.IME_ACTION_DONE)
                    reminderAdapter.getFilter().filter(textview.getText());
                return false;
            }
        });
        // Load reminders
        ListView lvReminder = view.findViewById(R.id.lvReminder);
        reminderAdapter = new ReminderAdapter();
        // Every title contains the empty string, so this first pass loads all alarms; the list
        // stays empty until the filter publishes.
        reminderAdapter.getFilter().filter("");
        lvReminder.setAdapter(reminderAdapter);

        return view;
    }

    /**
     * Shows the alarms in its list; each filter run swaps that list for a fresh subset of
     * AlarmMgr's alarms.
     */
    class ReminderAdapter extends BaseAdapter implements Filterable {

        ArrayList<AlarmMgr.AlarmItem> alarms = new ArrayList<>();

        @Override
        public int getCount() {
            return alarms.size();
        }
        @Override
        public Object getItem(int i) {
            return null;
        }
        @Override
        public long getItemId(int i) {
            return 0;
        }
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // Reused rows keep their old images and listeners, so each field and the button's
            // listener are set again.
            if (view == null)
                view = getLayoutInflater().inflate(R.layout.item_reminder, viewGroup, false);
            String channelLogo = alarms.get(position).logoHiRes;
            final Showtime showtime = alarms.get(position).showtime;
            // Load logo image
            ImageView ivChannelLogo = view.findViewById(R.id.ivChannelLogo);
            // No download is started when the alarm has no logo; a reused row's logo is cleared.
            if (channelLogo != null)
                ImageAsyncTask.DownloadImage(ivChannelLogo, channelLogo);
            else {
                ivChannelLogo.setTag(null);
                ivChannelLogo.setImageDrawable(null);
            }
            // Show title
            TextView tvShowtimeTitle = view.findViewById(R.id.tvShowtimeTitle);
            tvShowtimeTitle.setText(showtime.title);
            // Show start time
            TextView tvShowtimeDate = view.findViewById(R.id.tvShowtimeDate);
            // Uses medium style for the date and short style for the time, in the device's default
            // locale.
            String dateTimeString = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(showtime.getStartDate());
            tvShowtimeDate.setText(dateTimeString);
            // Show alarm icon status
            Button btnAlarm = view.findViewById(R.id.btnAlarm);
            // Every row is an active reminder, so the alarm button is always shown selected.
            btnAlarm.setSelected(true);
            btnAlarm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ask the user for delete
                    AlertDialog alertDialog = Utils.CreateAlertDialog(getActivity(), showtime.title, getString(R.string.deletethisreminder),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Delete reminder
                                    AlarmMgr.remove(showtime.id);
                                    // Delete from item
                                    alarms.remove(position);
                                    // Redraws after both removals, so the row goes away without
                                    // running the filter again. The dialog is then read back from
                                    // the clicked view's tag to close it.
                                    notifyDataSetChanged();
                                    // Close dialog
                                    ((AlertDialog) view.getTag()).dismiss();
                                }
                            });
                    alertDialog.show();
                }
            });

            return view;
        }

        @Override
        public Filter getFilter() {
            // Each call builds a new Filter. Android runs performFiltering on a worker thread and
            // publishResults on the UI thread, so the adapter's list is only swapped on the UI
            // thread.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    ArrayList<AlarmMgr.AlarmItem> filteredList = new ArrayList<>();
                    // Both sides are lowercased, so matching ignores case: "news" finds "Evening
                    // News".
                    String filter_textLower = constraint.toString().toLowerCase();

                    for (AlarmMgr.AlarmItem alarm : AlarmMgr.getAlarms())
                        if (alarm.showtime.title.toLowerCase().contains(filter_textLower)) filteredList.add(alarm);

                    results.count = filteredList.size();
                    results.values = filteredList;
                    return results;
                }
                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // The list is replaced rather than edited, so each result reflects AlarmMgr's
                    // alarms at the time of that run.
                    alarms = (ArrayList<AlarmMgr.AlarmItem>)filterResults.values;
                    notifyDataSetChanged();
                }
            };
        }

    }

}
