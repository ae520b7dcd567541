/*
 * Shows one News item received in the intent: its title, description, date with an Italian month
 * name, and full image loaded with Universal Image Loader. Once the image loads, it is saved as a
 * JPEG in a picture directory and passed to the media scanner. That saved file, tracked by sh_file
 * and saved_complete, is what the share button sends through a chooser. The Facebook button
 * restores a stored token and expiry, authorizes if the session is not valid, and then opens a
 * stream.publish dialog.
 */
package it.cysatro.platform.bitonto.avtivities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import it.cysatro.platform.bitonto.models.News;
import it.cysatro.platform.bitonto.utils.ConnectionChecker;
import it.cysatro.platform.bitonto.utils.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class NewsDetailActivity extends ActionBarActivity {

	/**
	 * APP_ID is static, so it is initialized before this instance field and the Facebook object
	 * gets its value.
	 */
	private Facebook facebook = new Facebook(APP_ID);
	private static String APP_ID = "YOUR_FACEBOOK_APP_ID"; 
	String FILENAME = "AndroidSSO_data";

	private SharedPreferences mPrefs;

	ConnectionChecker ck;

	TextView title;
	TextView description;
	ImageView image_full;
	RelativeLayout titleArea;
	RelativeLayout descriptionArea;
	LinearLayout imageArea;
	TextView date;

	Animation slide_down;

	ImageView fb_btn;
	ImageView btn_share;
	News n;
	File sh_file;

	FileManager fm;

	public int display_x;
	public int display_y;

	DisplayImageOptions options;

	/**
	 * Becomes true only after saveInPicture has written the file; it gates the share button and
	 * stops a repeated load completion from saving again.
	 */
	boolean saved_complete;

	private AsyncFacebookRunner mAsyncRunner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_news_detail);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setCustomView(R.layout.ab_download_form);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		ck = new ConnectionChecker(this);
		fm = new FileManager();

		saved_complete = false;
		// The animation's start listener makes imageArea visible, so the slide-down is what
		// reveals the image.
		slide_down = AnimationUtils.loadAnimation(this,R.anim.slide_down);
		slide_down.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				imageArea.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});

		WindowManager wm = (WindowManager) 
				getSystemService(Context.WINDOW_SERVICE); 
		Display display = wm.getDefaultDisplay(); 
		// These locals shadow the public fields of the same names; the size is used here only to
		// size image_full.
		int display_x,display_y;
		Point size = new Point();
		// getSize needs API 13 (HONEYCOMB_MR2); older devices use getWidth and getHeight.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) { 	
			display.getSize(size); 
			display_x = size.x; 
			display_y = size.y; 		}
		else
		{
			display_x = display.getWidth(); 
			display_y = display.getHeight(); 
		} 

		// Images are reset before loading and cached in memory and on disk. They are decoded as
		// RGB_565 at two bytes per pixel, scaled exactly, and faded in over 600 ms.
		options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.displayer(new FadeInBitmapDisplayer(600))
		.build();


		titleArea = (RelativeLayout) findViewById(R.id.header_row);
		imageArea = (LinearLayout) findViewById(R.id.image_shadow);
		descriptionArea = (RelativeLayout) findViewById(R.id.description_shadow);

		title = (TextView)findViewById(R.id.txt_title);
		title.setTypeface(Splash.HELVETICA_BOLD);

		description = (TextView)findViewById(R.id.servizi_detail_description_txt);
		description.setTypeface(Splash.HELVETICA_REGULAR);

		image_full = (ImageView)findViewById(R.id.servizi_detail_image_full);
		date = (TextView)findViewById(R.id.textView1);
		date.setTypeface(Splash.HELVETICA_ITALIC);

		fb_btn = (ImageView)(getSupportActionBar().getCustomView().findViewById(R.id.fb_share));
		btn_share = (ImageView)(getSupportActionBar().getCustomView().findViewById(R.id.ab_btn_share));

		// Full width with height width/1.57: a 1080-pixel screen gives 1080/1.57 ≈ 687.9, cast to
		// 687.
		image_full.setLayoutParams(new LinearLayout.LayoutParams(display_x, (int) ((display_x)/(float)(1.57))));
	
		fb_btn.setVisibility(View.VISIBLE);
		btn_share.setVisibility(View.VISIBLE);
		
		// Every getter result below has equalsIgnoreCase called on it, so title, full image,
		// description and date must be non-null strings.
		n = (News)getIntent().getSerializableExtra("news_item");

		if(!(n.getTitle().equalsIgnoreCase("")))
			title.setText(n.getTitle());
		else
			titleArea.setVisibility(View.GONE);

		// An empty path or "missing.png" means there is no image, so the area is hidden and
		// nothing is saved.
		if(!(n.getFullImage().equalsIgnoreCase("")) && !(n.getFullImage().equalsIgnoreCase("missing.png")))
		{
			ImageLoader.getInstance().displayImage(n.getFullImage(), image_full, options, new ImageLoadingListener() {
				
					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						saved_complete = false;
						imageArea.setVisibility(View.GONE);
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						if(!(saved_complete))
							saveInPicture(loadedImage);
						imageArea.setVisibility(View.VISIBLE);
						imageArea.startAnimation(slide_down);
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						saved_complete = false;
					}
				});
		}
			else
				imageArea.setVisibility(View.GONE);

		// INVISIBLE keeps the description's space in the layout, whereas GONE for the other fields
		// removes it.
		if(!(n.getDescription().equalsIgnoreCase("")))
			description.setText(n.getDescription());
		else
			descriptionArea.setVisibility(View.INVISIBLE);
		
		if(!(n.getData().equalsIgnoreCase("")))
			date.setText(setDate(n.getData()));
		else
			date.setVisibility(View.GONE);
		

		btn_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Until the image has been saved, a tap on share does nothing.
				if(saved_complete)
				{
					Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
					targetedShare.setType("image/*");

					targetedShare.putExtra(Intent.EXTRA_TEXT,"News sponsorizzata tramite : " + getResources().getString(R.string.app_name) + "\n\n" + n.getDescription());
					targetedShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sh_file));

					startActivity(Intent.createChooser(targetedShare, "Condividi con:"));	
				}
			}

		});

		fb_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				loginToFacebook();

			}

		});
	}

	public void loginToFacebook() {

		// getPreferences gives a file private to this activity, so tokens stored here are read
		// only through this screen.
		mPrefs = getPreferences(MODE_PRIVATE);
		String access_token = mPrefs.getString("access_token", null);
		long expires = mPrefs.getLong("access_expires", 0);

		// A stored token posts only once its stored expiry is restored and still valid.
		if(access_token != null) {
			facebook.setAccessToken(access_token);
		}

		if(expires != 0) {
			facebook.setAccessExpires(expires);
		}

		// Without a valid session the user is sent through authorization. On success the new token
		// and expiry are stored and the post follows; cancel and errors end silently.
		if(!facebook.isSessionValid()) {

			facebook.authorize(this,
					new String[] {"email", "publish_stream", "read_stream", "offline_access"},
					new Facebook.DialogListener() {

				@Override
				public void onCancel() { }

				@Override
				public void onComplete(Bundle values) {
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putString("access_token", facebook.getAccessToken());
					editor.putLong("access_expires", facebook.getAccessExpires());
					editor.commit();

					postToWall();
				}

				@Override
				public void onError(DialogError error) { }

				@Override
				public void onFacebookError(FacebookError fberror) { }

			});
		} else {
			postToWall();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result so the Facebook SDK can finish the authorization started by
		// authorize.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	public void postToWall() {

		Bundle b = new Bundle();
		// The picture is the remote image URL rather than the saved file; the link comes from the
		// def_site string.
		b.putString("picture", n.getFullImage());
		b.putString("method", "photos.upload");
		b.putString("caption", "in data " + n.getData());
		b.putString("description", n.getDescription());
		b.putString("name", n.getTitle());
		b.putString("link", getResources().getString(R.string.def_site));


		// All four listener methods are empty, so the dialog's outcome is not acted upon.
		facebook.dialog(this, "stream.publish", b,new Facebook.DialogListener(){		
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



	private void saveInPicture(Bitmap bitmap) {

		try {
			File dir = fm.getOrCreatePictureDirectory(getResources().getString(R.string.app_name));
			// The file name is the current time in whole seconds followed by ".jpeg".
			File file = new File(dir, new Date().getTime()/1000 + ".jpeg");
			file.createNewFile();
			FileOutputStream fOut = new FileOutputStream(file);
			// Compresses at JPEG quality 90 into the file before the stream is closed.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
			fOut.close();

			String[] paths = new String[1];
			paths[0] = file.toString();
			// Scanning the file lets gallery and share targets see it.
			MediaScannerConnection.scanFile(this, paths, null, null);

			sh_file = file;
			saved_complete = true;
		}
		catch (IOException e) {
			// On failure sh_file and saved_complete stay unset, so the share button stays inert.
			Toast.makeText(getApplicationContext(), "Impossibile condividere i contenuti...", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Splits on "-" and maps the middle part, "01" to "12", to an Italian month name, keeping the
	 * outer parts in order: "A-03-B" becomes "A Marzo B". Any other middle part returns the input
	 * unchanged, and input with fewer than three parts throws ArrayIndexOutOfBoundsException.
	 */
	public String setDate(String pData)
	{
		String[] data_divisa = pData.split("-");
		if(data_divisa[1].equalsIgnoreCase("01"))
		{
			pData = data_divisa[0] + " Gennaio " + data_divisa[2];
		}
		else if(data_divisa[1].equalsIgnoreCase("02"))
		{
			pData = data_divisa[0] + " Febbraio " + data_divisa[2];
		}
		else if(data_divisa[1].equalsIgnoreCase("03"))
		{
			pData = data_divisa[0] + " Marzo " + data_divisa[2];
		}
		else if(data_divisa[1].equalsIgnoreCase("04"))
		{
			pData = data_divisa[0] + " Aprile " + data_divisa[2];
		}
		else if(data_divisa[1].equalsIgnoreCase("05"))
		{
			pData = data_divisa[0] + " Maggio " + data_divisa[2];
		}
		else if(data_divisa[1].equalsIgnoreCase("06"))
		{
			pData = data_divisa[0] + " Giugno " + data_divisa[2];
		}
		else if(data_divisa[1].equalsIgnoreCase("07"))
		{
			pData = data_divisa[0] + " Luglio " + data_divisa[2];
		}
		else if(data_divisa[1].equalsIgnoreCase("08"))
		{
			pData = data_divisa[0] + " Agosto " + data_divisa[2];
		}
		else if(data_divisa[1].equalsIgnoreCase("09"))
		{
			pData = data_divisa[0] + " Settembre " + data_divisa[2];
		}
		else if(data_divisa[1].equalsIgnoreCase("10"))
		{
			pData = data_divisa[0] + " Ottobre " + data_divisa[2];
		}
		else if(data_divisa[1].equalsIgnoreCase("11"))
		{
			pData = data_divisa[0] + " Novembre " + data_divisa[2];
		}
		else if(data_divisa[1].equalsIgnoreCase("12"))
		{
			pData = data_divisa[0] + " Dicembre " + data_divisa[2];
		}
		return pData;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
		// The action bar's up button closes this screen, returning to the list beneath it.
		case android.R.id.home:
			finish();
			break;
		}
		return (super.onOptionsItemSelected(menuItem));
	}

}
