/*
 * Tests of start-up behaviour: the rating dialog, driven by a use counter in shared preferences,
 * the double back press that leaves, and the exit without a network. rateDialogOnStart launches
 * the app once and reports the dialog that start shows, so repeated calls in one test stand for
 * repeated starts, with the preferences carried over between them.
 */
package pelrono.dubstepr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * ShadowDialog.reset forgets earlier dialogs so only one from this start can be found, and a
     * dialog that is no longer showing counts as none.
     */
    static Dialog rateDialogOnStart() {
        ShadowDialog.reset();
        Host.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void rateDialogAsksFromTheThirdStartUntilRated() {
        // The first two starts show nothing, the third shows the custom rating text, and after
        // rating, the next start shows nothing again.
        assertNull(rateDialogOnStart());
        assertNull(rateDialogOnStart());
        Dialog dialog = rateDialogOnStart();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rate_custom),
                ((TextView) dialog.findViewById(R.id.text_dialog)).getText().toString());

        dialog.findViewById(R.id.btn_dialog).performClick();
        // Rating opens the store's details page for the app's package and logs an event under the
        // "Answers" tag.
        assertEquals("market://details?id=pelrono.dubstepr",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertEquals("Custom event: Carregou no Rate!", ShadowLog.getLogsForTag("Answers").get(0).msg);
        assertNull(rateDialogOnStart());
    }

    static void startedBefore(int times) {
        // commit writes at once, so the next launch already reads the stored count of earlier
        // starts.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.MY_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt(MainActivity.MY_PREFS_NUMBER_OF_USES, times).commit();
    }

    @Test
    public void declineStopsTheAskingToo() {
        startedBefore(5);
        // Declining also stops the dialog on later starts.
        rateDialogOnStart().findViewById(R.id.btn_dialog_cancel).performClick();
        assertNull(rateDialogOnStart());
    }

    @Test
    public void withoutAStoreAppRateOpensTheStoreWebPage() {
        Application app = RuntimeEnvironment.getApplication();
        String page = "https://play.google.com/store/apps/details?id=pelrono.dubstepr";
        // With activity checks on, starting an Intent that nothing resolves fails, so the store
        // link fails and only the web page, registered as resolvable, opens.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(page)), new ResolveInfo());
        // Two earlier starts make this launch the third, which shows the dialog.
        startedBefore(2);
        rateDialogOnStart().findViewById(R.id.btn_dialog).performClick();
        assertEquals(page, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        MainActivity main = Host.main();
        main.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // 2100 ms is past the two-second window, so the next back press only toasts again and the
        // one after it leaves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // Host.followed is MainActivity's controller from Host.main, and destroying the activity
        // must remove the seek handler's pending runnable.
        Host.followed.pause().stop().destroy();
        assertFalse(main.seekHandler.hasCallbacks(main.run));
    }

    @Test
    public void withoutANetworkTheScreenToastsAndCloses() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network the app toasts and finishes as soon as it starts.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = Host.launch();
        assertEquals("Cannot start Dubstepr: Please check your internet connection.", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }
}
