/*
 * Binds News items to rows inflated from news_list_item, showing title, description, a thumbnail
 * loaded through ImageLoader, and a date that setDate turns into a year line and an Italian month
 * abbreviation. Row views are created and cached in a NewsHolder tag only when no convertView is
 * supplied; recycled rows reuse the holder, which is why each text field's visibility is reset
 * before it is filled. All accessors read newsList, the same list given to the superclass.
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
import it.cysatro.platform.bitonto.models.News;

import java.util.List;

/** Adapter per le <tt>News</tt>. */
public class NewsAdapter extends ArrayAdapter<News>{
	
	/** Lista di news di riferimento. */
    private List<News> newsList; 
    
    /** Contesto dell'applicazione. */
    private Context context;
    /**
     * Display settings shared by every thumbnail, built once in the constructor.
     */
    private DisplayImageOptions options;
     
    /**
	 * Costruttore di base.
	 * 
	 * 
	 * @param pNewsList
	 * 			 Lista di <tt>News</tt>.
	 * 
	 * @param ctx
	 * 			 Contesto dell'applicazione.
	 */
    public NewsAdapter(List<News> pNewsList, Context ctx){
        super(ctx,R.layout.news_list_item, pNewsList);
        this.newsList = pNewsList;
        this.context = ctx;
        // Clearing the view before loading stops a recycled row from showing the previous
        // thumbnail; images are cached in memory and on disk, decoded as RGB_565 to halve pixel
        // memory and faded in over 600 ms.
        options = new DisplayImageOptions.Builder()
        .resetViewBeforeLoading(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .displayer(new FadeInBitmapDisplayer(600))
        .build();
    }
 
	@Override
	public int getCount() {
		return newsList.size();
	}

	@Override
	public News getItem(int position) {
		return newsList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The id is the item's hashCode, so equal news items report equal ids.
		return newsList.get(position).hashCode();
	}
	  
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	      
	      View v = convertView;
	      NewsHolder holder = new NewsHolder();
	      
	      if (convertView == null) {
	          LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	          v = vi.inflate(R.layout.news_list_item, null);
	          TextView title = (TextView) v.findViewById(R.id.txt_title);
	          title.setTypeface(Splash.HELVETICA_BOLD);
	          TextView description = (TextView) v.findViewById(R.id.txt_description);
	          description.setTypeface(Splash.HELVETICA_REGULAR);
	          ImageView preview = (ImageView) v.findViewById(R.id.preview);
	          TextView date = (TextView) v.findViewById(R.id.textView1);
	          date.setTypeface(Splash.HELVETICA_ITALIC);
	          ImageView freccia = (ImageView) v.findViewById(R.id.freccia);
	          holder.newsTitle = title;
	          holder.newsDescrizione = description;
	          holder.newsPreview = preview;
	          holder.newsData = date;
	          holder.newsFrecciaLabel = freccia;
	          v.setTag(holder);
	      } else {
	      	holder = (NewsHolder)v.getTag();
	      }
	      
	     
	      News e = newsList.get(position);
	      // A null, empty or literal "null" title, in any case, hides the view; otherwise it is
	      // made visible again in case an earlier item hid it.
	      holder.newsTitle.setVisibility(View.VISIBLE);
	      if(e.getTitle()!=null && !e.getTitle().equalsIgnoreCase("") && !e.getTitle().equalsIgnoreCase("null"))
	    	  holder.newsTitle.setText(e.getTitle());
	      else
	    	  holder.newsTitle.setVisibility(View.INVISIBLE);
	      holder.newsDescrizione.setVisibility(View.VISIBLE);
	      if(e.getDescription()!=null && !e.getDescription().equalsIgnoreCase("") && !e.getDescription().equalsIgnoreCase("null"))
	    	  holder.newsDescrizione.setText(e.getDescription());
	      else
	    	  holder.newsDescrizione.setVisibility(View.INVISIBLE);
	      // The thumbnail loads asynchronously after the text is set.
	      ImageLoader.getInstance().displayImage(e.getThumbnail(), holder.newsPreview, options);
	      holder.newsData.setVisibility(View.VISIBLE);
	      // The raw date is expected to be dash-separated, such as "2015-11-02", which is shown as
	      // "2015\nNov".
	      if(e.getData()!=null && !e.getData().equalsIgnoreCase("") && !e.getData().equalsIgnoreCase("null"))
	    	  holder.newsData.setText(setDate(e.getData()));
	      else
	    	  holder.newsData.setVisibility(View.INVISIBLE);
	      return v;
	}
	
	/** Holder per le news. */
    private static class NewsHolder
	{	
    	/** Titolo della News. */
		public TextView newsTitle;
		
		/** Descrizione della News. */
		public TextView newsDescrizione;
		
		/** Preview della News. */
		public ImageView newsPreview;
		
		/** Data della News. */
		public TextView newsData;
		
		/** Freccia della News. */
		public ImageView newsFrecciaLabel;
	}
    
    /** Metodo per l'impostazione della data delle news.
	 * 
	 * 
	 * @param pData
	 * 			 Data da settare.
	 * 
	 * @return
	 * 			Data corrispondente.
	 */
	public String setDate(String pData){
		// For "2015-11-02" the parts are "2015", "11", "02"; month "11" matches and the result is
		// "2015\nNov". Only the first two parts are used, so the day is dropped. Input without "-"
		// has no second part and throws ArrayIndexOutOfBoundsException on this index, and a second
		// part outside "01" to "12" returns pData unchanged. Comparison is case-insensitive but
		// the month codes are digits, so case has no effect.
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
		// pData holds either the reformatted text or the untouched input.
		return pData;
	}
	
}
