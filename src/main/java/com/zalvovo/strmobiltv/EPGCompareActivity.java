/*
 * Shows the programme guides of the channels picked in EPGFragment side by side, one column per
 * channel. onCreate resolves the selected ids to Channel objects from ClientMgr.GlobalChannels,
 * builds a comma-separated id string and creates an EPGChannelViewHolder per column, then calls
 * changeDay. changeDay empties every column and sends one EPGList request for all ids with the
 * selected day and search text; each column then picks its own channel out of the shared reply. A
 * horizontal day strip changes the day offset, and a timer that lives between onResume and onPause
 * refreshes the clock and each column's header every ten seconds.
 */
package com.zalvovo.strmobiltv;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvovo.strmobiltv.networking.Channel;
import com.zalvovo.strmobiltv.networking.EPGListResponse;
import com.zalvovo.strmobiltv.networking.ImageAsyncTask;
import com.zalvovo.strmobiltv.networking.OnReceiveData;
import com.zalvovo.strmobiltv.networking.Showtime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class EPGCompareActivity extends AppCompatActivity {
    TextView tvTime;
    EditText etSearch;
    Channel[] selectedChannelArray = new Channel[0];
    /**
     * Selected ids joined by commas, e.g. ids 5 and 9 give "5,9"; built once in onCreate and sent
     * with every EPGList request.
     */
    String stringIds = "";
    /**
     * Day offset from today sent to EPGList: 0 is today, negative values are past days;
     * DaysAdapter writes it before calling changeDay.
     */
    public int selectedDay = 0;
    /**
     * Stays null until the user confirms a search with the Done action.
     */
    String search = null;

    LinearLayout llChannels;

    /**
     * One holder per column, in the order of selectedChannelArray; update and changeDay walk this
     * list.
     */
    ArrayList<EPGChannelViewHolder> epgChannelViewHolders = new ArrayList<>();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Requests portrait orientation and clears ImageAsyncTask's file cache as the screen is
        // left.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ImageAsyncTask.ClearFileCache();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epgcompare);
        ClientMgr.CurrentActivity = this;

        // Serbian uses the Latin-script Serbian locale for weekday names; any other language uses
        // the default locale. The shared Utils.EEEEFormat is what DaysAdapter formats with.
        if ("sr".equals(Locale.getDefault().getLanguage())) {
            Locale loc = new Locale.Builder().setLanguage("sr").setRegion("RS").setScript("Latn").build();
            Utils.EEEEFormat = new SimpleDateFormat("EEEE", loc);
        }
        else {
            Utils.EEEEFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        }

        tvTime = findViewById(R.id.tvTime);
        tvTime.setText(Utils.HHmmFormat.format(new Date()));

        etSearch = findViewById(R.id.etSearch);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the Done action starts a search; returning false leaves the keyboard to
                // handle the action as well.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    search = textView.getText().toString();
                    changeDay();
                }
                return false;
            }
        });

        // Column order follows the HashMap's key iteration order, not the order in which the user
        // ticked channels.
        Set<Integer> selected = EPGFragment.selectedChannels.keySet();
        selectedChannelArray = new Channel[selected.size()];

        ArrayList<Channel> selectedChannels = new ArrayList<>();
        HashMap<Integer, Channel> selectedChannelIds = new HashMap<>();

        // Indexes every known channel by id so each selected id resolves with one lookup.
        for (Channel c : ClientMgr.GlobalChannels) {
            selectedChannelIds.put(c.id, c);
        }

        for (Integer id : selected) {
            selectedChannels.add(selectedChannelIds.get(id));
        }
        selectedChannels.toArray(selectedChannelArray);

        RecyclerView rvDays = findViewById(R.id.rvDays);
        rvDays.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvDays.setAdapter(new DaysAdapter(this));

        llChannels = findViewById(R.id.llChannels);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Columns take half the screen width for two channels and a third for three or more; e.g.
        // a 1080-pixel-wide screen gives 540 for two and 360 for four.
        int channelWidth = (int) (size.x / (EPGFragment.selectedChannels.size() > 2 ? 3.0 : 2.0));

        for (Channel c : selectedChannelArray) {
            stringIds += c.id + ",";

            // Inflated against llChannels but not attached, so getLayoutParams returns params
            // whose width can be set before addView.
            View v = getLayoutInflater().inflate(R.layout.item_epg_channel, llChannels, false);

            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.width = channelWidth;
            v.setLayoutParams(params);

            EPGChannelViewHolder vh = new EPGChannelViewHolder(v, c);
            epgChannelViewHolders.add(vh);

            llChannels.addView(v);
        }

        // Drops the trailing comma; this needs at least one column, and EPGFragment opens this
        // screen only with two or more channels selected.
        stringIds = stringIds.substring(0, stringIds.length() - 1);

        changeDay();
    }

    /**
     * Non-null only while the activity is resumed.
     */
    Timer timer;

    @Override
    protected void onPause() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            // A cancelled Timer cannot schedule again, so it is dropped and onResume builds a
            // fresh one.
            timer = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (timer == null) {
            timer = new Timer();
            // Runs at once and then every 10,000 ms; the work is posted to the UI thread because
            // the Timer thread must not touch views.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            update();
                        }
                    });
                }
            }, 0, 10000);
        }
    }

    /**
     * Only the clock and the column headers are refreshed; the listings are reloaded only by
     * changeDay.
     */
    void update() {
        tvTime.setText(Utils.HHmmFormat.format(new Date()));

        for (EPGChannelViewHolder evh : epgChannelViewHolders) {
            evh.update();
        }
    }

    public void changeDay() {
        // Every column is emptied first so the previous day's listings are not shown while the
        // request runs.
        for (EPGChannelViewHolder h : epgChannelViewHolders) {
            h.updateList(null);
        }

        ClientMgr.EPGList(stringIds, selectedDay, search, new OnReceiveData<EPGListResponse>() {
            @Override
            public void onReceive(EPGListResponse d) {
                // On a null reply or a non-200 status the columns stay empty.
                if (d != null && d.status.code == 200) {
                    for (EPGChannelViewHolder h : epgChannelViewHolders) {
                        h.updateList(d.channels);
                    }
                }
            }
        });
    }

    public void Back_Click(View view) {
        onBackPressed();
    }

    public void Search_Click(View view) {
        // Hiding the field keeps the current search value; only a new Done action changes it.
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

    /**
     * Shows 14 days starting two days before today, so position p maps to day offset p - 2:
     * position 0 is two days ago, position 2 today, position 13 eleven days ahead.
     */
    class DaysAdapter extends RecyclerView.Adapter<DayViewHolder> {
        /**
         * Offset drawn as selected; starts at 0, matching the activity's initial day.
         */
        public int selectedDay = 0;
        EPGCompareActivity epgCompareActivity;

        public DaysAdapter(EPGCompareActivity epgActivity) {
            super();

            epgCompareActivity = epgActivity;
        }

        @Override
        public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(R.layout.item_day, parent, false);
            return new DayViewHolder(v);
        }

        @Override
        public void onBindViewHolder(DayViewHolder holder, final int position) {
            Calendar time = Calendar.getInstance();
            time.add(Calendar.DAY_OF_MONTH, position - 2);

            TextView tvDay = (TextView) holder.itemView;
            tvDay.setText(Utils.EEEEFormat.format(time.getTime()).toUpperCase());

            // The selected day is full white; other past days get the dimmer 0x66 alpha and
            // upcoming days 0xAA.
            if (selectedDay == (position - 2)) {
                tvDay.setTextColor(Color.parseColor("#FFFFFFFF"));
            }
            else {
                tvDay.setTextColor(Color.parseColor(position - 2 < 0 ? "#66FFFFFF" : "#AAFFFFFF"));
            }

            tvDay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The offset is copied to both the adapter and the activity before reloading,
                    // and every label is rebound so the highlight moves.
                    selectedDay = position - 2;
                    epgCompareActivity.selectedDay = selectedDay;
                    epgCompareActivity.changeDay();

                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return 14;
        }
    }

    class DayViewHolder extends RecyclerView.ViewHolder {
        public DayViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Lists one channel's showtimes; a tap toggles whether that row shows its description and
     * picture.
     */
    class EPGAdapter extends RecyclerView.Adapter<EPGViewHolder> {
        public Showtime[] showtimes = new Showtime[0];
        public Channel channel;
        /**
         * Only key presence matters; the stored value is always true. updateList builds a new
         * adapter each time, so expansion resets when the day or search changes.
         */
        HashMap<Integer, Boolean> expandedItem = new HashMap<>();

        public EPGAdapter(Channel c, Showtime[] s) {
            super();
            channel = c;
            showtimes = s;
        }

        @Override
        public EPGViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(R.layout.item_epg, parent, false);
            return new EPGViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final EPGViewHolder holder, final int position) {
            holder.BindShowtime(channel, showtimes[position]);

            // Expanded rows show the description and, when the showtime has one, the picture;
            // collapsed rows hide both.
            if (expandedItem.containsKey(position)) {
                holder.tvDescription.setVisibility(View.VISIBLE);
                if (showtimes[position].picture != null) {
                    ImageAsyncTask.DownloadImage(holder.ivMoviePicture, showtimes[position].picture.link, true);
                    holder.ivMoviePicture.setVisibility(View.VISIBLE);
                }
                else {
                    holder.ivMoviePicture.setVisibility(View.GONE);
                }
            }
            else {
                holder.tvDescription.setVisibility(View.GONE);
                holder.ivMoviePicture.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (expandedItem.containsKey(position)) {
                        expandedItem.remove(position);
                    }
                    else {
                        expandedItem.put(position, true);
                    }

                    // Redraws all rows so the tapped one picks up its new expanded state.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return showtimes.length;
        }
    }

    class EPGViewHolder extends RecyclerView.ViewHolder {
        TextView tvShowtimeDate;
        TextView tvShowtimeTitle;
        TextView tvShowtimeSubTitle;
        TextView tvDescription;
        Button btnPlay;
        Button btnAlarm;
        ImageView ivMoviePicture;

        public EPGViewHolder(View view) {
            super(view);

            tvShowtimeDate = view.findViewById(R.id.tvShowtimeDate);
            tvShowtimeTitle = view.findViewById(R.id.tvShowtimeTitle);
            tvShowtimeSubTitle = view.findViewById(R.id.tvShowtimeSubTitle);
            tvDescription = view.findViewById(R.id.tvDescription);
            btnPlay = view.findViewById(R.id.btnPlay);
            btnAlarm = view.findViewById(R.id.btnAlarm);
            ivMoviePicture = view.findViewById(R.id.ivMoviePicture);
        }

        /**
         * Picks one action per row: with catch-up, the play button shows unless the showtime is
         * current; without catch-up, the alarm button shows if canAlarm allows it; otherwise
         * neither shows.
         */
        public void BindShowtime(final Channel channel, final Showtime showtime) {
            tvShowtimeDate.setText(showtime.getTimeRange());
            tvShowtimeTitle.setText(showtime.title);
            tvShowtimeSubTitle.setText("");
            tvDescription.setText(showtime.filmHighlight);

            if (showtime.hasCatchup()) {
                if (showtime.isCurrent()) {
                    btnPlay.setVisibility(View.GONE);
                }
                else {
                    btnPlay.setVisibility(View.VISIBLE);
                    btnPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Set before starting the player.
                            PlayerActivity.DontChangeOrientation = true;
                            PlayerActivity.startPlayerActivity(EPGCompareActivity.this, channel, showtime);
                        }
                    });
                }
                btnAlarm.setVisibility(View.GONE);
            }
            else if (showtime.canAlarm()) {
                btnPlay.setVisibility(View.GONE);
                btnAlarm.setVisibility(View.VISIBLE);
                // Selected when AlarmMgr.alarms already holds this showtime's id.
                btnAlarm.setSelected(AlarmMgr.alarms.containsKey(showtime.id));
                btnAlarm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each tap flips the button's selected state and passes the showtime to
                        // AlarmMgr.add.
                        view.setSelected(!view.isSelected());

                        AlarmMgr.add(channel.id, channel.logoHiRes, showtime);
                    }
                });
            }
            else {
                btnPlay.setVisibility(View.GONE);
                btnAlarm.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One column: a header with the logo, the title of channel.showtimes[0] and a progress bar,
     * plus a vertical list of the chosen day's showtimes.
     */
    class EPGChannelViewHolder {
        RecyclerView rvEPG;

        ImageView ivChannelLogo;
        TextView tvShowtimeTitle;
        TextView tvShowtimeSubTitle;
        SeekBar sbProgress;
        Button btnPlay;

        Channel channel;

        public EPGChannelViewHolder(View itemView, Channel ch) {
            channel = ch;

            rvEPG = itemView.findViewById(R.id.rvEPG);
            rvEPG.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
            rvEPG.addItemDecoration(new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL));

            ivChannelLogo = itemView.findViewById(R.id.ivChannelLogo);
            tvShowtimeTitle = itemView.findViewById(R.id.tvShowtimeTitle);
            tvShowtimeSubTitle = itemView.findViewById(R.id.tvShowtimeSubTitle);
            sbProgress = itemView.findViewById(R.id.sbProgress);
            // Padding is cleared so the bar spans the full column width.
            sbProgress.setPadding(0, 0, 0, 0);

            ImageAsyncTask.DownloadImage(ivChannelLogo, ch.logoHiRes);

            Button btnPlay = itemView.findViewById(R.id.btnPlay);
            btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PlayerActivity.DontChangeOrientation = true;
                    PlayerActivity.startPlayerActivity(EPGCompareActivity.this, channel);
                }
            });

            // Fills the header as soon as the column is built, before any listing arrives.
            update();
        }

        public void updateList(Channel[] channels) {
            // A null or empty reply leaves an empty list rather than the previous one.
            if (channels == null || channels.length == 0) {
                rvEPG.setAdapter(new EPGAdapter(channel, new Showtime[0]));
                return;
            }

            for (Channel c : channels) {
                // Channels are matched by id, so the order of channels in the reply does not
                // matter.
                if (c.id == channel.id) {
                    rvEPG.setAdapter(new EPGAdapter(channel, c.showtimes));

                    // Scroll to the showtime that is currently airing
                    if (channel.showtimes != null && channel.showtimes.length > 0) {
                        // The position is found by the id of channel.showtimes[0] in the fetched
                        // list; if no entry matches, the list stays at the top.
                        int pos = 0;
                        for (Showtime s : c.showtimes) {
                            if (s.id == channel.showtimes[0].id) {
                                rvEPG.scrollToPosition(pos);
                                break;
                            }
                            pos++;
                        }
                    }
                    // Stops after this column's channel; other entries belong to other columns.
                    break;
                }
            }
        }

        /**
         * The header uses the first entry of channel.showtimes, with progress from
         * Utils.CalcProgressBar over its start and end times; without showtimes it shows the
         * no-information text and a fixed progress of 50.
         */
        public void update() {
            if (channel.showtimes != null && channel.showtimes.length > 0) {
                Showtime s = channel.showtimes[0];
                tvShowtimeTitle.setText(s.title);
                sbProgress.setProgress(Utils.CalcProgressBar(s.getStartDate(), s.getEndDate()));
            }
            else {
                tvShowtimeTitle.setText(R.string.noinformation);
                sbProgress.setProgress(50);
            }

            tvShowtimeSubTitle.setText("");
        }
    }
}
