/*
 * Lists VOD shows in a RecyclerView, requested through ClientMgr.VODListShows with the static
 * group id, category id and search text. Each row shows the first picture, the title, the original
 * title and the short highlight. Tapping a row stores the show and its position in
 * VODMovieDetailFragment's static fields and gives the row's views position-based transition
 * names. It then replaces flBase with the detail fragment. When the fragment itself is destroyed
 * it calls VODFragment.vodFragment.Back().
 */
package com.zalvovo.strmobiltv;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.Fade;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvovo.strmobiltv.networking.ImageAsyncTask;
import com.zalvovo.strmobiltv.networking.OnReceiveData;
import com.zalvovo.strmobiltv.networking.VODListShowsResponse;
import com.zalvovo.strmobiltv.networking.VODShow;
import com.zalvovo.strmobiltv.widget.DetailsTransition;

import java.util.ArrayList;

public class VODMovieFragment extends Fragment
{
	/**
	 * Cached so a rebuilt view keeps the loaded list rather than requesting it again.
	 */
	View rootView;
	RecyclerView rvMovies;

	/**
	 * These filters are read only when rootView is first built; changing them later does not
	 * refresh an existing list.
	 */
	public static int vodGroupId;
	/**
	 * Boxed, so it may be null when no category filter is passed on.
	 */
	public static Integer vodCategoryId;
	public static String search;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (container == null)
		{
			return null;
		}
		if (rootView != null)
		{
			return rootView;
		}

		// Set here on first creation only, since the cached-view return above skips this block.
		setSharedElementEnterTransition(new DetailsTransition());
		setEnterTransition(new Fade());
		setExitTransition(new Fade());
		setSharedElementReturnTransition(new DetailsTransition());

		rootView = inflater.inflate(R.layout.fragment_vod_movie, null);
		rvMovies = rootView.findViewById(R.id.rvMovies);
		rvMovies.setLayoutManager(new LinearLayoutManager(getContext()));
		// Row sizes do not change the RecyclerView's own size, so it can skip a relayout when
		// items change.
		rvMovies.setHasFixedSize(true);

		ClientMgr.VODListShows(vodGroupId, vodCategoryId, null, null, search, 0, 100, new OnReceiveData<VODListShowsResponse>()
		{
			@Override
			public void onReceive(VODListShowsResponse data)
			{
				// On a null reply or a status other than 200 the list stays without an adapter;
				// error dialogs for parsed failure codes come from HttpAsyncTask.
				if (data != null && data.status.code == 200)
				{
					rvMovies.setAdapter(new VODMovieAdapter(data.vodShows));
				}
			}
		});
		return rootView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Runs when the fragment is destroyed, not merely when its view is, and only if
		// VODFragment has a live instance.
		if (VODFragment.vodFragment != null)
		{
			VODFragment.vodFragment.Back();
		}
	}

	public void NavigateWithSharedElements(Fragment frag, ArrayList<View> views)
	{
		// This works like the season fragment's NavigateWithSharedElements, but replaces the whole
		// flBase container.
		FragmentManager fm = getActivity().getSupportFragmentManager();
		String fragName = frag.getClass().getName();
		if (!fm.popBackStackImmediate(fragName, 0) &&
				fm.findFragmentByTag(fragName) == null)
		{
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			for (View v : views)
			{
				fragmentTransaction.addSharedElement(v, v.getTransitionName());
			}
			fragmentTransaction.addToBackStack(fragName);
			fragmentTransaction.replace(R.id.flBase, frag, fragName);
			// Back first pops the detail's own back stack, the episode list.
			fragmentTransaction.setPrimaryNavigationFragment(frag);
			fragmentTransaction.commit();
		}
	}

	class VODMovieAdapter extends RecyclerView.Adapter<VODMovieViewHolder>
	{
		VODShow[] vodShows;

		public VODMovieAdapter(VODShow[] vodShows)
		{
			this.vodShows = vodShows;
		}

		@Override
		public VODMovieViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = getLayoutInflater().inflate(R.layout.item_vod_movie, parent, false);
			return new VODMovieViewHolder(view);
		}

		@Override
		public void onBindViewHolder(final VODMovieViewHolder holder, final int position)
		{
			// The position and show are captured as finals for the click handler, so each row's
			// listener is rebuilt on every bind.
			final VODShow vodShow = vodShows[position];

			// Only the first picture is loaded, and only when the array is non-empty. Otherwise the
			// reused row's picture is cleared.
			if (vodShow.pictures != null && vodShow.pictures.length> 0)
			{
				// DownloadImage tags the view with this URL and shows a cached image or the
				// placeholder logo until the download finishes.
				ImageAsyncTask.DownloadImage(holder.ivMoviePicture, vodShow.pictures[0]);
			}
			else
			{
				// Clearing the tag also stops a still-running download for the row's previous show
				// from drawing here, since ImageAsyncTask applies a result only while the tag
				// matches its URL.
				holder.ivMoviePicture.setTag(null);
				holder.ivMoviePicture.setImageDrawable(null);
			}
			holder.tvTitle.setText(vodShow.title);
			holder.tvSubTitle.setText(vodShow.originalTitle);
			holder.tvDescription.setText(vodShow.shortHighlight);
			holder.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Names are suffixed with the adapter position, so row 3 gets
					// "ivMoviePicture3", "tvTitle3", "tvSubTitle3" and "tvDescription3".
					holder.ivMoviePicture.setTransitionName("ivMoviePicture" + position);
					holder.tvTitle.setTransitionName("tvTitle" + position);
					holder.tvSubTitle.setTransitionName("tvSubTitle" + position);
					holder.tvDescription.setTransitionName("tvDescription" + position);

					// The detail fragment reads these static fields, so both are assigned before
					// it is created and shown.
					VODMovieDetailFragment.position = position;
					VODMovieDetailFragment.vodShow = vodShow;
					ArrayList<View> views = new ArrayList<>();
					views.add(holder.ivMoviePicture);
					views.add(holder.tvTitle);
					views.add(holder.tvSubTitle);
					views.add(holder.tvDescription);

					NavigateWithSharedElements(new VODMovieDetailFragment(), views);
				}
			});
		}

		@Override
		public int getItemCount()
		{
			return vodShows.length;
		}
	}

	/**
	 * Looks up the four row views once per holder so binding does no findViewById calls.
	 */
	class VODMovieViewHolder extends RecyclerView.ViewHolder
	{
		ImageView ivMoviePicture;
		TextView tvTitle;
		TextView tvSubTitle;
		TextView tvDescription;

		public VODMovieViewHolder(View itemView)
		{
			super(itemView);

			ivMoviePicture = itemView.findViewById(R.id.ivMoviePicture);
			tvTitle = itemView.findViewById(R.id.tvTitle);
			tvSubTitle = itemView.findViewById(R.id.tvSubTitle);
			tvDescription = itemView.findViewById(R.id.tvDescription);
		}
	}
}
