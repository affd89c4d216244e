/*
 * A slider page that inflates custom_slider and expects its description in the form
 * "id|text|user". It splits the description on the pipes, fills the description and username
 * views, and keeps the id so that a click plays that mix through MainActivity.PlayNowById.
 */
package pelrono.dubstepr;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;

public class CustomSlider extends BaseSliderView implements BaseSliderView.OnSliderClickListener {

    /**
     * Stays 0 until a description parses; a later failed parse leaves the earlier value.
     */
    int id_mix=0;

    public CustomSlider(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.custom_slider,null);
        ImageView target = (ImageView)v.findViewById(R.id.daimajia_slider_image);
        target.setScaleType(ImageView.ScaleType.CENTER_CROP);
        TextView description = (TextView)v.findViewById(R.id.description);
        TextView username = (TextView)v.findViewById(R.id.username_slider);
        try {
            //Parse String
            String desc = getDescription();
            // split takes a regex, so the pipe is escaped; "42|Late set|dj" gives id 42, text
            // "Late set" and user "dj".
            String[] parts = desc.split("\\|");
            id_mix = Integer.parseInt(parts[0]);


            //Fill Texts
            description.setText(parts[1]);
            username.setText(parts[2]);
        }
        catch (Exception e){
            Log.d("Erro", "" + e);
        }
        bindEventAndShow(v, target);
        return v;
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        MainActivity.PlayNowById(id_mix);
    }

}
