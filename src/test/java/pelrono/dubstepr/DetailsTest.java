/*
 * Tests of the details screen, opened from a row's more button, a long press, the player's title,
 * or built directly with an "id_mix" extra. fields reads everything the page shows as one string,
 * and opened follows the started activity through Host.follow and waits for its data. They also
 * check that share, download, play and back act on the mix being shown.
 */
package pelrono.dubstepr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    /**
     * Joins name, description, duration, user and date with "|", then adds the download button's
     * visibility, which appears as the int value of View.VISIBLE or View.GONE.
     */
    static String fields(DetalhesActivity details) {
        View page = details.findViewById(R.id.detalhes_mega_container);
        return BrowseTest.text(page, R.id.detalhes_nome) + "|" + BrowseTest.text(page, R.id.detalhes_descr)
                + "|" + BrowseTest.text(page, R.id.detalhes_duracao) + "|" + BrowseTest.text(page, R.id.detalhes_user)
                + "|" + BrowseTest.text(page, R.id.detalhes_data)
                + "|" + details.findViewById(R.id.detalhes_download).getVisibility();
    }

    /**
     * Host.follow fails the test unless the last activity started from main is the details screen;
     * the settle lets its fetch fill the page before the container is checked as visible.
     */
    static DetalhesActivity opened(MainActivity main) {
        DetalhesActivity details = Host.follow(main, DetalhesActivity.class);
        Host.settle();
        assertEquals(View.VISIBLE, details.findViewById(R.id.detalhes_mega_container).getVisibility());
        return details;
    }

    @Test
    public void moreButtonLongPressAndPlayerTitleOpenTheMixDetails() {
        MainActivity main = Host.main();
        ListView list = main.getListView();
        list.getAdapter().getView(0, null, list).findViewById(R.id.more_button_container).performClick();
        DetalhesActivity details = opened(main);
        assertEquals("Wobble Theory|A dubstep mix by Kilo Sound.|03:05|Kilo Sound|01/09/16|" + View.VISIBLE,
                fields(details));
        ImageView cover = details.findViewById(R.id.detalhes_img);
        Host.waitFor(() -> cover.getDrawable() != null);

        View third = list.getAdapter().getView(2, null, list);
        // The long-press listener is called directly with position and id 2, the third row, and
        // that mix shows no download button.
        list.getOnItemLongClickListener().onItemLongClick(list, third, 2, 2);
        assertEquals("Halfstep Nights|A dubstep mix by Kilo Sound.|90:00|Kilo Sound|21/05/16|" + View.GONE,
                fields(opened(main)));

        // Playing the second row first makes the player's title open that mix's details.
        list.getAdapter().getView(1, null, list).findViewById(R.id.img).performClick();
        Host.settle();
        main.findViewById(R.id.statusbar).performClick();
        assertTrue(fields(opened(main)).startsWith("Midnight Riddims|"));
    }

    @Test
    public void shareDownloadPlayAndBackActOnTheShownMix() {
        MainActivity main = Host.main();
        ListView list = main.getListView();
        list.getAdapter().getView(0, null, list).findViewById(R.id.more_button_container).performClick();
        DetalhesActivity details = opened(main);

        // Share goes through a chooser that wraps an ACTION_SEND whose text is the mix's page
        // address ending in its id 107.
        details.findViewById(R.id.share_img).performClick();
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://media.example/mixes/107", share.getStringExtra(Intent.EXTRA_TEXT));

        // Download opens the track's download address, also keyed by id 107, with ACTION_VIEW.
        details.findViewById(R.id.detalhes_download).performClick();
        Intent download = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertTrue(download.getDataString().startsWith("http://media.example/tracks/107/download"));

        // Play closes the details screen, and after the settle the mix shown there is the one
        // playing.
        details.findViewById(R.id.detalhes_play).performClick();
        assertTrue(details.isFinishing());
        Host.settle();
        assertEquals("107", MusicService.playingMix.getId());

        list.getAdapter().getView(0, null, list).findViewById(R.id.more_button_container).performClick();
        details = opened(main);
        details.findViewById(R.id.back_button).performClick();
        assertTrue(details.isFinishing());
    }

    /**
     * Builds the details screen on its own from an Intent that carries only the "id_mix" extra.
     */
    static DetalhesActivity details(String id) {
        DetalhesActivity details = Robolectric.buildActivity(DetalhesActivity.class,
                new Intent().putExtra("id_mix", id)).setup().get();
        Host.settle();
        return details;
    }

    @Test
    public void anUnknownMixToastsAndClosesAndAnUndatedOneShows() {
        // Host.main runs first so the static state is reset and the service is bound before the
        // details screen is built by itself.
        Host.main();
        // An id with no mix behind it gives the connection toast and closes the screen, while 302
        // has no date and shows an empty date field with the download button visible.
        DetalhesActivity details = details("999");
        assertEquals("Cannot start player: Please check your internet connection.", ShadowToast.getTextOfLatestToast());
        assertTrue(details.isFinishing());

        assertEquals("Future Garage Drift|A UK bass mix by Shade.|49:10|Shade||" + View.VISIBLE,
                fields(details("302")));
    }
}
