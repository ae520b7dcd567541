/*
 * Feeds a list of venues (Sedi) to an Android adapter view, filling each row with distance, name,
 * category, address and a preview image loaded through the Universal Image Loader singleton.
 * origSediList keeps the list given at construction, and sediList is the list that getCount,
 * getItem and getView read. Two paths replace sediList. SediFilter runs a case-insensitive text
 * search over name, category name and address, working on whatever sediList holds at the time.
 * filterFromCat keeps the venues whose category id was selected, always starting again from the
 * original list, and uses filteredList as the new shown list.
 */
package it.cysatro.platform.bitonto.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.cysatro.platform.bitonto.R;
import it.cysatro.platform.bitonto.avtivities.Splash;
import it.cysatro.platform.bitonto.models.Sedi;

import java.util.ArrayList;
import java.util.List;

public class SediAdapter extends ArrayAdapter<Sedi> implements Filterable {

    private List<Sedi> sediList;
    private List<Sedi> origSediList;
    private Context context;
    private Filter sediFilter;

    private DisplayImageOptions options;
    /**
     * Reused by every filterFromCat call. After one call sediList refers to this same object, so
     * the next call empties it in place.
     */
    private List<Sedi> filteredList = new ArrayList<Sedi>();

    public SediAdapter(List<Sedi> pSediList, Context ctx) {
        super(ctx, R.layout.vetrina_grid_item, pSediList);

        this.sediList = pSediList;
        this.context = ctx;
        this.origSediList = pSediList;

        // Same image settings for every row: a recycled ImageView is blanked before loading so an
        // earlier venue's photo does not linger, and results are cached in memory and on disc.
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
        return sediList.size();
    }

    @Override
    public Sedi getItem(int position) {
        return sediList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return sediList.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        SediHolder holder = new SediHolder();

        // Rows inflate sedi_list_item, look up their views and set fonts only when no view is
        // recycled. A recycled row brings its holder through the tag.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.sedi_list_item, null);

            TextView distance = (TextView) v.findViewById(R.id.distance);
            distance.setTypeface(Splash.HELVETICA_ITALIC);

            TextView nome = (TextView) v.findViewById(R.id.nome_sede);
            nome.setTypeface(Splash.HELVETICA_BOLD);

            TextView categoria = (TextView) v.findViewById(R.id.categoria);
            categoria.setTypeface(Splash.HELVETICA_REGULAR);

            TextView indirizzo = (TextView) v.findViewById(R.id.indirizzo);
            indirizzo.setTypeface(Splash.HELVETICA_BOLD);

            ImageView preview = (ImageView) v.findViewById(R.id.preview);

            holder.sediDistance = distance;
            holder.sediName = nome;
            holder.sediCategoria = categoria;
            holder.sediIndirizzo = indirizzo;
            holder.sediPreview = preview;

            v.setTag(holder);

        } else {
            holder = (SediHolder) v.getTag();
        }

        final Sedi e = sediList.get(position);

        // The text is set even when the field will be hidden. A distance of 1.5 shows "1.5 Km",
        // while exactly 0.0 hides the field but keeps its space.
        holder.sediDistance.setText(e.getDistance() + " Km");

        if(e.getDistance()!=0.0){
            holder.sediDistance.setVisibility(View.VISIBLE);

        }else{
            holder.sediDistance.setVisibility(View.INVISIBLE);

        }

        // Each text field is hidden when null, empty or the literal "null" in any case. Visibility
        // is set on both branches because a recycled row may carry the previous venue's state.
        if (e.getName() != null && !e.getName().equalsIgnoreCase("") && !e.getName().equalsIgnoreCase("null")) {
            holder.sediName.setText(e.getName());
            holder.sediName.setVisibility(View.VISIBLE);
        } else {
            holder.sediName.setVisibility(View.INVISIBLE);
        }

        if (e.getVenueCategoryName() != null && !e.getVenueCategoryName().equalsIgnoreCase("") && !e.getVenueCategoryName().equalsIgnoreCase("null")) {
            holder.sediCategoria.setText(e.getVenueCategoryName());
            holder.sediCategoria.setVisibility(View.VISIBLE);
        } else {
            holder.sediCategoria.setVisibility(View.INVISIBLE);
        }

        if (e.getAddress() != null && !e.getAddress().equalsIgnoreCase("") && !e.getAddress().equalsIgnoreCase("null")) {
            holder.sediIndirizzo.setText(e.getAddress());
            holder.sediIndirizzo.setVisibility(View.VISIBLE);
        } else {
            holder.sediIndirizzo.setVisibility(View.INVISIBLE);
        }

        ImageLoader.getInstance().displayImage(e.getPhotoPreviewUrl(), holder.sediPreview, options);
        return v;
    }

    private static class SediHolder {

        public TextView sediDistance;
        public TextView sediName;
        public TextView sediCategoria;
        public TextView sediIndirizzo;
        public ImageView sediPreview;

    }

    /**
     * Switches back without notifying the view; filterFromCat relies on this to scan the full
     * list.
     */
    public void resetData() {
        sediList = origSediList;
    }

    @Override
    public Filter getFilter() {
        if (sediFilter == null) sediFilter = new SediFilter();
        return sediFilter;
    }

    public class SediFilter extends Filter {

        private ArrayList<Sedi> matchingSedi;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // An empty or null query returns the whole original list, which also drops any
            // category selection made by filterFromCat.
            if (constraint == null || constraint.length() == 0) {
                results.values = origSediList;
                results.count = origSediList.size();
            } else {
                matchingSedi = new ArrayList<Sedi>();
                for (Sedi e : sediList) {
                    // Keeps a venue when the upper-cased query is a substring of its upper-cased
                    // name, category name or address, so "via" matches the address "Via Roma".
                    // This path dereferences name, category name and address directly, so it
                    // expects them to be non-null.
                    if (e.getName().toUpperCase().contains(constraint.toString().toUpperCase()) || e.getVenueCategoryName().toUpperCase().contains(constraint.toString().toUpperCase()) || e.getAddress().toUpperCase().contains(constraint.toString().toUpperCase())) {
                        matchingSedi.add(e);
                    }
                }
                results.values = matchingSedi;
                results.count = matchingSedi.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the shown list with the result; a later filterFromCat call resets to the
            // original list first.
            sediList = (List<Sedi>) results.values;
            notifyDataSetChanged();
        }

        public List<Sedi> getFilterResult() {

            // Needs a prior non-empty search, since matchingSedi starts null.
            return (matchingSedi.size() != 0) ? matchingSedi : sediList;
        }
    }

    // Keeps only the venues whose category id is among the selected ones
    public void filterFromCat(ArrayList<String> pCatSelected)
    {
        // The order of steps matters here. sediList may be this same filteredList from an earlier
        // call, so resetData must switch to the original list before the scan, otherwise it would
        // run over the list just emptied.
        filteredList.clear();
        resetData();
        // Results are grouped in selection order, so ids ["3","7"] give all category-3 venues
        // followed by all category-7 ones. A repeated id adds its venues twice, and an empty
        // selection leaves nothing shown.
        for(int i=0;i<pCatSelected.size();i++){
            for(Sedi p:sediList){
                // The category id is turned into text with String.valueOf and compared
                // case-insensitively to the selected string.
                if((String.valueOf(p.getVenueCategoryId())).equalsIgnoreCase(pCatSelected.get(i).toString())){
                    filteredList.add(p);
                }
            }
        }

        sediList = filteredList;
        notifyDataSetChanged();
    }

}
