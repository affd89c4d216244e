/*
 * Shows a scrolling list of mixes fetched page by page from a web service, with a featured-mix
 * slider above it, a search field, a popup menu, swipe gestures that switch playlists, and a
 * player bar that drives a bound MusicService. refreshList resets the page counter and backing
 * list, then LoadDataTask fetches a page in the background and appends it on the UI thread before
 * notifying the adapter. The service reference, the player views and the seek bar are static, so
 * the static helpers refreshPlayerLayout, changeIcon, PlayNow and PlayNowById can be called
 * without an activity reference. onStart starts and binds the service, and mConnection fills
 * mMusicService later, so every use checks it for null. seekUpdation reposts itself every second
 * on seekHandler until onDestroy removes the callback.
 */
package pelrono.dubstepr;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class MainActivity extends ListActivity {



    SliderLayout sliderShow;

    AudioManager am;
    /**
     * Name of the private preferences file that holds the rating flag and the launch counter
     * below.
     */
    public static final String MY_PREFS_NAME = "MyPrefsFile";
    /**
     * Boolean key, set to true once either rate-dialog button is pressed; after that rateMyApp
     * never shows the dialog again.
     */
    public static final String MY_PREFS_RATE = "MyPrefsRate";
    /**
     * Integer key for the launch counter, which onCreate increments by one each time it runs.
     */
    public static final String MY_PREFS_NUMBER_OF_USES = "MyPrefsRateCount";
    EditText edit_txt;

    BroadcastHandler headsetReceiver;

    /**
     * Holds "DUBSTEP", "GRIME" or "UKBASS"; only the swipe handlers in activateEasterEgg read or
     * change it.
     */
    public String dubsteprMode = "DUBSTEP";

    ImageView listIcon;
    /**
     * Current page of the list; refreshList resets it to 1 and the load-more listener increments
     * it before each further fetch.
     */
    public Integer pagina = 1;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; it guards
     * unbindService so the activity never unbinds twice.
     */
    boolean mBound = false;
    boolean doubleBackToExitPressedOnce = false;
    RelativeLayout mainLayout;
    /**
     * Backing list of the current CustomAdapter; refreshList replaces it with a new list, and
     * LoadDataTask appends to it on the UI thread.
     */
    public LinkedList<Mix> mListItems;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        status = (TextView) findViewById(R.id.statusbar);
        iconPlay = (ImageView) findViewById(R.id.control_play);
        iconPause = (ImageView) findViewById(R.id.control_pause);

        iconPause.setVisibility(View.INVISIBLE);
        iconPlay.setVisibility(View.VISIBLE);

        seekbar = (SeekBar) findViewById(R.id.seekBar1);
        duration_progress = (TextView) findViewById(R.id.duration_progress);
        sliderLayout = (RelativeLayout) findViewById(R.id.slider);
        playerLayout = (RelativeLayout) findViewById(R.id.player);
        listIcon = (ImageView) findViewById(R.id.list_icon);
        edit_txt = (EditText) findViewById(R.id.search_edit);

        // mMusicService is static, so a service bound by an earlier instance of this activity may
        // already be playing here; the player bar is then restored at once.
        if (mMusicService != null && mMusicService.isPlaying()) {
            refreshPlayerLayout(mMusicService.getPlayingMix());
        }
        // A long press opens the details screen for that row, but only once both the list and the
        // service exist; returning true stops the press from also counting as a click.
        getListView().setLongClickable(true);
        getListView().setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                                   int position, long id) {
                        if (mListItems != null && mMusicService != null)
                            ShowDetails(mListItems.get(position).getId());
                        return true;
                    }
                });

        // finish() only asks for the activity to close, so the rest of onCreate still runs after
        // the toast.
        if (!isNetworkAvailable()) {
            Toast.makeText(this, "Cannot start Dubstepr: Please check your internet connection.", Toast.LENGTH_LONG).show();
            finish();
        }

        // Starts the once-a-second refresh loop; until the service binds it only logs and reposts
        // itself.
        seekUpdation();
        seekbar.setOnSeekBarChangeListener(new seekBarListener());


        am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Music focus is requested for the whole screen; afChangeListener pauses playback whenever
        // that focus is lost.
        am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);


        headsetReceiver = new BroadcastHandler();

        // This receiver must stay paired with unregisterReceiver in onDestroy.
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        // mListItems has no initialiser and nothing above sets it, so in a new activity instance
        // it is null here and both branches load the first page with an empty search.
        if (savedInstanceState == null) {
            refreshList("");
        } else {
            //Inicializa só se nao tiver nada
            if (mListItems == null) {
                refreshList("");
            }
        }


        // These calls attach listeners to the views found above, so they must run after the
        // findViewById calls.
        activateSlider();
        activateSearch();
        activatePopupMenu();
        activateEasterEgg();
        activateButtonsAndOptions();

        // Increments the launch counter: the first launch stores 1 and the third stores 3, at
        // which point rateMyApp shows the dialog because 3 > 2.
        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
        SharedPreferences prefs = this.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        Integer rateCount = prefs.getInt(MY_PREFS_NUMBER_OF_USES, 0);
        editor.putInt(MY_PREFS_NUMBER_OF_USES, rateCount + 1);
        editor.commit();


        rateMyApp();

    }


    /**
     * Shows the rating dialog once the counter is above 2 and the user has not yet answered.
     */
    public void rateMyApp() {
        SharedPreferences prefs = this.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        Boolean rateAnswered = prefs.getBoolean(MY_PREFS_RATE, false);
        Integer numberOfUses = prefs.getInt(MY_PREFS_NUMBER_OF_USES, 0);

        if (!rateAnswered) {
            if (numberOfUses > 2) {
                final Dialog dialog = new Dialog(MainActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // The dialog cannot be dismissed with Back or an outside tap, so one of the two
                // buttons always runs and writes the flag.
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.ratedialog);
                TextView text = (TextView) dialog.findViewById(R.id.text_dialog);
                text.setText(R.string.rate_custom);
                Button dialogButton = (Button) dialog.findViewById(R.id.btn_dialog);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
                        editor.putBoolean(MY_PREFS_RATE, true);
                        editor.commit();
                        final String mPackageName = getPackageName();
                        // The store app's scheme is tried first; if no installed app handles it,
                        // ActivityNotFoundException switches to the store's web page in a browser.
                        try {
                            Answers.getInstance().logCustom(new CustomEvent("Carregou no Rate!"));
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mPackageName)));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + mPackageName)));
                        }
                    }
                });

                // Declining writes the same flag as accepting, so either choice stops the dialog
                // for good.
                Button dialogCancel = (Button) dialog.findViewById(R.id.btn_dialog_cancel);
                dialogCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
                        editor.putBoolean(MY_PREFS_RATE, true);
                        editor.commit();
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        }
    }

    /**
     * Menu items are matched by their title text, so renaming a title in the menu resource
     * silently disables its branch here.
     */
    private void activatePopupMenu() {
        listIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("OI", "list icon!");
                PopupMenu popup = new PopupMenu(MainActivity.this, listIcon);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.popup_menu, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Every menu choice clears the search text, because each branch that
                        // reloads the list drops any earlier search.
                        edit_txt.setText("");

                        // This check is not chained with the ordering checks below, so choosing a
                        // random mix also shows the "Please wait" toast.
                        if (item.getTitle().equals("Play Random Mix")) {
                            if (mMusicService != null) {
                                mMusicService.getAndPlayRandomMix();
                                refreshPlayerLayout(mMusicService.getPlayingMix());

                            }
                        }
                        if (item.getTitle().equals("Order by Newest First")) {
                            refreshList("");
                        } else if (item.getTitle().equals("Order by Oldest First")) {
                            // The oldest-first order is requested by passing this tag as the
                            // search term to the same endpoint.
                            refreshList("[ALL:REVERSE]");
                        }
                        Toast.makeText(MainActivity.this, "Please wait..", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });

                popup.show();
            }
        });
    }

    private void activateSearch() {
        // Only the keyboard's search action is handled: it reloads page 1 with the typed text,
        // removes focus and hides the keyboard. Returning true consumes the action.
        edit_txt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    //clear the list adapter
                    //refresh with new pesquisa
                    Toast.makeText(getApplicationContext(), "Searching for: " + edit_txt.getText(), Toast.LENGTH_SHORT).show();
                    refreshList(edit_txt.getText().toString());
                    edit_txt.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edit_txt.getWindowToken(), 0);

                    return true;
                }
                // Other editor actions return false so the framework's default handling still
                // applies.
                return false;
            }
        });

        final ImageView search_icon = (ImageView) findViewById(R.id.search_icon);
        search_icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("v", "" + edit_txt.getVisibility());

                // The search icon toggles the field: a visible field is hidden along with the
                // keyboard, and a field that is INVISIBLE or GONE is shown, focused and given the
                // keyboard.
                if (edit_txt.getVisibility() == View.VISIBLE) {
                    edit_txt.setVisibility(View.GONE);
                    edit_txt.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edit_txt.getWindowToken(), 0);
                } else if (edit_txt.getVisibility() == View.INVISIBLE || edit_txt.getVisibility() == View.GONE) {
                    edit_txt.setVisibility(View.VISIBLE);
                    edit_txt.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(edit_txt, InputMethodManager.SHOW_IMPLICIT);

                } else {
                    edit_txt.setVisibility(View.GONE);
                    edit_txt.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edit_txt.getWindowToken(), 0);
                }

            }
        });
    }

    /**
     * The slider fills asynchronously; the argument is ignored, because
     * GetDescrAsync.doInBackground never reads its parameters.
     */
    private void activateSlider() {
        sliderShow = (SliderLayout) findViewById(R.id.slider);
        new GetDescrAsync().execute("DESTAQUES");
    }

    private void activateEasterEgg() {
        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        // Swipe left moves DUBSTEP to GRIME, keeps GRIME as GRIME with a reload, and moves UKBASS
        // back to DUBSTEP. Swipe right does the same with UKBASS and GRIME swapped. Each switch
        // reloads page 1 with a playlist tag as the search term.
        mainLayout.setOnTouchListener(new OnSwipeTouchListener(getApplicationContext()) {

            public void onSwipeLeft() {
                if (dubsteprMode == "UKBASS") {
                    refreshList("");
                    dubsteprMode = "DUBSTEP";
                    Toast.makeText(MainActivity.this, "Refreshing Dubstepr Playlist! Please wait..", Toast.LENGTH_SHORT).show();

                } else {
                    refreshList("[PLAYLIST:GRIME]");
                    dubsteprMode = "GRIME";
                    Toast.makeText(MainActivity.this, "You've discovered the Grime Playlist! Please wait..", Toast.LENGTH_SHORT).show();
                }
            }

            public void onSwipeRight() {
                if (dubsteprMode == "GRIME") {
                    refreshList("");
                    dubsteprMode = "DUBSTEP";
                    Toast.makeText(MainActivity.this, "Refreshing Dubstepr Playlist! Please wait..", Toast.LENGTH_SHORT).show();
                } else {
                    refreshList("[PLAYLIST:UKBASS]");
                    dubsteprMode = "UKBASS";
                    Toast.makeText(MainActivity.this, "You've discovered the UK Bass Playlist! Please wait..", Toast.LENGTH_SHORT).show();

                }
            }

        });
    }

    /**
     * Both transient and permanent focus loss pause the player. Regaining focus is not handled, so
     * playback stays paused until the user presses play.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // Pause playback
                if (mMusicService != null) {
                    mMusicService.pausePlayer();

                }
            }
        }
    };

    /**
     * true shows the play icon for the paused state, and false shows the pause icon. It works on
     * the static views from the latest onCreate.
     */
    public static void changeIcon(boolean isPauseExecuted) {
        if (isPauseExecuted) {
            iconPause.setVisibility(View.INVISIBLE);
            iconPlay.setVisibility(View.VISIBLE);
        } else {
            iconPlay.setVisibility(View.INVISIBLE);
            iconPause.setVisibility(View.VISIBLE);
        }
    }

    private void activateButtonsAndOptions() {
        // The icons swap before the service is checked. With no service nothing else happens; with
        // no current mix a random one is started and the bar is refreshed; otherwise playback
        // resumes.
        iconPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                iconPlay.setVisibility(View.INVISIBLE);
                iconPause.setVisibility(View.VISIBLE);
                if (mMusicService == null) {

                } else if (mMusicService.getPlayingMix() == null) {
                    mMusicService.getAndPlayRandomMix();
                    refreshPlayerLayout(mMusicService.getPlayingMix());
                } else {
                    mMusicService.playPlayer();
                }

            }
        });

        iconPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                iconPause.setVisibility(View.INVISIBLE);
                iconPlay.setVisibility(View.VISIBLE);
                if (mMusicService != null) {
                    mMusicService.pausePlayer();
                }
            }
        });

        // Tapping the title in the status bar opens the details screen of the mix that is playing.
        status.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMusicService != null && mMusicService.getPlayingMix() != null)
                    ShowDetails(mMusicService.getPlayingMix().getId());
            }
        });
    }


    /**
     * Takes a {page, search} pair of strings, fetches that page as a Mix array off the UI thread,
     * and appends it to mListItems on the UI thread.
     */
    private class LoadDataTask extends AsyncTask<String[], Void, Mix[]> {

        /**
         * Resets the load-more footer so the list can ask for the next page again after a
         * cancelled fetch.
         */
        @Override
        protected void onCancelled() {
            ((LoadMoreListView) getListView()).onLoadMoreComplete();
        }

        @Override
        protected Mix[] doInBackground(String[]... parametros) {

            // The array belongs to the caller: index 0 is the page number as text and index 1 is
            // the search term.
            String[] arr = parametros[0];
            String pagina = arr[0];
            String pesquisa = arr[1];
            Log.d("PAGINA ATUAL", "" + pagina);
            Log.d("PESQUISA PARAM", "" + pesquisa);
            if (isCancelled()) return null;
            //do actual work
            try {
                final String url = "http://mixes.example/webservice.php?pagina={pagina}&pesquisa={pesquisa}";

                HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
                // Passing true keeps RestTemplate's default message converters; the Jackson
                // converter added below turns the JSON array in the response into Mix[].
                RestTemplate restTemplate = new RestTemplate(true, requestFactory);

                restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
                // The two placeholders are filled in order from the trailing arguments and
                // URI-encoded. For example, page "2" with search "" gives pagina=2&pesquisa=.
                Mix[] lista_mix = restTemplate.getForObject(url, Mix[].class, pagina, pesquisa);
                return lista_mix;


            } catch (Exception e) {
                // Every failure, including network and parse errors, is logged and ends in the
                // null return, which onPostExecute reports as a connection problem.
                Log.e("LoadDataTask/doIn..:", e.getMessage(), e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Mix[] lista_mix) {
            // On both paths the adapter is notified and the footer is completed, so the loading
            // indicator always stops, even when nothing was fetched.
            if (lista_mix == null) {
                Toast.makeText(getApplicationContext(), "Cannot fetch mix list: Please check your internet connection.", Toast.LENGTH_SHORT).show();
            } else {
                // The list is changed here, on the UI thread, right before the adapter is notified.
                for (int i = 0; i < lista_mix.length; i++) {
                    // Items are appended in server order after those already loaded; an empty
                    // array adds nothing and leaves the list as it was.
                    mListItems.add(lista_mix[i]);
                }
            }
            ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
            ((LoadMoreListView) getListView()).onLoadMoreComplete();



            super.onPostExecute(lista_mix);
        }

        public void LoadDataTask() {
        }
    }


    /**
     * Fetches the featured mixes once and adds one slide per mix to sliderShow.
     */
    private class GetDescrAsync extends AsyncTask<String, Void, Mix[]> {

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Mix[] doInBackground(String... parametros) {
            //do actual work
            try {
                final String url = "http://mixes.example/webservice.php?featured";

                HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
                RestTemplate restTemplate = new RestTemplate(true, requestFactory);

                restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
                Mix[] lista_mix = restTemplate.getForObject(url, Mix[].class);
                return lista_mix;
            } catch (Exception e) {
                Log.e("LoadDataTask/doIn..:", e.getMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Mix[] lista_mix) {

            // A failed fetch leaves the slider empty and shows no message.
            if (lista_mix == null) {
            } else {
                sliderShow.setPresetTransformer(SliderLayout.Transformer.DepthPage);
                sliderShow.setPresetIndicator(SliderLayout.PresetIndicators.Left_Top);
                for (int i = 0; i < lista_mix.length; i++) {
                    CustomSlider textSliderView = new CustomSlider(getApplicationContext());
                    String imgbig = lista_mix[i].getImgbig();
                    // Mixes without a large image fall back to a fixed default image.
                    if (imgbig.isEmpty()) {
                        imgbig = "http://mixes.example/wl.jpg";
                    }
                    // Id, name and user are joined with "|" into one description string, for
                    // example "42|Name|user". Each slide is registered as its own click listener.
                    textSliderView
                            .description(lista_mix[i].getId() + "|" + lista_mix[i].getNome() + "|" + lista_mix[i].getUsernamer())
                            .image(imgbig)
                            .setOnSliderClickListener(textSliderView)
                            .setScaleType(BaseSliderView.ScaleType.CenterCrop);

                    sliderShow.addSlider(textSliderView);
                }

            }

            super.onPostExecute(lista_mix);
        }

        public void GetDescrAsync() {
        }
    }


    /**
     * Short taps on rows do nothing; details open through the long-press listener set up in
     * onCreate.
     */
    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
    }

    /**
     * These views are static so the static helpers can reach them, and every onCreate reassigns
     * them to the newest layout.
     */
    static ImageView iconPlay;
    static ImageView iconPause;
    static ImageView iconNext;
    static TextView status;

    /**
     * Created on the main thread, so run, and therefore seekUpdation, always executes on the UI
     * thread.
     */
    Handler seekHandler = new Handler();


    static TextView duration_progress;
    static SeekBar seekbar;

    Runnable run = new Runnable() {

        @Override
        public void run() {
            seekUpdation();
        }
    };

    /**
     * While a mix is set but the player is not prepared, it shows "Loading.." and disables the
     * play and pause buttons. While playing, it re-enables them and updates the seek bar and the
     * time text. It always reposts itself after 1000 ms, even when the service is null.
     */
    public void seekUpdation() {
        if (mMusicService != null) {
            if (mMusicService.playerEstaPreparado == false && mMusicService.getPlayingMix() != null) {
                duration_progress.setText("Loading..");
                iconPlay.setClickable(false);
                iconPause.setClickable(false);
            }
            if (mMusicService.isPlaying()) {
                iconPlay.setClickable(true);
                iconPause.setClickable(true);
                Integer currentPos = mMusicService.getCurrentPos();
                Integer duration = mMusicService.getDuration();
                duration_progress = (TextView) findViewById(R.id.duration_progress);
                seekbar.setProgress(currentPos);

                // Converts milliseconds to mm:ss. For example, 125000 ms gives 2 minutes and 125 -
                // 120 = 5 seconds, so "02:05". Minutes are not wrapped into hours, so 3723000 ms
                // shows as "62:03".
                String currentTime = String.format(
                        "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(currentPos),
                        TimeUnit.MILLISECONDS.toSeconds(currentPos) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentPos)));

                String totalTime = String.format(
                        "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(duration),
                        TimeUnit.MILLISECONDS.toSeconds(duration) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));

                duration_progress.setText(currentTime + "/" + totalTime);
            }
        } else {
            Log.d("Main/seekUpdation", "fui chamado mas o mMusicService tá null.");
        }

        seekHandler.postDelayed(run, 1000);
    }

    private class seekBarListener implements OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
            // Only drags by the user act here; the setProgress calls in seekUpdation report
            // fromUser false, so they never trigger a seek.
            if (fromUser && mMusicService != null) {
                // Dragging to the end or past it while playing starts a random mix instead of
                // seeking, because the seek bar's maximum is the track length in ms.
                if (mMusicService.isPlaying() == true && progress >= mMusicService.getDuration()) {
                    Log.d("MainActivity", "Arrastaram-me até ao fim ou além, ou seja progress >= mMusicService.getDuration()");

                    mMusicService.getAndPlayRandomMix();
                } else {
                    mMusicService.seekToPlayer(progress);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekbar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekbar) {

        }

    }

    static RelativeLayout sliderLayout;
    static RelativeLayout playerLayout;

    /**
     * Parses the mix duration as whole milliseconds and makes it the seek bar's maximum, so
     * progress values are positions in ms. A non-numeric duration throws NumberFormatException. A
     * null mix leaves everything unchanged.
     */
    public static void refreshPlayerLayout(Mix playingMix) {


        if (playingMix != null) {
            Integer duration_of_track_ms = Integer.parseInt(playingMix.getDuration());
            seekbar.setProgress(0);
            seekbar.setMax(duration_of_track_ms);
            seekbar.setClickable(false);
            Log.d("refreshPlayerLayout", "Tempo total (ms): " + duration_of_track_ms);
            iconPlay.setVisibility(View.INVISIBLE);
            iconPause.setVisibility(View.VISIBLE);
            status.setText(playingMix.getNome());

            if (playerLayout.getVisibility() != View.VISIBLE) {

                playerLayout.setVisibility(View.VISIBLE);

            }
            Log.d("refreshPlayerLayout", "Entrei no refreshPlayerLayout, e a musica ta a tocar");

        }
    }

    /**
     * Set only by mConnection and never cleared on disconnect, so it can outlive the binding and
     * even this activity instance.
     */
    static MusicService mMusicService;

    @Override
    protected void onStart() {
        super.onStart();
        sliderShow.startAutoCycle();
        // Starting the service before binding keeps it running after unbinding; the bind then
        // delivers mMusicService asynchronously through mConnection.
        startService(new Intent(this, MusicService.class));

        Intent intent = new Intent(getApplicationContext(), MusicService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("STOP!!!", "ONSTOPPPP");
        // A rotation or other configuration change keeps the slider and the binding. Otherwise the
        // slider stops and the service is unbound, and the service is stopped only when the
        // activity is finishing, so music keeps playing in the background.
        if (isChangingConfigurations()) {
        } else {
            Log.d("STOP!!!", "TA CHANING");
            sliderShow.stopAutoCycle();
            // Unbind from the service
            if (mBound) {
                unbindService(mConnection);
                mBound = false;
                if (isFinishing()) {
                    stopService(new Intent(this, MusicService.class));

                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("DESTROY!!!", "DESTROY");
        super.onDestroy();
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the service's notification by its id, stops the seek loop, and unregisters the
        // receiver registered in onCreate.
        mNotificationManager.cancel(MusicService.NOTIFICATION);
        seekHandler.removeCallbacks(run);
        unregisterReceiver(headsetReceiver);

    }

    /**
     * Resets the page to 1, installs a new empty list and adapter, starts the page-1 fetch, and
     * replaces the load-more listener. For example, refreshList("abc") fetches {"1","abc"}, and
     * the first load-more turns the same array into {"2","abc"}.
     */
    public void refreshList(String pesquisa) {
        pagina = 1;
        mListItems = new LinkedList<Mix>();

        CustomAdapter adapter = new CustomAdapter(MainActivity.this, R.layout.linha, mListItems);
        setListAdapter(adapter);

        final String[] parametros_lista = {pagina.toString(), pesquisa};
        new LoadDataTask().execute(parametros_lista);
        ((LoadMoreListView) getListView()).setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

            public void onLoadMore() {
                pagina++;
                parametros_lista[0] = pagina.toString();
                new LoadDataTask().execute(parametros_lista);
            }
        });
    }

    /**
     * The details screen receives the mix id as the "id_mix" extra.
     */
    public void ShowDetails(String id_mix) {
        Intent intent = new Intent(this, DetalhesActivity.class);
        Log.d("MainActiv/ShowDetails", "Vou mostrar detalhes do " + id_mix);
        intent.putExtra("id_mix", id_mix);
        startActivity(intent);


    }

    /**
     * Plays the given mix and refreshes the player bar; when no service is bound it only logs.
     */
    public static void PlayNow(Mix mix) {
        if (mMusicService != null) {
            mMusicService.getAndPlayThisMix(mix);
            refreshPlayerLayout(mix);
        } else {
            Log.d("M/getAndPlayThisMix", "fui chamado mas o mMusicService tá null.");
        }
    }

    /**
     * Unlike PlayNow, this leaves the player bar unchanged, because only an id is available here.
     */
    public static void PlayNowById(int mixId) {
        if (mMusicService != null) {
            mMusicService.getAndPlayThisMixById(mixId);
        } else {
            Log.d("M/getAndPlayThisMix", "fui chamado mas o mMusicService tá null.");
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
            mMusicService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; mMusicService keeps the old reference.
            mBound = false;

        }
    };

    @Override
    public void onBackPressed() {
        // The first press sets the flag and shows a toast; a second press within 2000 ms runs the
        // default Back behaviour, and after that the delayed runnable clears the flag.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as available; with no active network the
        // result is false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
