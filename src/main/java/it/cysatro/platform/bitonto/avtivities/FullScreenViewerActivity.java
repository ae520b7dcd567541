/*
 * Shows a PhotoCollection from the launching intent in a ViewPager, opening at a given position.
 * It keeps a "Foto n di m" label and the back and forward arrows in step with the page. Share
 * writes the shown bitmap to a timestamped JPEG, then offers it through an ACTION_SEND chooser.
 * The Facebook button restores a saved token or runs authorization, then opens a publish dialog
 * for the current photo. onActivityResult passes results on to the Facebook SDK, which
 * authorization needs to complete.
 */
package it.cysatro.platform.bitonto.avtivities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import it.cysatro.platform.bitonto.R;
import it.cysatro.platform.bitonto.adapters.ImageFullScreenAdapter;
import it.cysatro.platform.bitonto.models.PhotoCollection;
import it.cysatro.platform.bitonto.utils.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class FullScreenViewerActivity extends ActionBarActivity {

	private ViewPager viewPager;
    private ImageFullScreenAdapter adapter;
    public ImageView back,forward,share,fb_btn;
    public TextView label;
    FileManager fm;
    boolean saved_complete;
    /**
     * Mirrors the selected page. onPageSelected updates it, and share reads it to pick the bitmap.
     */
    int position = 0;
    /**
     * Set only when saveInPicture succeeds. The share click reads it together with saved_complete.
     */
    File sh_file;
    
    PhotoCollection photos;
    
    // Facebook
 	private static String APP_ID = "YOUR_FACEBOOK_APP_ID";
 	/**
 	 * Built from APP_ID when the field is initialised, before onCreate runs.
 	 */
 	private Facebook facebook = new Facebook(APP_ID);
 	private AsyncFacebookRunner mAsyncRunner;
 	String FILENAME = "AndroidSSO_data";
 	private SharedPreferences mPrefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_screen_slider);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		fm = new FileManager();
		viewPager = (ViewPager) findViewById(R.id.pager);
		back =(ImageView) findViewById(R.id.back);
        forward =(ImageView) findViewById(R.id.forward);
		share = (ImageView) findViewById(R.id.btn_share);
		label = (TextView) findViewById(R.id.txt_position);
		fb_btn = (ImageView) findViewById(R.id.fb_share);
		
		Intent i = getIntent();
        // Falls back to the first photo when the extra is absent.
        position = i.getIntExtra("position", 0);
        System.out.println(position);
        
        // The "foto" extra must be present and must be a PhotoCollection. Every line below
        // dereferences photos.
        photos = (PhotoCollection) i.getSerializableExtra("foto");
        adapter = new ImageFullScreenAdapter(FullScreenViewerActivity.this, photos.getAssets());
        viewPager.setAdapter(adapter);
        // getSize returns a String that must parse as an int. When it equals the photo count, for
        // example "5" for five photos, every page stays loaded on both sides of the current one.
        viewPager.setOffscreenPageLimit(Integer.parseInt(photos.getSize()));
        viewPager.setCurrentItem(position,true);
        
        // Position 0 of five photos shows "Foto 1 di 5".
        label.setText("Foto "+(position+1)+" di "+photos.getAssets().size());
        
        // With a single photo, 0+1 equals 1 and position equals 0, so both arrows are hidden.
        if(position+1==photos.getAssets().size())
        	forward.setVisibility(View.INVISIBLE);
        else
        	forward.setVisibility(View.VISIBLE);
        
        if(position==0)
        	back.setVisibility(View.INVISIBLE);
        else
        	back.setVisibility(View.VISIBLE);
		
		share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View share) {
				
				try{

					Bitmap bitmap = adapter.getSelectedBitmapForSave(position);
					
					// ACTION_SEND is given a file Uri, so the bitmap is written to disk first.
					// After an IOException saveInPicture shows the toast, saved_complete is false
					// and nothing is shared. Any other exception ends in the same toast.
					saveInPicture(bitmap);

					if(saved_complete == true){
						
						Intent share_picture = new Intent(android.content.Intent.ACTION_SEND);
						share_picture.setType("image/*");
						share_picture.putExtra(android.content.Intent.EXTRA_TEXT, "Immagine pubblicata tramite : "+getResources().getString(R.string.app_name)+" \n\n");
						share_picture.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sh_file));

						startActivity(Intent.createChooser(share_picture, "Condividi con:"));

					}

				}catch(Exception e){
					
					Toast.makeText(getApplicationContext(), "Impossibile condividere i contenuti...", Toast.LENGTH_SHORT).show();
					
				}

			}
		});
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View back) {
					// The back arrow is invisible on page 0 and so gets no clicks there. The step
					// therefore only runs from page 1 onward, and forward works the same way at
					// the last page.
					viewPager.setCurrentItem((viewPager.getCurrentItem()-1), true);
				
			}
		});
		
		forward.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View forward) {
				
				viewPager.setCurrentItem((viewPager.getCurrentItem()+1), true);
				
			}
		});
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				
				// The parameter hides the field of the same name, so the qualified name is needed
				// to store it.
				FullScreenViewerActivity.this.position = position;
				label.setText("Foto "+(position+1)+" di "+photos.getAssets().size());
				
				if(position+1==photos.getAssets().size())
		        	forward.setVisibility(View.INVISIBLE);
		        else
		        	forward.setVisibility(View.VISIBLE);
		        
		        if(position==0)
		        	back.setVisibility(View.INVISIBLE);
		        else
		        	back.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onPageScrolled(int position, float arg1, int arg2) {}
			
			@Override
			public void onPageScrollStateChanged(int position) {}
		});
		
		fb_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View f) {
				
                	loginToFacebook();
			}
		});
		
	}
	
	public void loginToFacebook() {
    	
    	// mPrefs is kept as a field because the authorize callback writes the new token through
    	// it.
    	mPrefs = getPreferences(MODE_PRIVATE);
    	// The token and expiry come from this activity's private preferences. Once both are
    	// restored, a valid session posts at once; otherwise authorization runs and posts.
    	String access_token = mPrefs.getString("access_token", null);
    	long expires = mPrefs.getLong("access_expires", 0);

    	if(access_token != null) {
    		facebook.setAccessToken(access_token);
    	}
    	if(expires != 0) {
    		facebook.setAccessExpires(expires);
    	}
    	
    	// Without a valid session, the SDK authorizes with these permissions. Only onComplete
    	// continues: it saves the token and its expiry, then posts. Cancel and errors do nothing.
    	if(!facebook.isSessionValid()) {
    			facebook.authorize(FullScreenViewerActivity.this, 
    				new String[] {
    						"email",
    						"publish_stream",
    						"read_stream", 
    						"offline_access"
    				},
    				new Facebook.DialogListener() {
    		    			@Override
    		    			public void onCancel() {			
    					}
    			
					@Override
					public void onComplete(Bundle values) {
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putString("access_token", facebook.getAccessToken());
						editor.putLong("access_expires", facebook.getAccessExpires());
						editor.commit();
						postToWall();
					}

					@Override
					public void onError(DialogError error) {
					}

					@Override
					public void onFacebookError(FacebookError fberror) {
					}
				});   
		    } else {
    		postToWall();
		    }
	}
	    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the login result back to the SDK, which then calls the DialogListener passed to
		// authorize.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
	 
	/**
	 * Every dialog callback is empty, so the user gets no message whether the post succeeds or
	 * fails.
	 */
	public void postToWall() {
			
		Bundle parameters = new Bundle();   
		// This posts the photo shown now, not the one the viewer opened on.
		parameters.putString("picture", photos.getAssets().get(viewPager.getCurrentItem()).getFullsizeUrl());
		parameters.putString("method", "photos.upload");
		
		facebook.dialog(FullScreenViewerActivity.this, "stream.publish", parameters,
	    new Facebook.DialogListener() {
			@Override
			public void onFacebookError(FacebookError e) {}
						
			@Override
			public void onError(DialogError e) {}
						
			@Override
			public void onComplete(Bundle values) {}
						
			@Override
			public void onCancel() {}
		});
			
	}
	
	private void saveInPicture(Bitmap bitmap){
		
		try {
				// The name is the current time in whole seconds, so 1,000,500 ms gives
				// "1000.jpeg". Two saves within one second use the same name, and the stream
				// overwrites the earlier file.
				File saved = new File(fm.getOrCreatePictureDirectory(getResources().getString(R.string.app_name)), ""+(new Date().getTime()/1000L)+".jpeg");
		        saved.createNewFile();
		        
		        FileOutputStream ostream = new FileOutputStream(saved);
		        // Writes JPEG at quality 90 of 100.
		        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, ostream);
		        
		        // The stream is closed before the scan so the scanner sees the complete file.
		        ostream.close();
		        
		        // Tell the media scanner about the new file so that it is
		        // immediately available to the user.
		        MediaScannerConnection.scanFile(FullScreenViewerActivity.this,
		                new String[] { saved.toString() }, null,
		                null);

		        sh_file = saved;
		        // The share click starts ACTION_SEND only while this is true.
		        saved_complete = true;
        	}
        	
		    catch (IOException e1) {
		    		saved_complete = false;
		    		Toast.makeText(getApplicationContext(), "Impossibile condividere i contenuti...", Toast.LENGTH_SHORT).show();
		    }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		
			case android.R.id.home:
	
				// Up navigation just closes the viewer, and the call then still falls through to
				// the superclass.
				FullScreenViewerActivity.this.finish();
				break;
	
		}
		
		return super.onOptionsItemSelected(item);
	}
	
}
