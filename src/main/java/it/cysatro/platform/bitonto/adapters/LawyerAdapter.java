/*
 * Binds Lawyer entries to rows inflated from staff_list_item, showing name, role, first e-mail
 * address with its icon, and a photo loaded through ImageLoader. getView inflates a row and stores
 * its child views in a LawyerHolder tag only when convertView is null; recycled rows reuse that
 * holder, so each visible field is reset for the current position. getCount, getItem, getItemId
 * and getView all read lawList, the list also handed to the superclass.
 */
package it.cysatro.platform.bitonto.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.cysatro.platform.bitonto.R;
import it.cysatro.platform.bitonto.avtivities.Splash;
import it.cysatro.platform.bitonto.models.Lawyer;

import java.util.List;

/** Adapter per i <tt>Lawyer</tt>. */ 
public class LawyerAdapter extends ArrayAdapter<Lawyer> {
	
	/** Lista degli avvocati. */
	private List<Lawyer> lawList;
	private Context context;
    private DisplayImageOptions options;
	
	/**
	 * Costruttore di base.
	 * 
	 * 
	 * @param pLawList
	 * 			 Lista dei lawyer.
	 * 
     * @param ctx
     * 		     Contesto dell'applicazione.
	 */
	public LawyerAdapter(List<Lawyer> pLawList, Context ctx){		  
	    super(ctx,R.layout.staff_list_item, pLawList);
	    this.lawList = pLawList;
	    this.context = ctx;
	    // Shared by every row: the image view is cleared before each load so a recycled row does
	    // not keep another person's photo, and images are cached in memory and on disk, decoded as
	    // RGB_565 and faded in over 600 ms.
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
		return lawList.size();
	}

	@Override
	public Lawyer getItem(int position) {
		return lawList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Equal lawyers yield the same id because it is the element's hashCode.
		return lawList.get(position).hashCode();
	}
	
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	      
	      View v = convertView;
	      LawyerHolder holder = new LawyerHolder();
	      
	      if (convertView == null) {
	          LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	          v = vi.inflate(R.layout.staff_list_item, null);
	          RelativeLayout item = (RelativeLayout)v.findViewById(R.id.item_dipendente);
	          TextView name = (TextView) v.findViewById(R.id.txt_name_dipendente);
	          name.setTypeface(Splash.HELVETICA_BOLD);
	          TextView rule = (TextView) v.findViewById(R.id.txt_rule_dipendente);
	          rule.setTypeface(Splash.HELVETICA_REGULAR);
	          TextView contact = (TextView) v.findViewById(R.id.txt_mail_dipendente);
	          contact.setTypeface(Splash.HELVETICA_BOLD);
	          ImageView preview = (ImageView) v.findViewById(R.id.img_photo_dipendente);
	          ImageView mail_icon = (ImageView) v.findViewById(R.id.mail_icon);
	          holder.item_bg = item;
	          holder.dipName = name;
	          holder.dipRule = rule;
	          holder.dipContact = contact;
	          holder.dipPreview = preview;
	          holder.mail = mail_icon;
	          v.setTag(holder);
	      } else {
	      	holder = (LawyerHolder)v.getTag();
	      }
	      
	      Lawyer e = lawList.get(position);
	      // Restored first because a recycled row may still be hidden; a null, empty or literal
	      // "null" name hides it again.
	      holder.dipName.setVisibility(View.VISIBLE);
	      if(e.getName()!=null && !e.getName().equalsIgnoreCase("") && !e.getName().equalsIgnoreCase("null"))  
	    		holder.dipName.setText(e.getName());
	      else
	    	  holder.dipName.setVisibility(View.INVISIBLE);
	      // The role follows the same visibility rule as the name.
	      holder.dipRule.setVisibility(View.VISIBLE);
	      if(e.getRole()!=null && !e.getRole().equalsIgnoreCase("") && !e.getRole().equalsIgnoreCase("null"))  
	    	  holder.dipRule.setText(e.getRole());
	      else
	    	  holder.dipRule.setVisibility(View.INVISIBLE);
	      // Both the address and its icon are made visible first, then hidden together when the
	      // person has no e-mail; with several addresses only the first is shown.
	      holder.dipContact.setVisibility(View.VISIBLE);
	      holder.mail.setVisibility(View.VISIBLE);
	      // getEmails() must not return null, since size() is called on it directly.
	      if(e.getEmails().size()!=0)
	    	  holder.dipContact.setText(e.getEmails().get(0));
	      else{
	    	  holder.dipContact.setVisibility(View.INVISIBLE);
	    	  holder.mail.setVisibility(View.INVISIBLE);
	      }
	      // The load runs asynchronously, so the row is returned before the photo appears.
	      ImageLoader.getInstance().displayImage(e.getPhotoPreviewUrl(), holder.dipPreview, options);
	      return v;
	  }
	  
	  /** Holder per i <tt>Lawyer</tt>. */
	  private static class LawyerHolder
	  {
		  /** Contenitore dell'avvocato. */
		  public RelativeLayout item_bg;
		  
		  /** Nome dell'avvocato. */
		  public TextView dipName;
		  
		  /** Ruolo dell'avvocato. */
		  public TextView dipRule;
		  
		  /** Email dell'avvocato. */
		  public TextView dipContact;
		  
		  /** Anteprima dell'avvocato. */
		  public ImageView dipPreview;
		  
		  /** Icona email dell'avvocato. */
		  public ImageView mail;
	  }	
}
