/*
 * Runs the home screen: a news image slider and a horizontal carousel of popular channels.
 * onCreateView wires the left and right buttons to Navigate, attaches the carousel adapter, and
 * asks ClientMgr for the news and popular-channel lists. The news callback stores the items and
 * calls Navigate(0) to show the current one. Navigate wraps currentItem around the array, slides a
 * copy of the old image off screen and removes it when the animation ends, then loads the new
 * image into ivNews. The adapter reads ClientMgr.GlobalPopularsChannels directly, so the
 * popular-list callback only has to tell it to refresh.
 */
package com.zalvovo.strmobiltv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalvovo.strmobiltv.networking.ImageAsyncTask;
import com.zalvovo.strmobiltv.networking.NewsItem;
import com.zalvovo.strmobiltv.networking.NewsResponse;
import com.zalvovo.strmobiltv.networking.OnReceiveData;
import com.zalvovo.strmobiltv.networking.PopularsListResponse;
import com.zalvovo.strmobiltv.widget.carousel.CarouselLayoutManager;
import com.zalvovo.strmobiltv.widget.carousel.CarouselZoomPostLayoutListener;
import com.zalvovo.strmobiltv.widget.carousel.CenterScrollListener;

public class HomeFragment extends Fragment {

    RecyclerView rvPopularsList;

    ImageView ivNews;
    RelativeLayout rlImages;

    /**
     * Starts as an empty array rather than null, so the length checks in the click handler and in
     * Navigate hold before any news arrives.
     */
    NewsItem[] newsItems = new NewsItem[0];
    /**
     * Index into newsItems, which Navigate keeps within 0 to length - 1.
     */
    int currentItem = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(container == null) {
            // Without a container there is nothing to show this view in.
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_home, null);
        rlImages = view.findViewById(R.id.rlImages);
        ivNews = view.findViewById(R.id.ivNews);
        ivNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guard stops the array from being indexed while it is still empty. The item's
                // url opens in whatever app handles ACTION_VIEW.
                if(newsItems.length > 0)
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newsItems[currentItem].url)));
            }
        });
        ImageButton btnLeft = view.findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigate(-1);
            }
        });
        ImageButton btnRight = view.findViewById(R.id.btnRight);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigate(1);
            }
        });
        rvPopularsList = view.findViewById(R.id.rvPopularsList);
        CarouselLayoutManager layoutManager = new CarouselLayoutManager(RecyclerView.HORIZONTAL, true);
        layoutManager.setPostLayoutListener(new CarouselZoomPostLayoutListener());
        rvPopularsList.setLayoutManager(layoutManager);
        rvPopularsList.setHasFixedSize(true);
        rvPopularsList.addOnScrollListener(new CenterScrollListener());
        rvPopularsList.setAdapter(new PopularsListAdapter());
        ClientMgr.News(new OnReceiveData<NewsResponse>() {
            @Override
            public void onReceive(NewsResponse response) {
                // Only a 200 status with a non-null list replaces the items. Navigate(0) keeps the
                // old index unless it is out of range: with currentItem 5 and a new list of 3, it
                // wraps to 0.
                if(response != null && response.status.code == 200 && response.news != null) {
                    newsItems = response.news;
                    Navigate(0);
                }
            }
        });
        ClientMgr.PopularsList(new OnReceiveData<PopularsListResponse>() {
            @Override
            public void onReceive(PopularsListResponse response) {
                if(response == null)
                    return;
                // No data is passed on. The adapter rereads the global channel array when
                // notified.
                if(response.status.code == 200)
                    rvPopularsList.getAdapter().notifyDataSetChanged();
            }
        });
        return view;
    }

    /**
     * The step is -1, 0 or 1. With 4 items, -1 from index 0 gives -1, which wraps to 3, and +1
     * from 3 gives 4, which wraps to 0. With no items it does nothing.
     */
    public void Navigate(int step) {
        if(newsItems.length > 0) {
            currentItem += step;
            if(currentItem < 0)
                currentItem = newsItems.length - 1;
            else
                if(currentItem >= newsItems.length)
                    currentItem = 0;
            // Copy of the current image that slides out while the new one loads
            final ImageView prevImage = new ImageView(rlImages.getContext());
            prevImage.setScaleType(ivNews.getScaleType());
            prevImage.setImageDrawable(ivNews.getDrawable());
            prevImage.setLayoutParams(ivNews.getLayoutParams());
            // Added at child index 1 of rlImages rather than at the end, which sets where the copy
            // sits in that layout's drawing order.
            rlImages.addView(prevImage, 1);
            // Slides 1000 px left for a backward step and right otherwise, including step 0.
            ViewPropertyAnimator animator = prevImage.animate().translationX(step < 0 ? -1000 : 1000)
                    .setDuration(500);
            animator.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Removing the copy here keeps rlImages from piling up one extra view per
                    // navigation.
                    rlImages.removeView(prevImage);
                }
            });
            ImageAsyncTask.DownloadImage(ivNews, newsItems[currentItem].link);
        }
    }

    /**
     * Adds nothing of its own. The inflated item view, an ImageView, is the whole row.
     */
    class PopularsListViewHolder extends RecyclerView.ViewHolder {
        public PopularsListViewHolder(View itemView) {
            super(itemView);
        }
    }

    class PopularsListAdapter extends RecyclerView.Adapter<PopularsListViewHolder> {
        @Override
        public PopularsListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = getLayoutInflater();
            View itemView = inflater.inflate(R.layout.item_popularslist, parent, false);
            return new PopularsListViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(PopularsListViewHolder holder, final int position) {
            // While the global array is empty, the three placeholder rows stay unbound.
            if(ClientMgr.GlobalPopularsChannels.length == 0)
                return;
            // This cast requires item_popularslist to have an ImageView as its root.
            ImageView ivPopularChannel = (ImageView)holder.itemView;
            ImageAsyncTask.DownloadImage(ivPopularChannel, ClientMgr.GlobalPopularsChannels[position].logoHiRes);
            ivPopularChannel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is captured at bind time, so the click opens the channel that was
                    // at that index when the row was bound.
                    PlayerActivity.startPlayerActivity(getActivity(),
                            ClientMgr.GlobalPopularsChannels[position]);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Three placeholder rows keep the carousel filled before the channel list arrives.
            return ClientMgr.GlobalPopularsChannels.length == 0 ? 3 : ClientMgr.GlobalPopularsChannels.length;
        }
    }

}
