/*
 * Shows the details of one mix. It reads the string extra "id_mix", fetches that mix as JSON in an
 * AsyncTask using RestTemplate with a Jackson converter, then fills the name, description,
 * duration, user, date and cover, and wires the share, download and play buttons. A progress bar
 * shows until the data arrives. A failed fetch shows a toast and finishes the activity. The
 * fetched Mix stays in the field mix, which the click handlers read later.
 */
package pelrono.dubstepr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class DetalhesActivity extends Activity {

	private RelativeLayout detalhesMegaContainer;
	private ProgressBar progressBar;
	private ImageView back_button;

	/**
	 * Written by the background task and read by the click listeners; on success it is the same
	 * object as the task's result.
	 */
	Mix mix;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.detalhes_activity );

		// Full Screen
		this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN );

		progressBar = (ProgressBar)findViewById(R.id.progress_bar_detalhes);
		// The progress bar spins and the content container waits until onPostExecute reveals it.
		progressBar.setVisibility( View.VISIBLE );

		detalhesMegaContainer = (RelativeLayout)findViewById(R.id.detalhes_mega_container);
		back_button = (ImageView)findViewById(R.id.back_button);

		back_button.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				DetalhesActivity.this.finish();
			}
		} );

		Bundle extras = getIntent().getExtras();
		// Without extras no task starts, and the progress bar keeps spinning.
		if ( extras != null ) {
			String id_mix = extras.getString( "id_mix" );
			Log.d( "ID MIX SELECTED", id_mix );
			new LoadDataTask().execute( id_mix );
		}

	}

	private class LoadDataTask extends AsyncTask<String, Void, Mix> {

		@Override
		protected Mix doInBackground( String... params ) {

			String id_mix = params[0];
			Log.d("ID MIX", "" + id_mix);

			// Returning null here leads onPostExecute to the failure path.
			if ( isCancelled() ) {
				return null;
			}
			try {
				// The id is appended to the query string as received.
				String url = "http://media.example/webservice.php?id_mix=";

				HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();

				url += id_mix;

				RestTemplate restTemplate = new RestTemplate( true, requestFactory );

				// Add the Jackson JSON message converter
				restTemplate.getMessageConverters().add(
						new MappingJackson2HttpMessageConverter() );

				// Make the HTTP GET request, mapping the response to a Mix
				mix = restTemplate.getForObject( url, Mix.class );

			} catch ( Exception e ) {
				// Any failure, such as a network, HTTP or mapping error, returns null, which
				// onPostExecute reports as a connection problem.
				Log.e( "LoadDataTask/doIn..:", e.getMessage(), e );
				return null;
			}

			return mix;
		}

		@Override
		protected void onPostExecute( Mix result ) {

			// A null result shows a toast and closes the activity.
			if ( result == null ) {
				Context context = getApplicationContext();
				CharSequence text = "Cannot start player: Please check your internet connection.";
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText( context, text, duration );
				toast.show();
				DetalhesActivity.this.finish();
			} else {

				TextView tNome = ( (TextView)findViewById( R.id.detalhes_nome ) );
				tNome.setText( result.getNome() );

				TextView tDescr = ( (TextView)findViewById( R.id.detalhes_descr ) );
				tDescr.setText( result.getDescr() );

				String imgUrl = result.getImgbig();
				// An empty large image URL falls back to the placeholder.
				if ( imgUrl.isEmpty() ) {
					imgUrl = "http://media.example/wl.jpg";
				}

				String duration = result.getDuration();
				// Milliseconds become mm:ss in the same way as in the list rows: 61000 gives
				// "01:01".
				Integer duracaoTotalvar = Integer.parseInt(duration);
				String duracaoSendoTocada = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duracaoTotalvar),
						TimeUnit.MILLISECONDS.toSeconds(duracaoTotalvar) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duracaoTotalvar)));

				TextView tDuration = ( (TextView)findViewById( R.id.detalhes_duracao ) );
				tDuration.setText(duracaoSendoTocada);

				TextView tUser = ( (TextView)findViewById( R.id.detalhes_user ) );
				tUser.setText( result.getUsernamer() );

				TextView tDate = (TextView)findViewById( R.id.detalhes_data );
				String datauncooked = result.getData();
				final SimpleDateFormat readSDF = new SimpleDateFormat("yyyy-MM-dd");
				final SimpleDateFormat writeSDF = new SimpleDateFormat("dd/MM/yy");
				Date dateParsed = null;
				try {
					dateParsed = readSDF.parse(datauncooked);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Displayed as day/month with a two-digit year, matching the list rows; a date in
				// another form is shown as it came.
				String dataDisplay = dateParsed == null ? datauncooked : writeSDF.format(dateParsed);

				tDate.setText( dataDisplay );

				ImageView imgCapa = ( (ImageView)findViewById( R.id.detalhes_img ) );
				try {
					// Picasso loads into imgCapa; an exception at request setup is only logged.
					Picasso.with( getApplicationContext() ).load( imgUrl ).into( imgCapa );
				} catch ( Exception e ) {
					Log.e("Picaso", "Img Load Failed: "+imgUrl);
				}

				ImageView imgDownload = ( (ImageView)findViewById( R.id.detalhes_download ) );

				// The download icon is shown only when the flag is exactly "1"; otherwise it keeps
				// its layout visibility.
				if (result.getDownload().equals("1")){
					imgDownload.setVisibility(View.VISIBLE);
				}

				ImageView shareImage = (ImageView)findViewById(R.id.share_img);
				shareImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, "DUBSTEPR");
						// Shares the mix URL as plain text through a chooser.
						sendIntent.putExtra(Intent.EXTRA_TEXT, mix.getUrl());
						sendIntent.setType("text/plain");
						startActivity(Intent.createChooser(sendIntent, "Share to:"));
					}
				});

				imgDownload.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						// Opens the download address, built from the mix's api value, with
						// ACTION_VIEW.
						Uri uri = Uri.parse( mix.getApi() + "/download?client_id=YOUR_CLIENT_ID" );
						Intent it = new Intent( Intent.ACTION_VIEW, uri );
						startActivity(it);
					}
				});



				DetalhesActivity.this.setTitle( result.getNome() );

				ImageView imgPlay = ( (ImageView)findViewById( R.id.detalhes_play ) );

				imgPlay.setOnClickListener( new View.OnClickListener() {
					public void onClick( View v ) {
						// Hands the mix to MainActivity for playback, then leaves this screen.
						MainActivity.PlayNow(mix);
						DetalhesActivity.this.onBackPressed();
					}
				} );

				// Swaps the spinner for the filled content only on success.
				progressBar.setVisibility(View.GONE);
				detalhesMegaContainer.setVisibility(View.VISIBLE);

			}
			super.onPostExecute( result );
		}

		@Override
		protected void onCancelled() {
		}
	}
}
