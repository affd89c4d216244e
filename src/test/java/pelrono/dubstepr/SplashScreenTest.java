/*
 * Drives the splash activity through Robolectric. After create it checks that both images already
 * carry an animation, then makes the activity visible. It waits until the activity has started the
 * main activity and checks that pausing leaves it finishing.
 */
package pelrono.dubstepr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void fadesInThenOpensMainActivityAndFinishes() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).create();
        ImageView logo = splash.get().findViewById(R.id.logotipo_dubstepr);
        assertNotNull(logo.getAnimation());
        assertNotNull(splash.get().findViewById(R.id.so_photo).getAnimation());
        splash.start().resume().visible();

        // The peek call leaves the intent queued, so getNextStartedActivity below still returns it
        // instead of null.
        Host.waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // isFinishing is checked only after pause, so the test accepts finish being called at any
        // point up to then.
        splash.pause();
        assertTrue(splash.get().isFinishing());
    }
}
