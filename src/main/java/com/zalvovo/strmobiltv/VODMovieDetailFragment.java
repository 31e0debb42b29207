package com.zalvovo.strmobiltv;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvovo.strmobiltv.networking.ImageAsyncTask;
import com.zalvovo.strmobiltv.networking.VODShow;
import com.zalvovo.strmobiltv.widget.DetailsTransition;

/**
 * vodShow and position are read in onCreateView, so both must be set before it runs. position
 * suffixes the transition names to pair with the item at that position.
 */
public class VODMovieDetailFragment extends Fragment {
    static VODShow vodShow;
    static int position;

    public VODMovieDetailFragment() {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null)
            return null;
        View view = inflater.inflate(R.layout.fragment_vod_movie_detail, null);
        // A tap anywhere on the screen goes back.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        VODMovieDetailSeasonFragment vodMovieDetailSeasonFragment = new VODMovieDetailSeasonFragment();
        // flSeason is inside this view, so the season list is a child of this fragment and is
        // restored and removed with it. commit() runs later, once the view is in place. This
        // transaction is not added to the back stack.
        getChildFragmentManager().beginTransaction().replace(R.id.flSeason, vodMovieDetailSeasonFragment).commit();
        ImageView ivMoviePicture = view.findViewById(R.id.ivMoviePicture);
        ivMoviePicture.setTransitionName("ivMoviePicture" + position);
        if (vodShow.pictures != null && vodShow.pictures.length > 0)
            ImageAsyncTask.DownloadImage(ivMoviePicture, vodShow.pictures[0]);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        tvTitle.setText(vodShow.title);
        tvTitle.setTransitionName("tvTitle" + position);
        TextView tvSubTitle = view.findViewById(R.id.tvSubTitle);
        tvSubTitle.setText(vodShow.originalTitle);
        tvSubTitle.setTransitionName("tvSubTitle" + position);
        TextView tvDescription = view.findViewById(R.id.tvDescription);
        tvDescription.setText(vodShow.shortHighlight);
        tvDescription.setTransitionName("tvDescription" + position);
        return view;
    }
}
