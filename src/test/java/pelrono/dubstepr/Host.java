/*
 * Sets up Android for the tests: boot resets static state, gives every media stream fixed info and
 * makes MusicService bindable, then launch and main start the app through SplashScreen. follow
 * turns the Intent an activity started into a live, shown activity. settle and waitFor pump the
 * loopers until background fetches and their posted results have landed, and main uses both so
 * tests begin with the service connected and the first page loaded.
 */
package pelrono.dubstepr;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Android's part for the tests and the start command: the device's decoder gives every stream
 * media info, MusicService is created for the app to bind, started activities are followed, and
 * the loopers run until the app's background fetches have arrived.
 */
class Host {

    /**
     * Every stream lasts 180,000 ms (shown as 03:00) and the provider below gives it 1500 ms to
     * prepare, so tests move the clock past 1500 ms before expecting playback.
     */
    static final int STREAM_MS = 180_000;

    /**
     * Set by boot; tests ask this instance for its playback state directly.
     */
    static MusicService service;

    /** Clears what the app keeps in static fields, then makes MusicService bindable. */
    static void boot() {
        // Static fields outlive a test, so clearing them keeps one test's service and playing mix
        // out of the next.
        MainActivity.mMusicService = null;
        MusicService.playingMix = null;
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(STREAM_MS, 1500));
        Application app = RuntimeEnvironment.getApplication();
        // The service is created here and its binder registered for its ComponentName, so the
        // app's bindService receives this same instance.
        service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.onBind(null));
    }

    /** The app as a user starts it: SplashScreen, then the MainActivity that it opens. */
    static MainActivity launch() {
        boot();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The splash screen does not start MainActivity at once, so the loopers run until a
        // started Intent is recorded.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return follow(splash, MainActivity.class);
    }

    /** The started app, once its first page and its service have arrived. */
    static MainActivity main() {
        MainActivity main = launch();
        // The static mMusicService is only set once the bind has been delivered, so this waits for
        // it.
        waitFor(() -> MainActivity.mMusicService != null);
        settle();
        return main;
    }

    /** Drives the lifecycle of the activity that follow created last. */
    static ActivityController<? extends Activity> followed;

    /** The activity that the given one started last, created and shown. */
    static <T extends Activity> T follow(Activity from, Class<T> kind) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // next is null when nothing was started, and the message then reports null.
        if (next == null || !next.getComponent().getClassName().equals(kind.getName())) {
            fail("expected " + kind.getSimpleName() + " to be started, got " + next);
        }
        ActivityController<T> controller = Robolectric.buildActivity(kind, next).setup();
        // Kept so a test can drive pause, stop and destroy on the activity it followed last.
        followed = controller;
        return controller.get();
    }

    /** Waits for the app's queued fetches, then delivers their results on the main looper. */
    static void settle() {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in the order they were submitted, so this marker
        // runs only after every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor(() -> done.getCount() == 0);
        // The fetches posted their results before the marker ran; the check may have come after
        // the last idle, so those results are delivered here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        // The ten-second limit is measured on the real clock, because the simulated clock moves 20
        // ms on every pass whatever happens.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // The clock moves on too, and the app's other loopers (Picasso's) run what is due on them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The real pause gives background threads time to work between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
