/*
 * Shows one service passed in the launching intent: its title, photo and description, each hidden
 * when empty. When the photo finishes loading, its bitmap is written once as a JPEG to the app's
 * picture directory, which sets sh_file and saved_complete. The share button attaches that file to
 * an ACTION_SEND chooser and does nothing before the file exists. The Facebook button reuses a
 * stored session or authorizes, then opens a publish dialog with the service's photo URL and text.
 * Authorization results come back through onActivityResult, which must forward them to the
 * Facebook object.
 */
package it.cysatro.platform.bitonto.avtivities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.cysatro.platform.bitonto.R;
import it.cysatro.platform.bitonto.models.Service;
import it.cysatro.platform.bitonto.utils.ConnectionChecker;
import it.cysatro.platform.bitonto.utils.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class ServiceDetailActivity extends ActionBarActivity {
	RelativeLayout btn_back;
	/**
	 * Built when the activity is constructed. APP_ID is static, so it already has its value here
	 * even though it is declared further down.
	 */
	private Facebook facebook = new Facebook(APP_ID);
	private AsyncFacebookRunner mAsyncRunner;
	String FILENAME = "AndroidSSO_data";
	/**
	 * Assigned in loginToFacebook and read again by the authorization callback to store the new
	 * token.
	 */
	private SharedPreferences mPrefs;

	ImageView fb_btn;
	ImageView btn_share;
	Animation slide_down;
	
	DisplayImageOptions options;
	
	FileManager fm;
	
	Service servizio;
	/**
	 * Guards both saving and sharing. It stays false until saveInPicture succeeds and is set back
	 * to false when a load fails or is cancelled. Once it is true, a later completion does not
	 * write a second file.
	 */
	boolean saved_complete;
	
	/**
	 * The JPEG written by saveInPicture; it only has meaning while saved_complete is true.
	 */
	File sh_file;
	
	ImageView image_full;
	TextView title;
	TextView description;
	
	RelativeLayout titleArea;
	RelativeLayout imageArea;
	RelativeLayout descriptionArea;
	
	ConnectionChecker ck;
	private static String APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.servizi_detail_activity);
		
		// Up navigation arrives in onOptionsItemSelected as android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		// This custom action bar view holds the two share buttons that are looked up at the end of
		// onCreate.
		getSupportActionBar().setCustomView(R.layout.ab_download_form);
	    getSupportActionBar().setDisplayShowCustomEnabled(true); 
	    
	    ck = new ConnectionChecker(this);
	    fm = new FileManager();
	    
	    saved_complete = false;
	    
	    slide_down = AnimationUtils.loadAnimation(this, R.anim.slide_down);
	    slide_down.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The image area shows as soon as the slide-down starts.
				imageArea.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {	
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
	    
	    // Images are cached in memory and on disk and decoded as RGB_565, which uses two bytes per
	    // pixel instead of four for ARGB_8888. They are scaled exactly to the view and faded in
	    // over 600 ms.
	    options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(false)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.displayer(new FadeInBitmapDisplayer(600))
		.build();
	    
	    titleArea = (RelativeLayout)findViewById(R.id.title_shadow);
	    imageArea = (RelativeLayout)findViewById(R.id.image_shadow);
	    descriptionArea = (RelativeLayout)findViewById(R.id.description_shadow);
	    
	    title = (TextView)findViewById(R.id.service_detatail_title_txt);
	    title.setTypeface(Splash.HELVETICA_BOLD);
	    
	    description = (TextView)findViewById(R.id.servizi_detail_description_txt);
	    description.setTypeface(Splash.HELVETICA_REGULAR);
	    
	    image_full = (ImageView)findViewById(R.id.servizi_detail_image_full);
		
		// The caller must put a Service under "service_item", because the lookups below
		// dereference it directly.
		servizio = (Service) getIntent().getSerializableExtra("service_item");
		
		// A title equal to "null" in any letter case is treated as missing, the same as null or
		// empty.
		if (servizio.getTitle()!= null && !servizio.getTitle().equalsIgnoreCase("") && !servizio.getTitle().equalsIgnoreCase("null")) {
			title.setText(servizio.getTitle());
		} else {
			titleArea.setVisibility(View.GONE);
		}
				
		// With no photo URL nothing is loaded, so saved_complete stays false and the share button
		// never acts.
		if (servizio.getPhotoUrl()!= null && !servizio.getPhotoUrl().equalsIgnoreCase("")) {
		ImageLoader.getInstance().displayImage(servizio.getPhotoUrl(), image_full, options, new ImageLoadingListener(){

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				saved_complete = false;
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				// Saving only while no file has been written keeps a repeated completion from
				// producing another file.
				if (!saved_complete) {
					saveInPicture(loadedImage);
				} 
				imageArea.setVisibility(View.VISIBLE);
				imageArea.startAnimation(slide_down);

			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				saved_complete = false;
				// A failed load hides the image area, and sharing stays disabled.
				imageArea.setVisibility(View.GONE);
				
			}

			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

		});
		} else {
			imageArea.setVisibility(View.GONE);
		}
		
		// The description is compared directly, so a Service reaching this point must carry a
		// non-null description.
		if (!servizio.getDescription().equalsIgnoreCase("")) {
			description.setText(servizio.getDescription());
		} else {
			descriptionArea.setVisibility(View.GONE);
		}
		fb_btn = (ImageView)getSupportActionBar().getCustomView().findViewById(R.id.fb_share);
		btn_share = (ImageView)getSupportActionBar().getCustomView().findViewById(R.id.ab_btn_share);
		fb_btn.setVisibility(View.VISIBLE);
		btn_share.setVisibility(View.VISIBLE);
		btn_share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Sharing needs the photo saved by saveInPicture, which sets sh_file. Until then
				// the button does nothing.
				if (!saved_complete) return;
				
				Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
		        targetedShare.setType("image/*");
		        // The shared text is the fixed prefix and the app name, followed by the title and
		        // the description, separated by blank lines.
		        targetedShare.putExtra(Intent.EXTRA_TEXT, "Servizio sponsorizzata tramite : "+ getResources().getString(R.string.app_name)+"\n\n"+servizio.getTitle() +"\n\n"+ servizio.getDescription());
		        targetedShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sh_file));
		        startActivity(Intent.createChooser(targetedShare, "Condividi con:"));			
			}
		});
		
		fb_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginToFacebook();
			}
		});
		
	}
	
    /**
     * Reuses a token and expiry stored in this activity's private preferences. A valid session
     * posts at once. Authorization runs only when the session is not valid, and it posts after
     * storing the new token.
     */
    public void loginToFacebook() {
    	 
        mPrefs = getPreferences(MODE_PRIVATE);
        String access_token = mPrefs.getString("access_token", null);
        long expires = mPrefs.getLong("access_expires", 0);
 
        // A missing key leaves the Facebook object's current token or expiry untouched. A null
        // token and a 0 expiry both mean that nothing was stored.
        if (access_token != null) {
            facebook.setAccessToken(access_token);
        }
 
        if (expires != 0) {
            facebook.setAccessExpires(expires);
        }
 
        // Cancel, dialog errors and Facebook errors all do nothing, so no post follows them.
        if (!facebook.isSessionValid()) {
            facebook.authorize(this,
                    new String[] { "email", "publish_stream","read_stream", "offline_access" },
                    new Facebook.DialogListener() {
                        @Override
                        public void onCancel() {
                        }
 
                        @Override
                        public void onComplete(Bundle values) {
                            // Store the new access token and its expiry in the preferences
                            SharedPreferences.Editor editor = mPrefs.edit();
                            editor.putString("access_token",
                                    facebook.getAccessToken());
                            editor.putLong("access_expires",
                                    facebook.getAccessExpires());
                            // commit writes synchronously, so the token is stored before the post
                            // dialog opens.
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
        // Completes the single sign-on flow started by facebook.authorize, which reports through
        // this activity result. Without this forwarding, the listener given to authorize does not
        // learn of the result.
        facebook.authorizeCallback(requestCode, resultCode, data);
    }
 
    /**
     * Opens the "stream.publish" dialog with the service's remote photo URL, title and
     * description, plus the def_site link. The saved local file is not used here. Every listener
     * method is empty, so the dialog's outcome is ignored.
     */
    public void postToWall() {

		Bundle b = new Bundle();
		b.putString("picture",servizio.getPhotoUrl());
		b.putString("method", "photos.upload");
		b.putString("description",servizio.getDescription());
		b.putString("name", servizio.getTitle());
		b.putString("link", getResources().getString(R.string.def_site));
		facebook.dialog(this, "stream.publish",b, new Facebook.DialogListener() {
			@Override
			public void onFacebookError(FacebookError e) {
			}

			@Override
			public void onError(DialogError e) {
			}

			@Override
			public void onComplete(Bundle values) {
			}

			@Override
			public void onCancel() {
			}
		});
	}
    
  
    /**
     * Writes the loaded bitmap as a JPEG into the app's picture directory. On IOException, sh_file
     * and saved_complete are left as they were and a toast says that sharing is not possible.
     */
    private void saveInPicture(Bitmap bitmap) {
		File file_temp = null;
		
		try {
			// The directory comes from FileManager, keyed by the app_name string.
			File path = fm.getOrCreatePictureDirectory(getResources().getString(R.string.app_name));
			// The name is the current time in whole seconds: a getTime() of 12,345,678 ms gives
			// "12345.jpeg". Two saves within the same second get the same name.
			file_temp = new File(path, (new Date().getTime()/ 1000) + ".jpeg");
			
			// If the file already exists, createNewFile returns false and the stream below
			// overwrites it.
			file_temp.createNewFile();
			
			FileOutputStream ostream = new FileOutputStream(file_temp);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, ostream);
			
			ostream.close();

			String[] paths = { file_temp.toString() };

			// Asks the media scanner to index the new file so that gallery apps list it. The scan
			// runs asynchronously and has no callback.
			MediaScannerConnection.scanFile(this, paths, null, null);
			// These two are set only after the file has been written and closed, so a failure
			// anywhere above leaves sharing disabled.
			sh_file = file_temp;
			saved_complete = true;
			
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), "Impossibile condividere i contenuti...", Toast.LENGTH_SHORT).show();
		}
	}
    
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		}

		// The home item is still passed to the superclass after finish, and its result is
		// returned.
		return super.onOptionsItemSelected(item);

	}
}
