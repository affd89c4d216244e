/*
 * Robolectric tests of the list screen: paging, search, the order popup, playlist swipes and the
 * featured slides. Each test starts the app fresh with Host.main, and after any step that starts a
 * fetch it calls Host.settle or Host.waitFor before reading the result. row, text and titles read
 * what the adapter or its backing list hold, while choose and fling replay a popup pick and a
 * swipe.
 */
package pelrono.dubstepr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Builds a new row view for the position from the adapter and joins title, user, date and
     * duration with "|", so a field that is empty shows as two bars next to each other.
     */
    static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return text(row, R.id.nome) + "|" + text(row, R.id.user) + "|" + text(row, R.id.date)
                + "|" + text(row, R.id.duracaoTotalTexto);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Reads the activity's backing list mListItems directly rather than the adapter.
     */
    static List<String> titles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        for (Mix mix : main.mListItems) {
            titles.add(mix.getNome());
        }
        return titles;
    }

    /**
     * Native graphics mode gives bitmaps real pixels, which the alpha checks on the rounded cover
     * need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void firstPageShowsRowsAndScrollingToTheEndAppendsTheNext() {
        MainActivity main = Host.main();
        LoadMoreListView list = (LoadMoreListView) main.getListView();
        assertEquals(5, main.mListItems.size());
        assertEquals("Wobble Theory|Kilo Sound|01/09/16|03:05", row(list, 0));
        assertEquals("Midnight Riddims|Bass Monk|08/07/16|73:30", row(list, 1));

        // The cover is loaded in the background by the image library, so the test waits until the
        // view has a drawable.
        ImageView cover = list.getAdapter().getView(0, null, list).findViewById(R.id.img);
        Host.waitFor(() -> cover.getDrawable() != null);
        Bitmap round = ((BitmapDrawable) cover.getDrawable()).getBitmap();
        // The corner lies outside the circle and stays transparent (alpha 0), while the centre is
        // opaque (255).
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        assertEquals(255, Color.alpha(round.getPixel(round.getWidth() / 2, round.getHeight() / 2)));

        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        // First visible row 3 plus 3 visible rows reaches the total of 6, the end of the list, and
        // that fetches the next page: the five rows grow to nine.
        list.onScroll(list, 3, 3, 6);
        Host.waitFor(() -> main.mListItems.size() == 9);
        assertEquals("Roots and Bass|Echo Chamber|25/06/15|120:00", row(list, 8));
    }

    @Test
    public void searchIconTogglesTheFieldAndSearchListsTheMatches() {
        MainActivity main = Host.main();
        EditText field = main.findViewById(R.id.search_edit);
        View icon = main.findViewById(R.id.search_icon);
        // The first click shows the field, focuses it and opens the keyboard, and the second click
        // at the end reverses all three.
        icon.performClick();
        assertEquals(View.VISIBLE, field.getVisibility());
        assertTrue(field.hasFocus());
        InputMethodManager keyboard = main.getSystemService(InputMethodManager.class);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        field.setText("monk");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Searching for: monk", ShadowToast.getTextOfLatestToast());
        Host.settle();
        // "Midnight Riddims" has no "monk" in its title, but its user "Bass Monk" does, so the
        // search looks at more than the title and ignores case.
        assertEquals(List.of("Midnight Riddims", "Sub Pressure Vol. 1"), titles(main));

        field.setText("no such mix");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.settle();
        // A search with no results leaves an empty adapter, and the activity keeps running.
        assertEquals(0, main.getListAdapter().getCount());
        assertFalse(main.isFinishing());

        icon.performClick();
        assertEquals(View.GONE, field.getVisibility());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    /**
     * Opens the popup from the list icon and fires the click listener for every item whose title
     * equals the given one; an unknown title clicks nothing and only settles.
     */
    static void choose(MainActivity main, String title) {
        main.findViewById(R.id.list_icon).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
            }
        }
        Host.settle();
    }

    @Test
    public void popupMenuOrdersOldestOrNewestFirstAndClearsTheSearch() {
        MainActivity main = Host.main();
        EditText field = main.findViewById(R.id.search_edit);
        field.setText("monk");
        // Ordering by oldest clears the typed search, shows the wait toast and puts the row that
        // closed the second page first; newest first brings the first page's order back.
        choose(main, "Order by Oldest First");
        assertEquals("", field.getText().toString());
        assertEquals("Please wait..", ShadowToast.getTextOfLatestToast());
        assertEquals("Roots and Bass|Echo Chamber|25/06/15|120:00", row(main.getListView(), 0));

        choose(main, "Order by Newest First");
        assertEquals("Wobble Theory|Kilo Sound|01/09/16|03:05", row(main.getListView(), 0));
    }

    /**
     * Replays a gesture as a down, two moves and an up along y 200, spaced 20 ms apart and
     * splitting the distance into thirds: 300 to 20 gives x 300, 206.7, 113.3 and 20 over 60 ms,
     * thousands of pixels per second.
     */
    static void fling(View.OnTouchListener listener, View view, float fromX, float toX) {
        float[] xs = {fromX, (fromX * 2 + toX) / 3, (fromX + toX * 2) / 3, toX};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            listener.onTouch(view, MotionEvent.obtain(1000, 1000 + i * 20, actions[i], xs[i], 200, 0));
        }
    }

    @Test
    public void flingsOpenTheHiddenPlaylistsAndGoBack() {
        MainActivity main = Host.main();
        View layout = main.findViewById(R.id.main_layout);
        // shadowOf hands back the listener set on the main layout, so gestures can be fed to it
        // without dispatching real touches.
        View.OnTouchListener swipes = shadowOf(layout).getOnTouchListener();

        // Only 40 px of travel, under the 100 px limit, so the main list stays.
        fling(swipes, layout, 300, 260);
        Host.settle();
        assertEquals("Wobble Theory", main.mListItems.getFirst().getNome());

        // A left swipe from the main list opens the Grime playlist.
        fling(swipes, layout, 300, 20);
        assertEquals("You've discovered the Grime Playlist! Please wait..", ShadowToast.getTextOfLatestToast());
        Host.settle();
        assertEquals(List.of("Bow E3 Clash", "Grime Pirate Radio", "Eski Beats Mix"), titles(main));

        // A right swipe from the Grime playlist returns to the main list rather than opening
        // another playlist.
        fling(swipes, layout, 20, 300);
        assertEquals("Refreshing Dubstepr Playlist! Please wait..", ShadowToast.getTextOfLatestToast());
        Host.settle();
        assertEquals("Wobble Theory", main.mListItems.getFirst().getNome());

        // A right swipe from the main list opens the UK Bass playlist.
        fling(swipes, layout, 20, 300);
        assertEquals("You've discovered the UK Bass Playlist! Please wait..", ShadowToast.getTextOfLatestToast());
        Host.settle();
        assertEquals(List.of("UK Bass Selection", "Bassline Weekender", "Future Garage Drift"), titles(main));
        // This mix has no date, so the date field is empty between two bars.
        assertEquals("Future Garage Drift|Shade||49:10", row(main.getListView(), 2));
    }

    @Test
    public void featuredMixesBecomeSlidesThatPlayWhenTappedAndHideOnScroll() {
        MainActivity main = Host.main();
        // Four indicator children show that the four featured slides have been added.
        Host.waitFor(() -> main.sliderShow.getPagerIndicator().getChildCount() == 4);
        List<String> slides = new ArrayList<>();
        View tapped = null;
        for (int i = 0; i < 4; i++) {
            main.sliderShow.setCurrentPosition(i);
            BaseSliderView slider = main.sliderShow.getCurrentSlider();
            View slide = slider.getView();
            slides.add(text(slide, R.id.description) + "/" + text(slide, R.id.username_slider));
            // The slider's own description begins with the mix id and a bar, while the visible
            // description view shows the title, so this picks mix 202's slide for the tap below.
            if (slider.getDescription().startsWith("202|")) {
                tapped = slide;
            }
        }
        // Sorting makes the check independent of the order the slides were added in.
        slides.sort(null);
        assertEquals(List.of("Dark Garage Tape/Shade", "Deep Wobble Session/Wub Fan",
                "Eski Beats Mix/Block Rockers", "Halfstep Nights/Kilo Sound"), slides);

        tapped.performClick();
        Host.settle();
        assertEquals("202", MusicService.playingMix.getId());
        assertEquals("Eski Beats Mix", text(main.findViewById(R.id.player), R.id.statusbar));

        LoadMoreListView list = (LoadMoreListView) main.getListView();
        // First visible row 3 hides the slider, scrolling back to row 1 keeps it hidden, and only
        // row 0 shows it again.
        list.onScroll(list, 3, 3, 20);
        assertEquals(View.GONE, main.findViewById(R.id.slider).getVisibility());
        list.onScroll(list, 1, 3, 20);
        assertEquals(View.GONE, main.findViewById(R.id.slider).getVisibility());
        list.onScroll(list, 0, 3, 20);
        assertEquals(View.VISIBLE, main.findViewById(R.id.slider).getVisibility());
    }
}
