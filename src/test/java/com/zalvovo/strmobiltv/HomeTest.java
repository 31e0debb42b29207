/*
 * Tests the main screen after login. The news banner steps round its three items with the arrow
 * buttons and opens a news page through a view intent. The popular carousel lays out three items
 * with the centre one largest, settles a scrolled item into the centre and opens the player on a
 * tap.
 */
package com.zalvovo.strmobiltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class HomeTest extends AppTest {
    /** The 64 px image from the server, not the 96 px placeholder. */
    static boolean loaded(View view) {
        ImageView image = (ImageView) view;
        return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64;
    }

    static Intent started() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    static void player(int channel) {
        assertEquals(PlayerActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(channel, PlayerActivity.SelectedChannel.id);
    }

    @Test
    public void newsStepRoundAndOpenTheirPage() {
        MainActivity main = openMain("demo", "demo123");
        ImageView news = main.findViewById(R.id.ivNews);
        // Images and news pages are served from the server root, without the REST path.
        String files = server.baseUrl().replace("/clientconnector/rest", "");
        waitFor(() -> (files + "/files/news1.png").equals(news.getTag()) && loaded(news));
        // Left from the first item wraps to the third, and two steps right from there reach the
        // second.
        click(main, R.id.btnLeft);
        assertEquals(files + "/files/news3.png", news.getTag());
        waitFor(() -> loaded(news));
        click(main, R.id.btnRight);
        click(main, R.id.btnRight);
        assertEquals(files + "/files/news2.png", news.getTag());
        click(main, R.id.ivNews);
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(files + "/news/2", intent.getDataString());
    }

    @Test
    public void carouselZoomsCentreSettlesAfterScrollAndOpensPlayer() {
        MainActivity main = openMain("demo", "demo123");
        RecyclerView carousel = main.findViewById(R.id.rvPopularsList);
        waitFor(() -> carousel.getChildCount() == 3 && loaded(carousel.getChildAt(0)) && loaded(carousel.getChildAt(2)));
        // The circle layout puts the last item left of item 0; side items sit one slot off, so
        // CarouselZoomPostLayoutListener scales them to 1 / (1 + 0.4), about 0.71.
        assertEquals("2 ch4 0.71|0 ch1 1.00|1 ch2 0.71", slots(carousel));
        carousel.smoothScrollBy(100, 0);
        // Idling lets the scroll end, after which CenterScrollListener scrolls the nearest item,
        // position 1, into the centre.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0 ch1 0.71|1 ch2 1.00|2 ch4 0.71", slots(carousel));
        View centre = carousel.getChildAt(1);
        // The settled centre item's midpoint must match the carousel's, in whole pixels.
        assertEquals(carousel.getWidth() / 2, (centre.getLeft() + centre.getRight()) / 2);
        assertTrue(centre.performClick());
        player(2);
    }

    /** Each laid out item, left to right: position, logo, scale. */
    static String slots(RecyclerView carousel) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < carousel.getChildCount(); i++) {
            View child = carousel.getChildAt(i);
            String logo = (String) child.getTag();
            // The logo is the tag's file name without its four-character extension, so
            // ".../ch4.png" gives ch4.
            s.append(i > 0 ? "|" : "").append(carousel.getChildAdapterPosition(child)).append(' ')
                    .append(logo.substring(logo.lastIndexOf('/') + 1, logo.length() - 4))
                    .append(String.format(" %.2f", child.getScaleX()));
        }
        return s.toString();
    }
}
