/*
 * Lists the episodes of the static season. It slides in from the bottom and out to the top, with
 * shared-element transitions whose names carry season.id. The header and the adapter read season
 * directly, so season has to be set before the view is created and kept until the list is gone.
 * The Episodes button returns like the back key. Each row's play button starts PlayerActivity with
 * a VODShow built for that episode.
 */
package com.zalvovo.strmobiltv;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvovo.strmobiltv.networking.Episode;
import com.zalvovo.strmobiltv.networking.Season;
import com.zalvovo.strmobiltv.networking.VODShow;
import com.zalvovo.strmobiltv.widget.DetailsTransition;

public class VODMovieDetailEpisodeFragment extends Fragment {
    /**
     * Set before this fragment is shown. onCreateView and every getView call read it.
     */
    public static Season season;

    /**
     * The transitions are set in the constructor so they are in place before the fragment is
     * added. Shared elements use DetailsTransition both entering and returning.
     */
    public VODMovieDetailEpisodeFragment() {
        Slide enterTransition = new Slide(Gravity.BOTTOM);
        enterTransition.setMode(Slide.MODE_IN);
        Slide exitTransition = new Slide(Gravity.TOP);
        exitTransition.setMode(Slide.MODE_OUT);
        setSharedElementEnterTransition(new DetailsTransition());
        setEnterTransition(enterTransition);
        setExitTransition(exitTransition);
        setSharedElementReturnTransition(new DetailsTransition());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        if (container == null)
            return null;
        View view = inflater.inflate(R.layout.fragment_vod_movie_detail_episode, null);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        // Transition names are suffixed with season.id. A shared-element transition pairs only
        // views whose names match, so the views on the other screen need the same suffix.
        tvTitle.setText(getString(R.string.season, "" + season.id));
        tvTitle.setTransitionName("tvTitle" + season.id);
        TextView tvYear = view.findViewById(R.id.tvYear);
        // Concatenating "" turns the year into text; setText with a bare int would be treated as a
        // resource id.
        tvYear.setText(season.year + "");
        tvYear.setTransitionName("tvYear" + season.id);
        Button btnEpisodes = view.findViewById(R.id.btnEpisodes);
        btnEpisodes.setTransitionName("btnEpisodes" + season.id);
        // Activated shows this button in its open state. Clicking it goes back the same way as the
        // back key.
        btnEpisodes.setActivated(true);
        btnEpisodes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        view.findViewById(R.id.vLine).setTransitionName("vLine" + season.id);


        ((ListView) view.findViewById(R.id.lvEpisode)).setAdapter(new EpisodeAdapter());
        return view;
    }

    class EpisodeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // One row per entry in season.episodes.
            return season.episodes.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_vod_episode, parent, false);
            final Episode episode = season.episodes[position];
            TextView tvTitle = convertView.findViewById(R.id.tvTitle);
            // For example, an ord of 3 is formatted into R.string.episode as "3", and a runTime of
            // 45 shows "45 min".
            tvTitle.setText(getString(R.string.episode, "" + episode.ord));
            TextView tvRuntime = convertView.findViewById(R.id.tvRuntime);
            tvRuntime.setText(episode.runTime + " min");
            Button btnPlay = convertView.findViewById(R.id.btnPlay);
            // Set on every call because rows are recycled. Plays this row's episode under the titles
            // of VODMovieDetailFragment.vodShow, which must still be set.
            btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only id, title, originalTitle and shortHighlight are filled. The other
                    // VODShow fields keep their defaults.
                    VODShow show = new VODShow();
                    show.id = episode.id;
                    show.title = VODMovieDetailFragment.vodShow.title;
                    show.originalTitle = VODMovieDetailFragment.vodShow.originalTitle;
                    show.shortHighlight = VODMovieDetailFragment.vodShow.shortHighlight;
                    PlayerActivity.startPlayerActivity(getActivity(), show);
                }
            });
            return convertView;
        }
    }
}
