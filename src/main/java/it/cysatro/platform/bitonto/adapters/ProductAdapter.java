/*
 * Feeds a grid of products to an Android adapter view. Each cell is built from a recycled or newly
 * inflated layout, and its cover image loads asynchronously through the Universal Image Loader
 * singleton. Two list references are kept: origProductList is the list given at construction, and
 * productList is what getCount, getItem and getView read. ProductFilter replaces productList with
 * the products of a matching category and then refreshes the view, while resetData points
 * productList back at the original. Both references start as the same list object, which is also
 * handed to the ArrayAdapter superclass.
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
import it.cysatro.platform.bitonto.models.Product;
import it.cysatro.platform.bitonto.widgets.AutoScrollingTextView;

import java.util.ArrayList;
import java.util.List;

public class ProductAdapter extends ArrayAdapter<Product> implements Filterable {

    /**
     * The list currently shown; publishResults and resetData swap this reference rather than
     * copying elements into it.
     */
    private List<Product> productList;
    /**
     * The full list from the constructor, used for an empty constraint and by resetData.
     */
    private List<Product> origProductList;
    private Context context;
    /**
     * Created lazily by getFilter and reused afterwards, so matchingProducts keeps its value
     * between filter runs.
     */
    private Filter productFilter;

    private DisplayImageOptions options;

    public ProductAdapter(List<Product> pProductList, Context ctx) {
        super(ctx, R.layout.vetrina_grid_item, pProductList);

        this.productList = pProductList;
        this.context = ctx;
        this.origProductList = pProductList;

        // Shared by every cell. resetViewBeforeLoading blanks a recycled ImageView so the previous
        // product's cover does not show while the new one loads. Images are cached in memory and
        // on disc, decoded as RGB_565 (two bytes per pixel), scaled to the view exactly and faded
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
        return productList.size();
    }

    @Override
    public Product getItem(int position) {
        return productList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the product's hashCode, so ids are only as distinct as Product.hashCode makes
        // them.
        return productList.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ProductHolder holder = new ProductHolder();

        // Only a freshly inflated cell has its views looked up and its fonts set. A recycled cell
        // reuses the holder stored in its tag, and the fonts set earlier stay on those views.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.vetrina_grid_item, null);


            AutoScrollingTextView title = (AutoScrollingTextView) v.findViewById(R.id.titolo);
            title.setTypeface(Splash.HELVETICA_REGULAR);

            TextView price = (TextView) v.findViewById(R.id.prezzo);
            price.setTypeface(Splash.HELVETICA_BOLD);

            ImageView preview = (ImageView) v.findViewById(R.id.preview);


            holder.productTitle = title;
            holder.productPrice = price;
            holder.productPreview = preview;

            v.setTag(holder);

        } else {
            holder = (ProductHolder) v.getTag();
        }


        final Product e = productList.get(position);

        // A name that is null, empty or the literal text "null" in any case hides the title, and
        // INVISIBLE keeps its space so cells stay aligned. Visibility is set on both branches
        // because a recycled cell may still carry the previous product's state.
        if (e.getName() != null && !e.getName().equalsIgnoreCase("") && !e.getName().equalsIgnoreCase("null")) {
            holder.productTitle.setText(e.getName());
            holder.productTitle.setVisibility(View.VISIBLE);
        } else {
            holder.productTitle.setVisibility(View.INVISIBLE);
        }

        if (e.getPrice() != null && !e.getPrice().equalsIgnoreCase("") && !e.getPrice().equalsIgnoreCase("null")) {
            // The euro sign is appended after a space, so a price of "12.50" shows as "12.50 €".
            holder.productPrice.setText(e.getPrice() + " " + "\u20ac");
            holder.productPrice.setVisibility(View.VISIBLE);
        } else {
            holder.productPrice.setVisibility(View.INVISIBLE);
        }

        ImageLoader.getInstance().displayImage(e.getCoverPreview(), holder.productPreview, options);

        return v;
    }

    private static class ProductHolder {

        public TextView productTitle;
        public TextView productPrice;
        public ImageView productPreview;

    }

    /**
     * Does not call notifyDataSetChanged, so the view keeps showing the old list until something
     * refreshes it.
     */
    public void resetData() {
        productList = origProductList;
    }

    @Override
    public Filter getFilter() {
        if (productFilter == null) productFilter = new ProductFilter();
        return productFilter;
    }

    public class ProductFilter extends Filter {

        private ArrayList<Product> matchingProducts;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // An empty or null constraint restores the whole original list rather than filtering
            // the current one.
            if (constraint == null || constraint.length() == 0) {
                results.values = origProductList;
                results.count = origProductList.size();
            } else {
                matchingProducts = new ArrayList<Product>();
                // Scans productList, the list currently shown, so successive constraints narrow an
                // earlier result instead of starting from the full list. A product is kept only
                // when constraint.equals(category) holds, which for a String constraint is an
                // exact, case-sensitive match.
                for (Product e : productList) {
                    if (constraint.equals(e.getCategory())){
                        matchingProducts.add(e);
                    }
                }
                results.values = matchingProducts;
                results.count = matchingProducts.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs after performFiltering; from here on getCount, getItem and getView read the new
            // list.
            productList = (List<Product>) results.values;
            notifyDataSetChanged();
        }

        /**
         * Needs a prior non-empty filter, because matchingProducts is only created there. Returns the
         * shown list when there were no matches.
         */
        public List<Product> getFilterResult() {
            return (matchingProducts.size() != 0) ? matchingProducts : productList;
        }
    }

}
