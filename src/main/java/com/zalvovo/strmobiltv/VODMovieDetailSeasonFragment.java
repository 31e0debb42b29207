/*
 * Shows the seasons of the show held in VODMovieDetailFragment.vodShow as a list. For a series it
 * requests the seasons through ClientMgr.VODListShows and gives one row per season. For any other
 * show it gives a single row with the run time and a play button. A season row's episodes button
 * stores that season in VODMovieDetailEpisodeFragment.season and swaps the flSeason container to
 * the episode fragment with a shared-element transition. VODMovieFragment.vodGroupId,
 * VODMovieFragment.vodCategoryId and VODMovieDetailFragment.vodShow must be set before the view is
 * first built.
 */
package com.zalvovo.strmobiltv;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.transition.Slide;
import android.transition.Visibility;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvovo.strmobiltv.networking.OnReceiveData;
import com.zalvovo.strmobiltv.networking.Season;
import com.zalvovo.strmobiltv.networking.VODListShowsResponse;
import com.zalvovo.strmobiltv.networking.VODShow;
import com.zalvovo.strmobiltv.widget.DetailsTransition;

import java.util.ArrayList;

public class VODMovieDetailSeasonFragment extends Fragment
{
	/**
	 * Kept across onCreateView calls, so a rebuilt view returns the same list and its adapter
	 * instead of requesting the seasons again.
	 */
	ListView lvSeason;
	/**
	 * Transitions are set in the constructor, so they exist before the fragment is added: content
	 * slides in from the bottom, slides out toward the top, and shared elements move with
	 * DetailsTransition both ways.
	 */
	public VODMovieDetailSeasonFragment()
	{
		Slide enterTransition = new Slide(Gravity.BOTTOM);
		enterTransition.setMode(Visibility.MODE_IN);

		Slide exitTransition = new Slide(Gravity.TOP);
		exitTransition.setMode(Visibility.MODE_OUT);

		setSharedElementEnterTransition(new DetailsTransition());
		setEnterTransition(enterTransition);
		setExitTransition(exitTransition);
		setSharedElementReturnTransition(new DetailsTransition());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// With no parent container there is nothing to attach to, so no view is built.
		if (container == null)
		{
			return null;
		}
		if (lvSeason != null)
		{
			return lvSeason;
		}
		lvSeason = new ListView(getContext());
		lvSeason.setDividerHeight(0);

		// Only series have seasons; any other type gets an empty array, which the adapter turns
		// into the single watch-movie row.
		if (VODShow.SERIES_TYPE.equals(VODMovieDetailFragment.vodShow.type))
		{
			// The reply arrives asynchronously, so the list has no adapter until then.
			ClientMgr.VODListShows(VODMovieFragment.vodGroupId, VODMovieFragment.vodCategoryId, VODMovieDetailFragment.vodShow.id, null, null, 0, 100, new OnReceiveData<VODListShowsResponse>()
			{
				@Override
				public void onReceive(VODListShowsResponse data)
				{
					// On a null reply or a status code other than 200 the list keeps no adapter.
					// HttpAsyncTask has already shown an error dialog for parsed codes outside
					// 2xx.
					if (data != null && data.status.code == 200)
					{
						lvSeason.setAdapter(new SeasonAdapter(data.seasons));
					}
				}
			});
		}
		else
		{
			lvSeason.setAdapter(new SeasonAdapter(new Season[]{}));
		}
		return lvSeason;
	}

	/**
	 * popBackStackImmediate with flag 0 pops back to an existing entry with this class name and
	 * returns true, so navigating again to the same fragment class reuses that entry instead of
	 * stacking a duplicate. A new transaction runs only when no such entry and no fragment with
	 * that tag exist.
	 */
	public void NavigateWithSharedElements(Fragment frag, ArrayList<View> views)
	{
		FragmentManager fm = getFragmentManager();
		String fragName = frag.getClass().getName();
		if (!fm.popBackStackImmediate(fragName, 0) && fm.findFragmentByTag(fragName) == null)
		{
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			for (View v : views)
			{
				// Each view needs its transition name set before this call; the click handler
				// below sets it.
				fragmentTransaction.addSharedElement(v, v.getTransitionName());
			}
			// The class name serves as both the back-stack name and the tag, which is exactly what
			// the pop and find checks above look up.
			fragmentTransaction.addToBackStack(fragName);
			fragmentTransaction.replace(R.id.flSeason, frag, fragName);
			fragmentTransaction.commit();
		}
	}

	class SeasonAdapter extends BaseAdapter
	{
		Season[] seasons;
		public SeasonAdapter(Season[] seasons)
		{
			this.seasons = seasons;
		}

		@Override
		public int getCount()
		{
			// Without seasons a single "watch movie" row is shown
			return seasons.length == 0 ? 1 : seasons.length;
		}

		/**
		 * getView reads the seasons array directly, so rows need no item object or stable id.
		 */
		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// The array is fixed for the life of an adapter, so a recycled convertView always
			// comes from the same layout as this branch inflates.
			if (seasons.length == 0)
			{
				if (convertView == null)
				{
					convertView = getLayoutInflater().inflate(R.layout.item_vod_watch_movie, parent, false);
				}
				TextView tvRuntime = convertView.findViewById(R.id.tvRuntime);
				tvRuntime.setText(VODMovieDetailFragment.vodShow.runTime + " min");
				convertView.findViewById(R.id.btnPlay).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						PlayerActivity.startPlayerActivity(getActivity(), VODMovieDetailFragment.vodShow);
					}
				});
			}
			else
			{
				if (convertView == null)
				{
					convertView = getLayoutInflater().inflate(R.layout.item_vod_season, parent, false);
				}

				final Button btnEpisodes = convertView.findViewById(R.id.btnEpisodes);

				final Season season = seasons[position];
				final TextView tvTitle = convertView.findViewById(R.id.tvTitle);
				// The title is the R.string.season format filled with the season id.
				tvTitle.setText(getString(R.string.season, season.id + ""));
				final TextView tvYear = convertView.findViewById(R.id.tvYear);
				tvYear.setText(season.year + "");
				final View vLine = convertView.findViewById(R.id.vLine);

				btnEpisodes.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The episode fragment reads its season from this static field, so it is
						// set before navigating.
						VODMovieDetailEpisodeFragment.season = season;
						// Names are set at click time and suffixed with the season id to tell rows
						// apart; for season 2 they become "tvTitle2", "tvYear2", "btnEpisodes2"
						// and "vLine2".
						tvTitle.setTransitionName("tvTitle" + season.id);
						tvYear.setTransitionName("tvYear" + season.id);
						btnEpisodes.setTransitionName("btnEpisodes" + season.id);
						vLine.setTransitionName("vLine" + season.id);
						ArrayList<View> views = new ArrayList<>();
						views.add(tvTitle);
						views.add(tvYear);
						views.add(btnEpisodes);
						views.add(vLine);

						NavigateWithSharedElements(new VODMovieDetailEpisodeFragment(), views);
					}
				});
			}
			return convertView;
		}
	}
}
