/*
 * Launch screen that starts Fabric Answers, fades in two images and, after about one second on a
 * background thread, opens MainActivity unless the splash has already finished; any pause finishes
 * it.
 */
package pelrono.dubstepr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Fabric;

public class SplashScreen extends Activity {

    @Override
    protected void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Fabric is set up here at launch, before any other screen opens.
        Fabric.with(this, new Answers());

        setContentView(R.layout.splash);
        final ImageView soPhotoView = (ImageView) findViewById(R.id.so_photo); //carrega a imagem do Dj
        final ImageView logoView = (ImageView) findViewById(R.id.logotipo_dubstepr); //carrega o logo dubstepr
        // One Animation instance drives both views, so they fade in together.
        final Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
        soPhotoView.startAnimation(fadeInAnimation);
        logoView.startAnimation(fadeInAnimation);

        // espera um segundo e abre a MainActivity
        Thread timer = new Thread() {
            @Override
            public void run() {
                try {
                    // The wait runs on the timer thread, so the fade keeps running on the UI
                    // thread meanwhile.
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // A splash that was left meanwhile has finished, and opens nothing.
                    if (!isFinishing()) {
                        Intent openStartingPoint = new Intent(SplashScreen.this,
                                MainActivity.class);
                        startActivity(openStartingPoint);
                    }
                }
            }
        };
        timer.start();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Every pause finishes the splash, including the one caused by opening MainActivity, so
        // Back from MainActivity does not return here.
        finish();
    }

}
