/*
 * Shows the now-playing screen: a card for RadioMgr.selectedChannel, a carousel of popular
 * channels and the elapsed playback time. onCreateView fills the card and installs the carousel
 * with an adapter over ClientMgr.GlobalPopularsRadios. It then requests that list and resumes
 * playback by calling RadioMgr.Start with no channel. A Timer created in onResume and cancelled in
 * onPause refreshes the time label about every 900 ms on the UI thread.
 */
package com.zalvovo.strmobiltv;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvovo.strmobiltv.networking.Channel;
import com.zalvovo.strmobiltv.networking.ImageAsyncTask;
import com.zalvovo.strmobiltv.networking.OnReceiveData;
import com.zalvovo.strmobiltv.networking.PopularsListRadioResponse;
import com.zalvovo.strmobiltv.widget.carousel.CarouselLayoutManager;
import com.zalvovo.strmobiltv.widget.carousel.CarouselZoomPostLayoutListener;
import com.zalvovo.strmobiltv.widget.carousel.CenterScrollListener;

import java.util.Timer;
import java.util.TimerTask;

public class RadioStationFragment extends Fragment {

    Timer timer;
    RecyclerView rvPopularsList;
    TextView tvCurrentPosition, tvChannelName;
    ImageView ivChannelLogo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_radiostation, null);

        // Refresh timer
        tvCurrentPosition = view.findViewById(R.id.tvCurrentPosition);

        // Refresh card
        ivChannelLogo = view.findViewById(R.id.ivChannelLogo);
        tvChannelName = view.findViewById(R.id.tvChannelName);
        // Change card
        changeRadio(RadioMgr.selectedChannel);
        // Popular radios list
        rvPopularsList = view.findViewById(R.id.rvPopularsList);
        CarouselLayoutManager layoutManager = new CarouselLayoutManager(RecyclerView.HORIZONTAL, true);
        layoutManager.setPostLayoutListener(new CarouselZoomPostLayoutListener());
        rvPopularsList.setLayoutManager(layoutManager);
        rvPopularsList.setHasFixedSize(true);
        rvPopularsList.addOnScrollListener(new CenterScrollListener());
        rvPopularsList.setAdapter(new PopularsListAdapter());
        ClientMgr.PopularsListRadio(new OnReceiveData<PopularsListRadioResponse>() {
            @Override
            public void onReceive(PopularsListRadioResponse result) {
                // Only a 200 status rebinds the carousel; until then it keeps its placeholder
                // items.
                if (result != null && result.status.code == 200)
                    rvPopularsList.getAdapter().notifyDataSetChanged();
            }
        });

        // Start player
        RadioMgr.Start(getActivity(), null);

        return view;
    }
    /**
     * The card reads RadioMgr.selectedChannel, so Start must have set that field first, and the
     * click handler below keeps that order. In the logo URL "simple" is replaced by "blur", so
     * .../simple/x.png is requested as .../blur/x.png.
     */
    public void changeRadio(Channel channel) {
        ImageAsyncTask.DownloadImage(ivChannelLogo, RadioMgr.selectedChannel.logoHiRes.replace("simple", "blur"));
        tvChannelName.setText(RadioMgr.selectedChannel.name);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Refresh time timer
        if (timer == null) {
            // The null check keeps a second onResume from starting another timer. onPause cancels
            // and clears the timer, so the next resume builds a new one, since a cancelled Timer
            // cannot be scheduled again.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's own thread, and views may only be changed on
                    // the UI thread, so update is posted there.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            update();
                        }
                    });
                }
            }, 0, 900);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }
    /**
     * Converts the player's position in milliseconds to whole seconds for Utils.SecondsFormat:
     * 65432 ms becomes 65 once the cast drops the fraction. While there is no player the label
     * keeps its last text.
     */
    public void update() {
        if (RadioMgr.mediaPlayer != null) {
            double currentPosition = RadioMgr.mediaPlayer.getCurrentPosition();
            int seconds = (int)(currentPosition / 1000);
            tvCurrentPosition.setText(Utils.SecondsFormat(seconds));
        }
    }

    //region PopularsListAdapter
    class PopularsListAdapter extends RecyclerView.Adapter<PopularsListViewHolder> {
        //region RecyclerView.Adapter
        @Override
        public PopularsListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_popularslist, parent, false);
            return new PopularsListViewHolder(view);
        }
        @Override
        public void onBindViewHolder(PopularsListViewHolder holder, final int pos) {
            // With no popular channels yet, getItemCount reports three items, and each one stays
            // an empty placeholder.
            if (ClientMgr.GlobalPopularsRadios.length == 0) return;
            ImageView ivImage = (ImageView)holder.itemView;
            // Load image
            ImageAsyncTask.DownloadImage(ivImage, ClientMgr.GlobalPopularsRadios[pos].logoHiRes);
            // Click event
            ivImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Start sets selectedChannel before changeRadio reads it, so the card shows
                    // the tapped channel.
                    RadioMgr.Start(getActivity(), ClientMgr.GlobalPopularsRadios[pos]);
                    changeRadio(ClientMgr.GlobalPopularsRadios[pos]);
                }
            });
        }
        @Override
        public int getItemCount() {
            return ClientMgr.GlobalPopularsRadios.length == 0 ? 3 : ClientMgr.GlobalPopularsRadios.length;
        }
        //endregion
    }
    class PopularsListViewHolder extends RecyclerView.ViewHolder {
        //region RecyclerView.ViewHolder
        public PopularsListViewHolder(View itemView) {
            super(itemView);
        }
        //endregion
    }
    //endregion

}
