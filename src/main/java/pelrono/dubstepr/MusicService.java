/*
 * Bound Android service that streams mixes through a single MediaPlayer and keeps a foreground
 * notification with a play/pause button in step with playback. LoadDataTask fetches a mix by id or
 * as "RANDOM" off the main thread, stores it in the static playingMix and hands it to
 * playLoadedMix. playLoadedMix replaces any current player, prepares the stream asynchronously and
 * lets onPrepared start it. The playerEstaPreparado flag, set in onPrepared and cleared when the
 * player is replaced or the service destroyed, gates both playPlayer and the completion handler,
 * which fetches another random mix so playback keeps going. The notification's button broadcasts
 * to switchButtonListener, which toggles playback through MainActivity.mMusicService.
 */
package pelrono.dubstepr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;

import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "musicService";
    /**
     * Null until the first playLoadedMix, and again after onDestroy or after onError on this same
     * player; every method here checks it before use.
     */
    private MediaPlayer mp;
    /**
     * Returned by onBind; a client in the same process calls getService on it to use this instance
     * directly.
     */
    private final IBinder mBinder = new LocalBinder();
    private NotificationManager mNM;
    public static int NOTIFICATION = 12455;
    /**
     * Layout of the current notification, rebuilt on each showNotification; atualizarNomeMusica
     * and updateNotification edit it and re-post it, and do nothing while it is null.
     */
    RemoteViews mRemoteViews;
    /**
     * Builder from the last setup; it is built again on every notify so that changes to
     * mRemoteViews reach the screen.
     */
    private NotificationCompat.Builder mBuilder;
    // variaveis para notificações avançadas
    static NotificationManager mNotificationManager;
    /**
     * Only built below Honeycomb; on later versions it stays null and mBuilder is posted instead.
     */
    static Notification mNotification;
    /**
     * The same id is used for startForeground and every notify, so each update replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int NOTIF_ID = 1234;
    /**
     * Channel that is created on Android O and later and named in the builder there.
     */
    private static final String CHANNEL_ID = "Teste!";
    /**
     * True only from onPrepared until the player is replaced or the service is destroyed.
     */
    public boolean playerEstaPreparado = false;
    public boolean playerEstavaATocarAntesDePerderOFocus = false; // inicializo a variável a false

    // guardo a informação sobre qual é o mix que estou a tocar com uma variável estática
    public static Mix playingMix;

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        super.onCreate();
    }

    /**
     * Returns false when there is no player, so callers need no null check of their own.
     */
    public boolean isPlaying() {
        if(mp != null)
        return mp.isPlaying();
        else
        return false;
    }

    /**
     * Returns the mix last stored by LoadDataTask, which is set before its stream is prepared, so
     * it can name a mix that is still buffering.
     */
    public Mix getPlayingMix() {
        return playingMix;
    }

    /**
     * Switches playback to the given mix. The old player is stopped and released first, a fresh
     * one gets this service as prepared listener plus a completion handler, and the stream address
     * is the mix's api value with /stream and a client_id query appended. Failures from
     * setDataSource are only printed.
     */
    public void playLoadedMix(Mix MixToPlay)
    {
        // se já existe um media player, pára-o e liberta-o antes de criar um novo
        if(mp != null) {
            // Only one player exists at a time; releasing frees the old one's native resources
            // before a new one is made.
            mp.stop();
            mp.release();
            mp = null;
            // Stays false until the new player's onPrepared, so playPlayer and the completion
            // handler ignore it while it buffers.
            playerEstaPreparado = false;
        }

        mp = new MediaPlayer();
        // onPrepared in this class starts playback once buffering is done.
        mp.setOnPreparedListener(this);

            // registar chamadas de volta
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // para o streaming infinito, toco outra música random quando acaba a musica actual
                    if(playerEstaPreparado) {
                        Log.d("MusicService", "A musica chegou ao fim (onCompletion)");
                        // Each finished mix starts a new LoadDataTask with "RANDOM", whose result
                        // goes back through playLoadedMix and replaces this player.
                        getAndPlayRandomMix();
                    } else
                        Log.d("MusicService", "Entrei no onComplete mas o player nao estava preparado ainda.");
                }
            });

        /* setDataSource metodo que recebe o caminho para o streaming ou ficheiro do audio */
        String streamUrl = MixToPlay.getApi() + "/stream?client_id=YOUR_SOUNDCLOUD_CLIENT_ID";
        try {
            mp.setDataSource(getApplicationContext(),
                    Uri.parse(streamUrl));
            // prepareAsync returns at once and playback starts later in onPrepared. The notification
            // and the layout are therefore updated before any audio plays. A player whose data
            // source could not be set stays idle and is not prepared.
            mp.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs even when setting the source failed, so the notification shows the new mix whether
        // or not it will play; it also puts the service in the foreground.
        showNotification(MixToPlay);
        MainActivity.refreshPlayerLayout(MixToPlay);
    }

    /**
     * Resumes only a prepared, paused player; before onPrepared, or with no player, it does
     * nothing. The notification is rebuilt first because pausePlayer removed it, and then its
     * button is switched to the pause image.
     */
    public void playPlayer(){
        if (mp!=null && playerEstaPreparado && !mp.isPlaying()) {
            // Uses the static playingMix for the now-playing text.
            showNotification(playingMix);
            mp.start();
            updateNotification(true);
        }
    }

    /**
     * Pausing also removes the notification and leaves foreground state through
     * destroyNotification, so its button is gone while paused; playPlayer brings it back.
     */
    public void pausePlayer() {
        if (mp != null && mp.isPlaying()) {
            mp.pause();
            destroyNotification();
        }
    }

    @Override
    public void onDestroy() {
        Log.d("DESTROY","chamaram onDestroy no musicService");
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
        destroyNotification();
        playerEstaPreparado = false; // a bliblioteca já não está inicilizada
    }

    /**
     * The Integer is unboxed into seekTo's millisecond position, so a null argument throws
     * NullPointerException.
     */
    public void seekToPlayer(Integer newTime) {
        if (mp != null) {
            mp.seekTo(newTime);
        }
    }

    /**
     * Returns 0 both when there is no player and when MediaPlayer throws in a wrong state, so
     * callers cannot tell these from the start of a track.
     */
    public Integer getCurrentPos() {
        try {
            if (mp != null) {
                return mp.getCurrentPosition();
            }
        } catch (Exception e) {
            Log.e("MediaPlayer", "Erro ao obter a posicao do musica. " +
                    "Provavelmente não está inicializado.");
        }
        return 0;
    }

    /**
     * Same fallback as getCurrentPos: 0 when there is no player or the call throws.
     */
    public Integer getDuration() {
        try {
            if (mp != null) {
                return mp.getDuration();
            }
        } catch (Exception e) {
            Log.e("MediaPlayer", "Erro ao obter a duracao da musica. " +
                    "Provavelmente não está inicializado.");
        }
        return 0;
    }

    /**
     * Starts playback and only then marks the player prepared, which enables playPlayer and the
     * completion handler.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start(); //ao preparar o ficheiro inicia
        playerEstaPreparado = true;
    }

    /**
     * getService is package-private, so only classes in this package can reach the instance
     * through the binder.
     */
    public class LocalBinder extends Binder {
        MusicService getService() {
            return MusicService.this;
        }
    }

    /**
     * Releases the failing player, drops the notification and returns true, which tells
     * MediaPlayer the error was handled so the completion listener is not called for it.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Reacção ao erro
        mp.stop();
        mp.release();
        // o player libertado não pode voltar a ser usado
        if (mp == this.mp) {
            this.mp = null;
        }
        destroyNotification();
        playerEstaPreparado = false; // bliblioteca já não está inicilizada
        return true;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        return START_STICKY;
    }

    /**
     * Picks one of two drawables by API level, with Lollipop as the boundary.
     */
    private int getNotificationIcon() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        return R.drawable.icon_logo_w;
        else
        return R.drawable.icon_logo_b;
    }

    /**
     * Builds the notification from scratch, puts the service in the foreground and then writes the
     * mix name into it. On Android O and later it creates the channel and builds with it; older
     * versions go through setupNotification2. Each call replaces mRemoteViews and mBuilder.
     */
    private void showNotification(Mix mixToPlay) {
        //cria notificação
        Log.d("musicService","PLAYER DEBUG: setup NOTIFICATION");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            Log.d("NOTIF","TOU NEST PÁ");
            mRemoteViews = new RemoteViews(getPackageName(), R.layout.notification);
            // Tapping the button broadcasts to switchButtonListener, which toggles playback.
            Intent switchIntent = new Intent(this, switchButtonListener.class);
            PendingIntent pendingSwitchIntent = PendingIntent.
                    getBroadcast(this, 0, switchIntent, 0);

            mRemoteViews.setOnClickPendingIntent(R.id.playPauseNotifButton, pendingSwitchIntent);
            mRemoteViews.setViewVisibility(
                    R.id.playPauseNotifButton,
                    View.VISIBLE
            );

            mNotificationManager = (NotificationManager) getSystemService(
                    NOTIFICATION_SERVICE
            );
            NotificationChannel mChannel = new NotificationChannel(
                    CHANNEL_ID, "Canal", NotificationManager.IMPORTANCE_DEFAULT);

            mChannel.setShowBadge(false);
            // A channel with no sound keeps each new mix from playing a notification sound.
            mChannel.setSound(null,null);
            // Creating a channel whose id already exists does not add a second one, so repeating
            // this for every mix is allowed.
            mNotificationManager.createNotificationChannel(mChannel);

            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // CLEAR_TOP with SINGLE_TOP brings a running MainActivity to the front on tap instead
            // of stacking a new one.
            final PendingIntent pending= PendingIntent.getActivity(
                    this, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );

            mBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setChannelId(CHANNEL_ID)
                    .setContentTitle("Lo-fi Radio")
                    .setSmallIcon(getNotificationIcon())
                    .setOnlyAlertOnce(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setWhen(System.currentTimeMillis()+500)
                    .setContent(mRemoteViews)
                    .setContentIntent(pending)
                    .setOngoing(true);
            // startForeground shows the notification under NOTIF_ID; later notify calls with that
            // id update it in place.
            startForeground(NOTIF_ID, mBuilder.build());
            atualizarNomeMusica(mixToPlay);
        }else {
            setupNotification2();
            atualizarNomeMusica(mixToPlay);
        }
    }
    /**
     * Path below Android O: same layout, button and tap action, without a channel. Below Honeycomb
     * a raw Notification carries the RemoteViews as its contentView; otherwise the support builder
     * is used; either way the service goes foreground under NOTIF_ID.
     */
    private void setupNotification2() {
        Log.d("musicService","PLAYER DEBUG: setup NOTIFICATION 2");
        mNotificationManager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE
        );

        // action a tomar no click da notificação (click no icone ou em qualquer parte da mesma)
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pending= PendingIntent.getActivity(
                this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        // instancia de RemoteView -> objeto que contém o layout da minha notificação
        mRemoteViews = new RemoteViews(
                getPackageName(),
                R.layout.notification
        );

        // alterar os botoes da notificação
        mRemoteViews.setViewVisibility(
                R.id.playPauseNotifButton,
                View.VISIBLE
        );

        mBuilder = new NotificationCompat.Builder(this);

        int sdkVersion = Build.VERSION.SDK_INT; // versão do Android do dispositivo
        // acção a tomar no click do icon do play/ pause
        Intent switchIntent = new Intent(this, switchButtonListener.class);
        switchIntent.putExtra("do_action", "play");
        PendingIntent pendingSwitchIntent = PendingIntent.
                getBroadcast(this, 1, switchIntent, 0);

        mRemoteViews.setOnClickPendingIntent(R.id.playPauseNotifButton, pendingSwitchIntent);

        if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
            mNotification = new Notification(getNotificationIcon(), "ticker", System.currentTimeMillis());
            mNotification.contentView = mRemoteViews;
            mNotification.contentIntent = pending;
            mNotification.flags |= Notification.FLAG_NO_CLEAR;
            mNotification.defaults |= Notification.DEFAULT_LIGHTS;
            startForeground(NOTIF_ID, mNotification);
        } else if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            mBuilder
                    .setSmallIcon(getNotificationIcon())
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentIntent(pending)
                    .setContent(mRemoteViews)
                    .setTicker("ticker");
            startForeground(NOTIF_ID, mBuilder.build());
        }
    }

    /**
     * Lets other classes set the button image without changing playback.
     */
    public void pauseIconNotif() {
        updateNotification(false);
    }
    public void playIconNotif() {
        updateNotification(true);
    }

    /**
     * Writes the mix name into the layout and re-posts under NOTIF_ID; nothing happens before a
     * notification is set up. Any exception, such as a null mix failing at getNome, is only
     * logged.
     */
    private void atualizarNomeMusica (Mix mixToPlay){
        try {
            Log.d("UPDATE","PLAYER DEBUG: update NOTIFICATION - ");
            if (mRemoteViews != null) {
                int sdkVersion = Build.VERSION.SDK_INT; // versão do Android do dispositivo
                if (mRemoteViews != null && mNotificationManager != null) {
                    mRemoteViews.setTextViewText(R.id.nowPlayingNotif, mixToPlay.getNome());
                    if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
                        mNotificationManager.notify(NOTIF_ID, mNotification);
                    } else if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB)
                        mNotificationManager.notify(NOTIF_ID, mBuilder.build());
                }
            }
        } catch(Exception e){
            Log.d("Problem", "with notification");
        }
    }

    /**
     * true shows the pause image and false the play image. Because destroyNotification keeps
     * mRemoteViews, a call after a pause posts the notification again, no longer in the
     * foreground.
     */
    private void updateNotification(boolean playing) {

        try {
            Log.d("UPDATE","PLAYER DEBUG: update NOTIFICATION - ORIGEM: "+playing);
            // alterar os botoes da notificação
            if (mRemoteViews != null) {
                int sdkVersion = Build.VERSION.SDK_INT; // versão do Android do dispositivo

                mRemoteViews.setViewVisibility(
                        R.id.playPauseNotifButton,
                        View.VISIBLE
                );

                if (playing) {
                    mRemoteViews.setImageViewResource(
                            R.id.playPauseNotifButton,
                            R.drawable.ic_pause_white_48dp
                    );
                } else {
                    mRemoteViews.setImageViewResource(
                            R.id.playPauseNotifButton,
                            R.drawable.ic_play_arrow_white_48dp
                    );
                }
                if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
                    mNotificationManager.notify(NOTIF_ID, mNotification);
                } else if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB)
                    mNotificationManager.notify(NOTIF_ID, mBuilder.build());

            }
        } catch(Exception e){
            Log.d("Problem", "with notification");
        }
    }


    /**
     * stopForeground(true) both leaves foreground state and removes the notification; the
     * RemoteViews and the builder are kept for later updates.
     */
    private void destroyNotification() {
        // destroi a notificação
        stopForeground(true);
    }

    /**
     * Fetches one Mix as JSON on a background thread and plays it on the main thread. A null
     * result, from cancellation or any network or parse failure, leaves the current playback
     * untouched.
     */
    private class LoadDataTask extends AsyncTask<String, Void, Mix> {

        @Override
        protected Mix doInBackground(String... params) {

            String new_mixId = params[0]; // o id do mix a ir buscar (ou "RANDOM") está na posição 0 recebida na chamada deste método
            Log.d("MusicService", "Vou tocar o mix: " + new_mixId);

            // Cancellation is only checked before the request; once it starts, it runs to the end.
            if (isCancelled()) {
                return null;
            }

            try {
                // o objectivo deste codigo e's retornar um objecto deste tipo "Mix" para depois iniciar o loading do mesmo na nossa mediaPlayer
                final String playerUrl = "https://dubstepr.example/webservice.php?id_mix="+new_mixId;

                // A new RestTemplate is built for each request, and the added Jackson converter
                // maps the JSON reply onto Mix; for example getAndPlayThisMixById(42) sends the
                // query id_mix=42.
                HttpComponentsClientHttpRequestFactory rf = new HttpComponentsClientHttpRequestFactory();
                RestTemplate mRestTemplate = new RestTemplate(true, rf);

                mRestTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
                return mRestTemplate.getForObject(playerUrl, Mix.class);

            }catch (Exception e) {
                Log.e("MusicService/doIn..:", e.getMessage(), e);
                return null;
            }
        }


        @Override
        protected void onPostExecute(Mix result) {
            if(result != null) {
                playingMix = result; // este é o mix que está a tocar
                Log.d("MusicService", "OnPostExec: Vou tocar: " + playingMix.getNome());
                playLoadedMix(playingMix);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Static, so the system can create it from the PendingIntent; it reaches the running service
     * only through MainActivity.mMusicService, and any failure there, such as that reference being
     * null, is logged and ignored.
     */
    public static class switchButtonListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("vou tolcar", "oi");
            try {
                if (MainActivity.mMusicService.isPlaying()) {
                    MainActivity.mMusicService.pausePlayer();
                } else {
                    MainActivity.mMusicService.playPlayer();
                }
                // altero o icon do player sempre que uso o play/pause da notificação
                MainActivity.changeIcon(!MainActivity.mMusicService.isPlaying());
            } catch (Exception e) {
                Log.d("switch", "error: " + e.toString());
            }
        }
    }

    /**
     * Each call starts its own task and none is cancelled, so if several overlap, the one whose
     * onPostExecute runs last decides the mix.
     */
    public void getAndPlayRandomMix(){
        // vou buscar um mix random
        LoadDataTask loadDataTask = new LoadDataTask();
        loadDataTask.execute("RANDOM");
    }

    public void getAndPlayThisMixById(int MixId){
        LoadDataTask loadDataTask = new LoadDataTask();
        // The int id is sent as decimal text, so 7 becomes "7".
        loadDataTask.execute(""+MixId);
    }

    public void getAndPlayThisMix(Mix MixToPlay){
        LoadDataTask loadDataTask = new LoadDataTask();
        // Only the id is used; the other fields come again from the web service.
        loadDataTask.execute(""+MixToPlay.getId());
    }
}
