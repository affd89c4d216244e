/*
 * Binds each Mix to a list row showing title, user, a date turned from yyyy-MM-dd into dd/MM/yy, a
 * millisecond duration shown as mm:ss, and a circular cover loaded with Picasso. Tapping the image
 * or the row container passes that Mix to MainActivity.PlayNow. The more-details container opens
 * DetalhesActivity with the mix id in the extra "id_mix".
 */
package pelrono.dubstepr;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public class CustomAdapter extends ArrayAdapter<Mix> {

    Context context;
    int resource;
    /**
     * The same list handed to the superclass; getCount reports its size.
     */
    LinkedList<Mix> items;
    String response;


    public CustomAdapter(Context context, int resource, LinkedList<Mix> items) {
        super(context, resource, items);
        this.resource = resource;
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    @SuppressWarnings("deprecation")
    public View getView(int position, View convertView, final ViewGroup parent) {
        LinearLayout rowView;

        // Get the data item for this position
        final Mix m = getItem(position);

        // A new row is a LinearLayout with the row layout inflated into it, so a recycled
        // convertView can be cast back to LinearLayout.
        if (convertView == null) {
            rowView = new LinearLayout(getContext());

            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            vi.inflate(resource, rowView, true);
        } else {
            rowView = (LinearLayout) convertView;
        }

        TextView tTitle = ((TextView)rowView.findViewById(R.id.nome));
        tTitle.setText(m.getNome());

        TextView tUser = ((TextView)rowView.findViewById(R.id.user));
        tUser.setText(m.getUsernamer());

        TextView tDate = ((TextView)rowView.findViewById(R.id.date));
        String datauncooked = m.getData();
        // Both formats are built for every row bound.
        final SimpleDateFormat readSDF = new SimpleDateFormat("yyyy-MM-dd");
        final SimpleDateFormat writeSDF = new SimpleDateFormat("dd/MM/yy");
        Date dateParsed = null;
        try {
            dateParsed = readSDF.parse(datauncooked);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A date in another form is shown as it came.
        String dataDisplay = dateParsed == null ? datauncooked : writeSDF.format(dateParsed);

        tDate.setText(dataDisplay);



        TextView duracaoTotalTexto = ((TextView)rowView.findViewById(R.id.duracaoTotalTexto));

        String duration = m.getDuration();
        // The duration string holds milliseconds; a non-numeric value makes parseInt throw
        // NumberFormatException out of getView.
        Integer duracaoTotalvar = Integer.parseInt(duration);
        // Minutes, then the seconds left after whole minutes: 215000 ms gives 3 and 215 - 180 =
        // 35, shown as "03:35". Minutes are not capped at 59, so 4000000 ms shows "66:40".
        String duracaoSendoTocada = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duracaoTotalvar),
                TimeUnit.MILLISECONDS.toSeconds(duracaoTotalvar) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duracaoTotalvar)));
        duracaoTotalTexto.setText(duracaoSendoTocada);

        ImageView tImageView = (ImageView)rowView.findViewById(R.id.img);
        String img = m.getImg();
        // An empty image string is replaced with the placeholder URL.
        if (img.isEmpty()){
            img = "http://media.example/wl.jpg";
        }
        // Only exceptions thrown while the Picasso request is set up reach this catch, and they
        // raise a connectivity toast.
        try {
            Picasso.with(getContext()).load(img).transform(new CircleTransform()).into(tImageView);
        }
        catch (Exception e){
            Toast.makeText(getContext(), "Error loading image, are you connected to the internet?", Toast.LENGTH_SHORT).show();
        }


        // The image and the row container both start playback of this row's Mix.
        tImageView.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                MainActivity.PlayNow(m);
            }
        });

        RelativeLayout tContainer = (RelativeLayout)rowView.findViewById(R.id.detalhes_mix_container_linha);
        tContainer.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                MainActivity.PlayNow(m);
            }
        });

        RelativeLayout tMoreDetails = (RelativeLayout)rowView.findViewById(R.id.more_button_container);
        tMoreDetails.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // DetalhesActivity reads this extra with getString, so it finds the id only when
                // getId returns a String.
                Intent i = new Intent( getContext(), DetalhesActivity.class);
                Log.d("MainActiv/ShowDetails", "Vou mostrar detalhes do " + m.getId());
                i.putExtra("id_mix",m.getId());

                getContext().startActivity(i);
            }
        });

        return rowView;
    }
}
