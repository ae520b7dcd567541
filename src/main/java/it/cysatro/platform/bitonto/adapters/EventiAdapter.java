/*
 * Binds a list of Event objects to list rows built from eventi_list_item, showing each event's
 * name, date and a preview image loaded asynchronously through the shared ImageLoader instance.
 * The constructor stores the caller's list in both eventList and origEventList, and getCount,
 * getItem, getItemId and getView all read eventList, so resetData pointing that field back at
 * origEventList changes what the list reports. Rows are recycled: getView inflates a row and
 * caches its child views in an EventHolder tag only when no convertView is given, then fills the
 * cached views for the requested position.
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
import it.cysatro.platform.bitonto.models.Event;
import it.cysatro.platform.bitonto.widgets.AutoScrollingTextView;

import java.util.List;

/**
 * Adapter per <tt>Eventi</tt>.
 */
public class EventiAdapter extends ArrayAdapter<Event> implements Filterable {

	/** Lista degli eventi. */
	private List<Event> eventList;
	
	/** Lista originale degli eventi. */
	private List<Event> origEventList;
	
	/** Contesto dell'applicazione. */
	private Context context;

    /** Opzioni di visualizzazione delle immagini. */
    private DisplayImageOptions options;

    /** Filtro degli eventi. */
    private Filter eventFilter;
	
	/**
	 * Costruttore di base.
	 * 
	 * 
	 * @param pEventList
	 * 			 Lista degli eventi.
	 * 
	 * @param ctx
	 * 			 Contesto dell'applicazione.
	 */
	public EventiAdapter(List<Event> pEventList, Context ctx){
	    // The list is passed to the superclass too, but the overridden accessors below read
	    // eventList directly.
	    super(ctx,R.layout.eventi_list_item, pEventList);
	    this.eventList = pEventList;
	    this.context = ctx;
	    origEventList = pEventList;
        // One options object is built per adapter and reused for every row: resetting the view
        // clears a recycled ImageView before its new image arrives, caching keeps images in memory
        // and on disk, and RGB_565 uses two bytes per pixel instead of four.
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
		return eventList.size();
	}
    
	@Override
    public Event getItem(int position) {
        return eventList.get(position);
    }
    
	@Override
    public long getItemId(int position) {
        // The id comes from the element's hashCode, so two equal events report the same id.
        return eventList.get(position).hashCode();
    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        EventHolder holder = new EventHolder();
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.eventi_list_item, null);
            AutoScrollingTextView title = (AutoScrollingTextView) v.findViewById(R.id.seminari_event_title);
            title.setTypeface(Splash.HELVETICA_BOLD);
    		TextView data = (TextView) v.findViewById(R.id.seminari_event_data);
    		data.setTypeface(Splash.HELVETICA_REGULAR);
    		ImageView preview = (ImageView) v.findViewById(R.id.seminari_img_preview);
    		holder.eventTitle = title;
    		holder.eventData = data;
    		holder.eventPreview = preview;
    		v.setTag(holder);
        } else {
        	holder = (EventHolder)v.getTag();
        }
        
        Event e = eventList.get(position);
        // A recycled row may have had its title hidden for an earlier item, so visibility is
        // restored before the check; a null, empty or literal "null" name, in any case, hides the
        // title again.
        holder.eventTitle.setVisibility(View.VISIBLE);
        if(e.getName()!=null && !e.getName().equalsIgnoreCase("") && !e.getName().equalsIgnoreCase("null"))
        	holder.eventTitle.setText(e.getName());
        else
        	holder.eventTitle.setVisibility(View.INVISIBLE);
       
        holder.eventData.setVisibility(View.VISIBLE);
        if(e.getDate()!=null && !e.getDate().equalsIgnoreCase("") && !e.getDate().equalsIgnoreCase("null"))
        	holder.eventData.setText(e.getDate());
        else
        	holder.eventData.setVisibility(View.INVISIBLE);
        
        ImageLoader.getInstance().displayImage(e.getCoverPreviewUrl(), holder.eventPreview, options);
        return v;
    }
	
	/** Ripristina la lista originale degli eventi.
	 */
	public void resetData()
	{
		eventList = origEventList;
	}
	
	/** Holder per l'evento. */
	private static class EventHolder
	{	
		/** Titolo dell'evento. */
		public AutoScrollingTextView eventTitle;
		
		/** Data dell'evento. */
		public TextView eventData;
		
		/** Preview dell'evento. */
		public ImageView eventPreview;
	}
}
