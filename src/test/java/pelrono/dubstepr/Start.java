/*
 * Takes children in the slider's pager indicator as the sign that featured slides have loaded. It
 * then prints every list row with its bar separators widened to spaces. Finally it walks the
 * slider once round, printing each slide's description and user name.
 */
package pelrono.dubstepr;

import android.view.View;
import android.widget.ListView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command, no test: runs the app from its launcher activity under Robolectric, with the
 * web-service stand-in, and prints what its main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity main = Host.main();
        Host.waitFor(() -> main.sliderShow.getPagerIndicator().getChildCount() > 0);

        ListView list = main.getListView();
        int rows = main.getListAdapter().getCount();
        System.out.println("Dubstepr: " + rows + " mixes");
        for (int i = 0; i < rows; i++) {
            System.out.println("  " + BrowseTest.row(list, i).replace("|", "  "));
        }
        System.out.println("Featured:");
        BaseSliderView first = main.sliderShow.getCurrentSlider();
        // A do-while prints the starting slide before any comparison. The loop ends only when
        // moving next brings the slider back to that same slide object.
        do {
            View slide = main.sliderShow.getCurrentSlider().getView();
            System.out.println("  " + BrowseTest.text(slide, R.id.description) + "  "
                    + BrowseTest.text(slide, R.id.username_slider));
            // false moves to the next slide without the smooth swipe animation.
            main.sliderShow.moveNextPosition(false);
        } while (main.sliderShow.getCurrentSlider() != first);
    }
}
