/*
 * Tracks a connected flag from broadcasts that carry an integer "state" extra. A change from 1 to
 * 0 pauses the shared MusicService and swaps MainActivity's pause icon for the play icon, while 0
 * to 1 only records the connection.
 */
package pelrono.dubstepr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

public class BroadcastHandler extends BroadcastReceiver {
    /**
     * Starts false, so a state-0 broadcast is ignored until a state-1 one has set it true.
     */
    boolean headsetConnected = false;

    @Override
    public void onReceive( Context context, Intent intent )
    {
        Log.i("m", intent.toString() + " happended");
        if (intent.hasExtra("state"))
        {
            if (headsetConnected && intent.getIntExtra("state", 0) == 0)
            {
                headsetConnected = false;
                MusicService mMusicService = MainActivity.mMusicService;
                // With no service yet, the pause and icon swap are skipped, though the flag is
                // already cleared.
                if (mMusicService != null){
                    mMusicService.pausePlayer();
                    MainActivity.iconPause.setVisibility(View.INVISIBLE);
                    MainActivity.iconPlay.setVisibility(View.VISIBLE);
                }
            }
            else if (!headsetConnected && intent.getIntExtra("state", 0) == 1)
            {
                headsetConnected = true;
            }
            Log.d("BROADCAST", "Headphones connected: " + headsetConnected);

        }
    }
}
