/*
 * Pages a list of Photo objects in a ViewPager, one full-screen page per photo, each built from
 * full_screen_image with a zoomable image view, a progress bar and a close button. instantiateItem
 * starts an asynchronous ImageLoader request for the photo's full-size URL, and its listener shows
 * the progress bar while loading and records the decoded bitmap in _bitmap at that page's index,
 * which getSelectedBitmapForSave later reads. The close button finishes the hosting activity.
 */
package it.cysatro.platform.bitonto.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.cysatro.platform.bitonto.R;
import it.cysatro.platform.bitonto.models.Photo;
import it.cysatro.platform.bitonto.widgets.TouchImageView;

import java.util.ArrayList;

/**
 * Adapter per l'anteprima delle immagini a schermo intero.
 */
public class ImageFullScreenAdapter extends PagerAdapter {
	
	/** Activity relativa. */
	private Activity _activity;
	
	/** Percorso delle immagini. */
	private ArrayList<Photo> _imagePaths;
	
	private LayoutInflater inflater;
	private DisplayImageOptions options;
	
	/** Array dei bitmap delle immagini. */
	public Bitmap [] _bitmap;
	
	/**
	 * Costruttore di base.
	 * 
	 * 
	 * @param pAct
	 * 			 Activity relativa.
	 * 
	 * @param imagePaths
	 * 			 Percorso delle immagini.
	 */
	public ImageFullScreenAdapter(Activity pAct, ArrayList<Photo> imagePaths) 
	{
		this._activity = pAct;
		this._imagePaths = imagePaths;
		// One slot per photo, fixed at construction; a slot stays null until that page's image
		// finishes loading, and is set back to null if loading fails.
		_bitmap = new Bitmap[imagePaths.size()];
		options = new DisplayImageOptions.Builder()
        .resetViewBeforeLoading(true)
        .cacheInMemory(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .cacheOnDisc(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .displayer(new FadeInBitmapDisplayer(600))
        .build();
	}

	/** Metodo per recuperare il bitmap dell'immagine per il salvataggio.
	 * 
	 * 
	 * @param pPosition
	 * 			 Posizione dell'immagine.
	 * 
	 * @return
	 * 			 Il bitmap <tt>pPosition</tt>.
	 */
	public Bitmap getSelectedBitmapForSave(int pPosition)
	{
		// Returns null for a page whose image has not loaded or failed; a position outside the
		// list throws ArrayIndexOutOfBoundsException.
		return _bitmap[pPosition];
	}
	
	@Override
	public int getCount() 
	{
		return this._imagePaths.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) 
	{
		// Pages are matched by identity with the layout returned from instantiateItem; the cast
		// requires that layout's root to be a RelativeLayout.
		return view == ((RelativeLayout) object);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, final int position) 
	{
		TouchImageView imgDisplay;
		final ProgressBar loadingBar;
		ImageView btnClose;
		inflater = (LayoutInflater) _activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without attaching so the pager can add it explicitly below, while the container
		// still supplies layout parameters.
		View viewLayout = inflater.inflate(R.layout.full_screen_image, container, false);
		imgDisplay = (TouchImageView) viewLayout.findViewById(R.id.imgDisplay);
		btnClose = (ImageView) viewLayout.findViewById(R.id.btnClose);
		loadingBar = (ProgressBar)viewLayout.findViewById(R.id.busy_loading_bar);
		// Hidden until the loader reports that the request has started.
		loadingBar.setVisibility(View.GONE);
		// position is final so the listener can write into the matching _bitmap slot when the
		// callback runs later.
		ImageLoader.getInstance().displayImage(this._imagePaths.get(position).getFullsizeUrl(), imgDisplay, options, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) 
            {
            	loadingBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) 
            {
            	loadingBar.setVisibility(View.GONE);
            	_bitmap[position] = null;
            	Toast.makeText(_activity.getApplicationContext(), "Caricamento immagine non riuscita", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
            {
            	
            	loadingBar.setVisibility(View.GONE);
            	_bitmap[position] = loadedImage;
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) 
            {
            	// A cancelled load hides the bar but leaves the slot as it was.
            	loadingBar.setVisibility(View.GONE); 
            }
        });
		
		btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				_activity.finish();
			}
		});

		(( ViewPager ) container).addView( viewLayout );
		// The returned view is the key object that isViewFromObject and destroyItem receive.
		return viewLayout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) 
	{
		((ViewPager) container).removeView((RelativeLayout) object);
	}
}
