/*
 * Tests of playback through the list, the player bar, the notification and system events, run
 * against the MusicService instance Host created. Every stream lasts Host.STREAM_MS and prepares
 * in 1500 ms, so tests settle to let the mix fetch arrive and then move the main looper's clock
 * past preparation before checking isPlaying. visibleIcon and notificationTitle read the two
 * places that mirror the play state.
 */
package pelrono.dubstepr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Moves simulated time on the main looper forward and runs whatever falls due, including the
     * player's preparation and the progress updates.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the first row's cover and lets the mix load and start. */
    static MainActivity playFirstRow() {
        MainActivity main = Host.main();
        View row = main.getListView().getAdapter().getView(0, null, main.getListView());
        row.findViewById(R.id.img).performClick();
        Host.settle();
        // 2000 ms passes the 1500 ms preparation that Host.boot gives every stream.
        idleFor(2000);
        assertTrue(Host.service.isPlaying());
        return main;
    }

    static String visibleIcon(MainActivity main) {
        boolean play = main.findViewById(R.id.control_play).getVisibility() == View.VISIBLE;
        boolean pause = main.findViewById(R.id.control_pause).getVisibility() == View.VISIBLE;
        // Exactly one of play and pause should be visible; any other state comes back as "both or
        // none".
        return play == pause ? "both or none" : play ? "play" : "pause";
    }

    /** The title that the service's notification shows, or null when there is none. */
    static String notificationTitle() {
        Application app = RuntimeEnvironment.getApplication();
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        if (all.isEmpty()) {
            return null;
        }
        // The notification's RemoteViews are inflated into a throwaway parent so the title view
        // can be read.
        View view = all.get(0).contentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(R.id.nowPlayingNotif)).getText().toString();
    }

    @Test
    public void tappingARowPlaysItsMixInTheForeground() {
        MainActivity main = playFirstRow();
        assertEquals("107", MusicService.playingMix.getId());
        assertEquals("Wobble Theory", BrowseTest.text(main.findViewById(R.id.player), R.id.statusbar));
        assertEquals("pause", visibleIcon(main));
        // The maximum is 185,000, the mix's listed 03:05, not the stream's 180,000.
        assertEquals(185000, ((SeekBar) main.findViewById(R.id.seekBar1)).getMax());
        assertNotNull(shadowOf(Host.service).getLastForegroundNotification());
        assertEquals("Wobble Theory", notificationTitle());

        View row = main.getListView().getAdapter().getView(1, null, main.getListView());
        // Tapping the row's details container also plays, and the second row is mix 105.
        row.findViewById(R.id.detalhes_mix_container_linha).performClick();
        Host.settle();
        assertEquals("105", MusicService.playingMix.getId());
    }

    @Test
    public void aStreamThatCannotBeOpenedLeavesTheNextMixPlayable() {
        MainActivity main = Host.main();
        // Opening mix 107's stream address throws an IOException, so the service stays stopped,
        // yet the next mix still prepares and plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource(
                "http://media.example/tracks/107/stream?client_id=YOUR_SOUNDCLOUD_CLIENT_ID"), new IOException("unreachable"));
        main.getListView().getAdapter().getView(0, null, main.getListView()).findViewById(R.id.img).performClick();
        Host.settle();
        assertFalse(Host.service.isPlaying());

        main.getListView().getAdapter().getView(1, null, main.getListView()).findViewById(R.id.img).performClick();
        Host.settle();
        idleFor(2000);
        assertTrue(Host.service.isPlaying());
    }

    @Test
    public void playWithNothingLoadedAndThePopupPlayARandomMix() {
        MainActivity main = Host.main();
        // With nothing loaded, play picks a random mix; the popup's "Play Random Mix" does the
        // same once playingMix is cleared.
        main.findViewById(R.id.control_play).performClick();
        Host.settle();
        assertNotNull(MusicService.playingMix);
        assertEquals(MusicService.playingMix.getNome(), BrowseTest.text(main.findViewById(R.id.player), R.id.statusbar));

        MusicService.playingMix = null;
        BrowseTest.choose(main, "Play Random Mix");
        assertNotNull(MusicService.playingMix);
    }

    @Test
    public void pauseAndPlayToggleThePlayerIconsAndNotification() {
        MainActivity main = playFirstRow();
        // Pausing removes the notification, and playing again brings it back with the title.
        main.findViewById(R.id.control_pause).performClick();
        assertFalse(Host.service.isPlaying());
        assertEquals("play", visibleIcon(main));
        assertEquals(null, notificationTitle());

        main.findViewById(R.id.control_play).performClick();
        assertTrue(Host.service.isPlaying());
        assertEquals("pause", visibleIcon(main));
        assertEquals("Wobble Theory", notificationTitle());
    }

    @Test
    public void progressShowsLoadingThenFollowsThePlayerAndDraggingSeeks() {
        MainActivity main = Host.main();
        TextView progress = main.findViewById(R.id.duration_progress);
        main.getListView().getAdapter().getView(0, null, main.getListView()).findViewById(R.id.img).performClick();
        Host.settle();
        // At 1000 ms the 1500 ms preparation has not finished, so the progress text still shows
        // the loading message.
        idleFor(1000);
        assertEquals("Loading..", progress.getText().toString());

        idleFor(5000);
        // Playback began at about 1500 ms, so 6000 ms after the tap the position is about 4.5 s,
        // shown as 00:03 to 00:05 of the stream's 03:00.
        assertTrue(progress.getText().toString(), progress.getText().toString().matches("00:0[3-5]/03:00"));
        SeekBar seekBar = main.findViewById(R.id.seekBar1);
        assertTrue(seekBar.getProgress() >= 3000);

        // A drag by the user to 90,000 ms seeks there, and one more second reads 01:30 or 01:31.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90_000, true);
        idleFor(1000);
        assertTrue(progress.getText().toString().matches("01:3[01]/03:00"));
    }

    @Test
    public void draggingToTheEndOrTheMixEndingPlaysARandomMix() {
        MainActivity main = playFirstRow();
        SeekBar seekBar = main.findViewById(R.id.seekBar1);
        idleFor(10_000);
        // Dragging to the stream's full length ends the mix, and a new one starts from near zero.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, Host.STREAM_MS, true);
        Host.settle();
        idleFor(2000);
        assertTrue(Host.service.isPlaying());
        assertTrue(Host.service.getCurrentPos() < 1000);

        // With playingMix cleared, idling a whole stream length lets the mix finish by itself, and
        // a new mix is chosen.
        MusicService.playingMix = null;
        idleFor(Host.STREAM_MS);
        Host.settle();
        assertNotNull(MusicService.playingMix);
    }

    @Test
    public void notificationButtonTogglesPlaybackAndTheIcons() throws Exception {
        MainActivity main = playFirstRow();
        Application app = RuntimeEnvironment.getApplication();
        // FLAG_NO_CREATE returns only a PendingIntent that already exists, so a non-null result
        // shows the service registered one for its button receiver.
        PendingIntent button = PendingIntent.getBroadcast(app, 0,
                new Intent(app, MusicService.switchButtonListener.class), PendingIntent.FLAG_NO_CREATE);
        assertNotNull(button);

        button.send();
        // The broadcast reaches the receiver through the loopers, so the test waits for the state
        // to change.
        Host.waitFor(() -> !Host.service.isPlaying());
        assertEquals("play", visibleIcon(main));

        button.send();
        Host.waitFor(() -> Host.service.isPlaying());
        assertEquals("pause", visibleIcon(main));
    }

    /**
     * Sends a headset broadcast with the given state and delivers it on the main looper.
     */
    static void headset(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpluggingTheHeadsetPausesButAZeroAloneDoesNot() {
        MainActivity main = playFirstRow();
        // A 0 with no earlier 1 leaves playback running, while 1 followed by 0 counts as an unplug
        // and pauses.
        headset(0);
        assertTrue(Host.service.isPlaying());

        headset(1);
        headset(0);
        assertFalse(Host.service.isPlaying());
        assertEquals("play", visibleIcon(main));
    }

    @Test
    public void transientOrLastingLossOfAudioFocusPauses() {
        MainActivity main = playFirstRow();
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // The listener is the one passed with the service's last focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // Both transient and lasting loss pause, and play in between resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(Host.service.isPlaying());

        main.findViewById(R.id.control_play).performClick();
        assertTrue(Host.service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(Host.service.isPlaying());
    }
}
