/*
 * Feeds a list of services to an Android adapter view, each row showing a title, a description and
 * a preview image. getCount, getItem and getView all read serviceList, the list given at
 * construction, which is also the object handed to the ArrayAdapter superclass. There is no
 * filtering, so that reference never changes here. Images load asynchronously through the
 * Universal Image Loader singleton, using one shared options object.
 */
package it.cysatro.platform.bitonto.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.cysatro.platform.bitonto.R;
import it.cysatro.platform.bitonto.avtivities.Splash;
import it.cysatro.platform.bitonto.models.Service;

import java.util.List;

public class ServiceAdapter extends ArrayAdapter<Service> {

    private List<Service> serviceList;
    private Context context;

    private DisplayImageOptions options;

    public ServiceAdapter(List<Service> pServiceList, Context ctx) {
        super(ctx, R.layout.serv_item, pServiceList);

        this.serviceList = pServiceList;
        this.context = ctx;

        // Blanks a recycled ImageView before loading so an earlier service's picture does not
        // show. It also caches in memory and on disc, decodes as RGB_565, scales exactly and fades
        // in over 600 ms.
        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new FadeInBitmapDisplayer(600))
                .build();
    }

    @Override
    public int getCount() {
        return serviceList.size();
    }

    @Override
    public Service getItem(int position) {
        return serviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from Service.hashCode, so they are only as distinct as that method makes them.
        return serviceList.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ServiceHolder holder = new ServiceHolder();

        // A new row inflates serv_item, looks up its views once, sets their fonts and stores them
        // in a holder kept as the view's tag. A recycled row takes its holder from the tag
        // instead.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.serv_item, null);


            TextView title = (TextView) v.findViewById(R.id.txt_servizi_title);
            title.setTypeface(Splash.HELVETICA_BOLD);

            TextView description = (TextView) v.findViewById(R.id.txt_servizi_description);
            description.setTypeface(Splash.HELVETICA_REGULAR);

            ImageView preview = (ImageView) v.findViewById(R.id.img_servizi_preview);

            holder.serviceTitle = title;
            holder.serviceDescrizione = description;
            holder.servicePreview = preview;

            v.setTag(holder);

        } else {
            holder = (ServiceHolder) v.getTag();
        }


        final Service e = serviceList.get(position);

        // A title or description that is null, empty or the text "null" in any case is hidden with
        // INVISIBLE, which keeps its space. Both branches set visibility because the row may be
        // recycled.
        if (e.getTitle() != null && !e.getTitle().equalsIgnoreCase("") && !e.getTitle().equalsIgnoreCase("null")) {
            holder.serviceTitle.setText(e.getTitle());
            holder.serviceTitle.setVisibility(View.VISIBLE);
        } else {
            holder.serviceTitle.setVisibility(View.INVISIBLE);
        }

        if (e.getDescription() != null && !e.getDescription().equalsIgnoreCase("") && !e.getDescription().equalsIgnoreCase("null")) {
            holder.serviceDescrizione.setText(e.getDescription());
            holder.serviceDescrizione.setVisibility(View.VISIBLE);
        } else {
            holder.serviceDescrizione.setVisibility(View.INVISIBLE);
        }


        ImageLoader.getInstance().displayImage(e.getPhotoPreviewUrl(), holder.servicePreview, options);

        return v;
    }

    /**
     * Caches the looked-up views of one row, so a recycled row skips findViewById.
     */
    private static class ServiceHolder {
        public TextView serviceTitle;
        public TextView serviceDescrizione;
        public ImageView servicePreview;

    }
}
