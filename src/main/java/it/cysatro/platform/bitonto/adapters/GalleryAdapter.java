/*
 * Binds Gallery albums to rows inflated from gallery_item, showing the title, a photo count, a
 * cover image loaded through ImageLoader, a date reformatted by setDate and an arrow icon. As in
 * the other adapters, getView inflates the row and caches its child views in a GalleryHolder tag
 * only when convertView is null, and otherwise reuses that holder, so every field it shows must be
 * set again for each position. All list accessors read galleriesList, the same list given to the
 * superclass.
 */
package it.cysatro.platform.bitonto.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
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
import it.cysatro.platform.bitonto.models.Gallery;

import java.util.List;

/** Adapter per la <tt>Gallery</tt>. */
public class GalleryAdapter extends ArrayAdapter<Gallery> {

	/** Lista delle gallerie. */
	private List<Gallery> galleriesList;
	private Context context;
    private DisplayImageOptions options;
	
	/**
	 * Costruttore di base.
	 * 
	 * 
	 * @param pGalleriesList
	 * 			 Lista delle gallerie.
	 * 
	 * @param ctx
	 * 			 Contesto dell'applicazione.
	 */
	public GalleryAdapter(List<Gallery> pGalleriesList, Context ctx){
	    super(ctx,R.layout.gallery_item, pGalleriesList);
	    this.galleriesList = pGalleriesList;
	    this.context = ctx;
	    // Images are cleared before loading so a recycled row never shows the previous album's
	    // cover, then cached in memory and on disk and faded in over 600 ms.
	    options = new DisplayImageOptions.Builder()
        .resetViewBeforeLoading(true)
        .cacheInMemory(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .cacheOnDisc(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .displayer(new FadeInBitmapDisplayer(600))
        .build();
	}
 
	@Override
	public int getCount() {
		return galleriesList.size();
	}

	@Override
	public Gallery getItem(int position) {
		return galleriesList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids come from hashCode, so equal albums share an id.
		return galleriesList.get(position).hashCode();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		      
		View v = convertView;
		GalleryHolder holder = new GalleryHolder();
		
	    if (convertView == null) {
	        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        v = vi.inflate(R.layout.gallery_item, null);
	        TextView title = (TextView) v.findViewById(R.id.txt_title);
	        title.setTypeface(Splash.HELVETICA_BOLD);
	        TextView description = (TextView) v.findViewById(R.id.txt_description);
	        description.setTypeface(Splash.HELVETICA_REGULAR);
	        ImageView preview = (ImageView) v.findViewById(R.id.preview);
	        TextView date = (TextView) v.findViewById(R.id.textView1);
	        // The date label uses the italic face with a bold style requested on top of it.
	        date.setTypeface(Splash.HELVETICA_ITALIC, Typeface.BOLD);
	        ImageView freccia = (ImageView) v.findViewById(R.id.freccia);
	        holder.galleryTitle = title;
	        holder.galleryDescrizione = description;
	        holder.galleryPreview = preview;
	        holder.galleryData = date;
	        holder.galleryFrecciaLabel = freccia;
	        v.setTag(holder);
	    } else {
	    	holder = (GalleryHolder)v.getTag();
	    }
	    
	   
	    Gallery e = galleriesList.get(position);
	    // Unlike the other fields, a missing or empty name is not hidden but replaced by a fixed
	    // placeholder, so the title needs no visibility reset; the literal "null" is not filtered
	    // here.
	    if(e.getName()!=null && !e.getName().equalsIgnoreCase(""))
	    	holder.galleryTitle.setText(e.getName());
	    else
	    	holder.galleryTitle.setText("Album senza titolo");
	    // Visibility is restored first because a recycled row may still be hidden from an earlier
	    // album; a size of "12" becomes "Contiene 12 foto".
	    holder.galleryDescrizione.setVisibility(View.VISIBLE);
	    if(e.getSize()!=null && !e.getSize().equalsIgnoreCase("") && !e.getSize().equalsIgnoreCase("null"))
	    	holder.galleryDescrizione.setText("Contiene "+e.getSize()+" foto");
	    else
	    	holder.galleryDescrizione.setVisibility(View.INVISIBLE);
	    ImageLoader.getInstance().displayImage(e.getCoverUrl(), holder.galleryPreview, options);
	    // Same reset as above, then a valid date string is turned into year and short month by
	    // setDate.
	    holder.galleryData.setVisibility(View.VISIBLE);
	    if(e.getDate()!=null && !e.getDate().equalsIgnoreCase("") && !e.getDate().equalsIgnoreCase("null"))
	    	holder.galleryData.setText(setDate(e.getDate()));
	    else
	    	holder.galleryData.setVisibility(View.INVISIBLE);
	    // The literal comes first, so a null size simply compares false and the arrow is shown.
	    if("0".equalsIgnoreCase(e.getSize()))
	    	holder.galleryFrecciaLabel.setVisibility(View.INVISIBLE);
	    else
	    	holder.galleryFrecciaLabel.setVisibility(View.VISIBLE);
	    return v;
	}
	
	/** Holder per le gallerie. */
	private static class GalleryHolder
	{	
		/** Titolo della gallery. */
		public TextView galleryTitle;
		
		/** Descrizione della gallery. */
		public TextView galleryDescrizione;
		
		/** Anteprima della gallery. */
		public ImageView galleryPreview;
		
		/** Data dell'album della gallery. */
		public TextView galleryData;
		
		/** Freccia della gallery. */
		public ImageView galleryFrecciaLabel;
	}
		
	/** Metodo per l'impostazione della data delle gallery.
	 * 
	 * 
	 * @param pData
	 * 			 Data da settare.
	 * 
	 * @return
	 * 			Data corrispondente.
	 */
	public String setDate(String pData){
		// Splitting on "-": for "2014-03-07" the parts are "2014", "03", "07", and month "03"
		// gives "2014\nMar", year on the first line and the Italian month abbreviation on the
		// second. Only parts 0 and 1 are read, so the day is dropped. A string with no "-" has no
		// second part and reading it throws ArrayIndexOutOfBoundsException, while a second part
		// outside "01" to "12" leaves pData unchanged.
		String [] data_divisa = pData.split("-");
		if(data_divisa[1].equalsIgnoreCase("01"))
			pData = data_divisa[0]+"\nGen";
		else if(data_divisa[1].equalsIgnoreCase("02"))
			pData = data_divisa[0]+"\nFeb";
		else if(data_divisa[1].equalsIgnoreCase("03"))
			pData = data_divisa[0]+"\nMar";
		else if(data_divisa[1].equalsIgnoreCase("04"))
			pData = data_divisa[0]+"\nApr";
		else if(data_divisa[1].equalsIgnoreCase("05"))
			pData = data_divisa[0]+"\nMag";
		else if(data_divisa[1].equalsIgnoreCase("06"))
			pData = data_divisa[0]+"\nGiu";
		else if(data_divisa[1].equalsIgnoreCase("07"))
			pData = data_divisa[0]+"\nLug";
		else if(data_divisa[1].equalsIgnoreCase("08"))
			pData = data_divisa[0]+"\nAgo";
		else if(data_divisa[1].equalsIgnoreCase("09"))
			pData = data_divisa[0]+"\nSet";
		else if(data_divisa[1].equalsIgnoreCase("10"))
			pData = data_divisa[0]+"\nOtt";
		else if(data_divisa[1].equalsIgnoreCase("11"))
			pData = data_divisa[0]+"\nNov";
		else if(data_divisa[1].equalsIgnoreCase("12"))
			pData = data_divisa[0]+"\nDic";
		return pData;
	}
}
