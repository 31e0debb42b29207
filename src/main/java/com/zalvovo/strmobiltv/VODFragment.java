/*
 * Lists the VOD categories of the last group in ClientMgr.GlobalVODGroups. Picking a category or
 * submitting a search swaps the list for a movie list in flBase. Both paths hide the category list
 * and set VODMovieFragment's static vodGroupId, vodCategoryId and search before creating it, then
 * place it through Navigate. Back only restores the list's visibility and title. On view creation
 * it requests ClientMgr.VODList and refreshes the adapter when the status code is 200.
 */
package com.zalvovo.strmobiltv;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvovo.strmobiltv.networking.OnReceiveData;
import com.zalvovo.strmobiltv.networking.VODCategory;
import com.zalvovo.strmobiltv.networking.VODGroup;
import com.zalvovo.strmobiltv.networking.VODListResponse;

public class VODFragment extends Fragment {
    /**
     * Reassigned to the current instance each time onCreateView builds a view. Being static, it
     * outlives that view.
     */
    static VODFragment vodFragment;
    EditText etSearch;
    TextView tvTitle;
    FrameLayout flBase;
    ListView lvCategories;
    VODAdapter vodAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null)
            return null;
        vodFragment = this;
        View view = inflater.inflate(R.layout.fragment_vod, null);
        flBase = view.findViewById(R.id.flBase);
        tvTitle = view.findViewById(R.id.tvTitle);
        Button btnSearch = view.findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state records whether the search field is open, and each
                // click toggles both.
                if (v.isSelected()) {
                    v.setSelected(false);
                    etSearch.setVisibility(View.GONE);
                } else {
                    v.setSelected(true);
                    etSearch.setVisibility(View.VISIBLE);
                    etSearch.requestFocus();
                }
            }
        });
        etSearch = view.findViewById(R.id.etSearch);
        etSearch.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action starts a search. Returning false leaves the action
                // unconsumed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    lvCategories.setVisibility(View.GONE);
                    flBase.setVisibility(View.VISIBLE);
                    // Search mode uses group 0, no category and the typed text. The title is left
                    // unchanged.
                    VODMovieFragment.vodGroupId = 0;
                    VODMovieFragment.vodCategoryId = null;
                    VODMovieFragment.search = v.getText().toString();
                    Navigate(new VODMovieFragment());
                }
                return false;
            }
        });
        lvCategories = view.findViewById(R.id.lvCategories);
        vodAdapter = new VODAdapter();
        lvCategories.setAdapter(vodAdapter);
        lvCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                lvCategories.setVisibility(View.GONE);
                flBase.setVisibility(View.VISIBLE);
                // Uses the same last group as VODAdapter, so the clicked position indexes the same
                // category that row displays.
                VODGroup vodGroup = ClientMgr.GlobalVODGroups[ClientMgr.GlobalVODGroups.length - 1];
                VODCategory vodCategory = vodGroup.categories[position];
                VODMovieFragment.vodGroupId = vodGroup.id;
                VODMovieFragment.vodCategoryId = vodCategory.id;
                VODMovieFragment.search = null;
                tvTitle.setText(vodCategory.title);
                Navigate(new VODMovieFragment());
            }
        });
        // A null response or a code other than 200 leaves the list as it is. The callback only
        // refreshes; the adapter reads ClientMgr.GlobalVODGroups directly.
        ClientMgr.VODList(new OnReceiveData<VODListResponse>() {
            @Override
            public void onReceive(VODListResponse response) {
                if (response != null)
                    if (response.status.code == 200)
                        vodAdapter.notifyDataSetChanged();
            }
        });
        return view;
    }

    /**
     * Restores the category list and its title without removing the fragment held in flBase.
     */
    public void Back() {
        flBase.setVisibility(View.GONE);
        lvCategories.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.categories);
    }

    /**
     * The class name serves as both back-stack name and tag. With flag 0, popBackStackImmediate
     * pops every entry above the latest one with that name but keeps that entry, and then a new
     * entry is added. For example, a stack A, B navigated to A becomes A, A.
     */
    public void Navigate(Fragment fragment) {
        FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();

        String canonicalName = fragment.getClass().getName();
        supportFragmentManager.popBackStackImmediate(canonicalName, 0);
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        // The four animations cover enter, exit, pop-enter and pop-exit, so both forward and back
        // navigation fade.
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
        fragmentTransaction.addToBackStack(canonicalName);
        fragmentTransaction.replace(R.id.flBase, fragment, canonicalName);
        // commit() schedules the transaction; it runs later on the main thread, not at once.
        fragmentTransaction.commit();
    }

    /**
     * Rows come from the last group's categories, with a count of 0 when there are no groups.
     * getItem and getItemId carry no data, so clicks look up the category by position instead.
     */
    class VODAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return ClientMgr.GlobalVODGroups.length > 0 ? ClientMgr.GlobalVODGroups[ClientMgr.GlobalVODGroups.length - 1].categories.length : 0;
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
                convertView = getLayoutInflater().inflate(R.layout.item_vod_category, parent, false);
            TextView tvTitle = convertView.findViewById(R.id.tvTitle);
            TextView tvCount = convertView.findViewById(R.id.tvCount);
            VODCategory vodCategory = ClientMgr.GlobalVODGroups[ClientMgr.GlobalVODGroups.length - 1].categories[position];
            tvTitle.setText(vodCategory.title);
            // The category's vodCount is formatted into R.string.movies as text.
            tvCount.setText(getString(R.string.movies, "" + vodCategory.vodCount));
            return convertView;
        }
    }
}
