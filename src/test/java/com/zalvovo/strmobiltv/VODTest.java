/*
 * Walks the VOD tab through the UI: the category list, a category's shows, search, a series detail
 * with seasons and episodes, a standalone film, and the start of playback. Back_Click steps back
 * one level at a time. The second test checks that opening Settings from the episode list empties
 * the fragment back stack. The static helpers read row texts, drain the main looper, open a show
 * by title and check the PlayerActivity start. They only see rows that already have child views.
 */
package com.zalvovo.strmobiltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvovo.strmobiltv.widget.DetailsTransition;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A fixed phone-sized screen, so the same rows are laid out on every run.
 */
@Config(qualifiers = "w411dp-h891dp")
public class VODTest extends AppTest {
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins the title of every laid-out row, each followed by ';', for example "The Long
     * Road;Quiet Harbour;".
     */
    static String titles(RecyclerView rv) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++)
            s.append(text(rv.getChildAt(i), R.id.tvTitle)).append(';');
        return s.toString();
    }

    /** Waits for the show list; opens the detail of the show with that title, if given. */
    static View openShow(MainActivity main, String title) {
        // The list view may not exist yet, so the wait checks for null before counting rows.
        waitFor(() -> main.findViewById(R.id.rvMovies) != null && ((RecyclerView) main.findViewById(R.id.rvMovies)).getChildCount() > 0);
        RecyclerView rv = main.findViewById(R.id.rvMovies);
        for (int i = 0; i < rv.getChildCount(); i++)
            if (text(rv.getChildAt(i), R.id.tvTitle).equals(title)) {
                assertTrue(rv.getChildAt(i).performClick());
                idle();
                // The clicked row is returned so callers can compare its views with the opened
                // detail.
                return rv.getChildAt(i);
            }
        // Reached when no title matches; passing null uses this path just to wait for the list.
        return null;
    }

    /**
     * findViewById returns the first tvTitle under the content view, which the tests read as the
     * screen header.
     */
    static String header(MainActivity main) {
        return text(main.findViewById(android.R.id.content), R.id.tvTitle);
    }

    static void play(ListView list, int vodId) {
        waitFor(() -> list.getChildCount() > 0);
        assertTrue(list.getChildAt(0).findViewById(R.id.btnPlay).performClick());
        // Takes the intent out of Robolectric's record, so each call checks the start made by its
        // own click.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The expected id is an episode's or a film's: 2521 for the series episode, 201 for the
        // standalone film.
        assertEquals(vodId, PlayerActivity.SelectedVODShow.id);
    }

    @Test
    public void categoriesShowsSearchDetailSeasonsEpisodesAndPlay() {
        MainActivity main = openMain("demo", "demo123");
        click(main, R.id.btnVOD);
        ListView categories = main.findViewById(R.id.lvCategories);
        waitFor(() -> categories.getChildCount() == 3);
        assertEquals("Drama", text(categories.getChildAt(0), R.id.tvTitle));
        assertEquals("2 movies", text(categories.getChildAt(0), R.id.tvCount));
        assertEquals("Series", text(categories.getChildAt(2), R.id.tvTitle));

        // Opens the first category, Drama; the header then shows its title instead of Categories.
        categories.performItemClick(categories.getChildAt(0), 0, 0);
        idle();
        assertEquals("Drama", header(main));
        openShow(main, null);
        RecyclerView rv = main.findViewById(R.id.rvMovies);
        assertEquals("The Long Road;Quiet Harbour;", titles(rv));
        View row = rv.getChildAt(1);
        assertEquals("Tiha luka", text(row, R.id.tvSubTitle));
        assertEquals("A fisherman's last season before the port closes.", text(row, R.id.tvDescription));
        // The picture view's tag holds its URL: the server base with the REST path swapped for the
        // files path, here ending in vod203.png.
        assertEquals(server.baseUrl().replace("/clientconnector/rest", "/files/vod203.png"), row.findViewById(R.id.ivMoviePicture).getTag());
        main.Back_Click(null);
        idle();
        assertEquals(View.VISIBLE, categories.getVisibility());
        assertEquals("Categories", header(main));

        click(main, R.id.btnSearch);
        EditText search = main.findViewById(R.id.etSearch);
        // "oa" occurs in The Long Road and Paper Boats but not in Quiet Harbour, which matches the
        // expected results.
        search.setText("oa");
        // The keyboard's done action submits the search; no button is pressed.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        openShow(main, null);
        assertEquals("The Long Road;Paper Boats;", titles(main.findViewById(R.id.rvMovies)));
        main.Back_Click(null);
        idle();

        // a series: seasons, episodes, play
        categories.performItemClick(categories.getChildAt(2), 2, 0);
        View item = openShow(main, "City Lights");
        VODMovieDetailFragment detail = (VODMovieDetailFragment) main.getSupportFragmentManager().findFragmentById(R.id.flBase);
        // The detail opens with a shared-element transition. Matching picture tags and transition
        // names on the row and the detail let it pair each view with its copy.
        assertTrue(detail.getSharedElementEnterTransition() instanceof DetailsTransition);
        View view = detail.getView();
        assertEquals("City Lights", text(view, R.id.tvTitle));
        assertEquals(item.findViewById(R.id.ivMoviePicture).getTag(), view.findViewById(R.id.ivMoviePicture).getTag());
        for (int id : new int[] {R.id.ivMoviePicture, R.id.tvTitle, R.id.tvSubTitle, R.id.tvDescription})
            assertEquals(item.findViewById(id).getTransitionName(), view.findViewById(id).getTransitionName());
        // The seasons live in the detail's child fragment manager, not the activity's.
        Fragment season = detail.getChildFragmentManager().findFragmentById(R.id.flSeason);
        ListView seasons = (ListView) season.getView();
        waitFor(() -> seasons.getChildCount() == 2);
        assertEquals("Season 2", text(seasons.getChildAt(1), R.id.tvTitle));
        assertEquals("2022", text(seasons.getChildAt(1), R.id.tvYear));
        // Opens the episodes of the second season.
        seasons.getChildAt(1).findViewById(R.id.btnEpisodes).performClick();
        idle();
        ListView episodes = main.findViewById(R.id.lvEpisode);
        waitFor(() -> episodes.getChildCount() == 2);
        assertEquals("Episode 2", text(episodes.getChildAt(1), R.id.tvTitle));
        assertEquals("43 min", text(episodes.getChildAt(1), R.id.tvRuntime));
        play(episodes, 2521);

        // a standalone film: one "watch movie" row
        main.Back_Click(null);
        idle();
        assertEquals(2, seasons.getChildCount());
        main.Back_Click(null);
        idle();
        assertFalse(season.isAdded()); // leaving the detail takes its season list along
        main.Back_Click(null);
        idle();
        assertEquals(View.VISIBLE, categories.getVisibility());
        categories.performItemClick(categories.getChildAt(0), 0, 0);
        openShow(main, "The Long Road");
        // For a standalone film, the season slot holds a list with one watch row instead of
        // seasons.
        ListView watch = (ListView) ((ViewGroup) main.findViewById(R.id.flSeason)).getChildAt(0);
        waitFor(() -> watch.getChildCount() == 1);
        assertEquals("112 min", text(watch.getChildAt(0), R.id.tvRuntime));
        play(watch, 201);
    }

    @Test
    public void otherTabFromEpisodesLeavesNoVODFragments() {
        MainActivity main = openMain("demo", "demo123");
        click(main, R.id.btnVOD);
        ListView categories = main.findViewById(R.id.lvCategories);
        waitFor(() -> categories.getChildCount() == 3);
        categories.performItemClick(categories.getChildAt(2), 2, 0);
        openShow(main, "City Lights");
        ListView seasons = (ListView) ((ViewGroup) main.findViewById(R.id.flSeason)).getChildAt(0);
        waitFor(() -> seasons.getChildCount() == 2);
        // Opens the first season's episodes, so several VOD fragments are showing when the tab
        // changes.
        seasons.getChildAt(0).findViewById(R.id.btnEpisodes).performClick();
        idle();
        click(main, R.id.btnSettings);
        // After the switch, the test expects an empty back stack and a single fragment, the
        // settings one in flMain.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.flMain) instanceof SettingsFragment);
    }
}
