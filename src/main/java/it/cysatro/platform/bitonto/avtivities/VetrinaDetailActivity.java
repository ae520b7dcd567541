/*
 * Shows one product passed in by the starting intent and lets the user share it. onCreate fills
 * the title, price, description and cover image, hiding any part whose value is missing. When the
 * cover finishes loading, saveInPicture writes it to a JPEG and sets sh_file and saved_complete,
 * which the share button reads to attach that file to a send chooser. The Facebook button runs
 * loginToFacebook, which reuses or obtains a session and then calls postToWall; onActivityResult
 * hands results back to the Facebook object so authorization can finish.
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
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.cysatro.platform.bitonto.R;
import it.cysatro.platform.bitonto.models.Product;
import it.cysatro.platform.bitonto.utils.ConnectionChecker;
import it.cysatro.platform.bitonto.utils.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class VetrinaDetailActivity extends ActionBarActivity {

	DisplayImageOptions options;
	/**
	 * True only after saveInPicture has written the cover; load failure or cancellation resets it
	 * to false, and the share button does nothing while it is false.
	 */
	boolean saved_complete;
	FileManager fileManager;
	Product product;
	ImageView img;
	TextView title, description,price;
	ImageView fb_btn, btn_share, image_full;
	RelativeLayout mailBtn;
	RelativeLayout imageArea;
	RelativeLayout titleArea;
	RelativeLayout descriptionArea;
	/**
	 * The JPEG written by saveInPicture, attached as EXTRA_STREAM when sharing.
	 */
	File sh_file;
	ConnectionChecker connectionChecker;
	Animation slide_down;
	String FILENAME = "AndroidSSO_data";
	private static String APP_ID = "YOUR_FACEBOOK_APP_ID"; // Replace your App ID
	private SharedPreferences mPrefs;
	/**
	 * One Facebook instance per activity, so the token set in loginToFacebook is the one
	 * postToWall and authorizeCallback use.
	 */
	private Facebook facebook = new Facebook(APP_ID);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vetrina_detail);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setCustomView(R.layout.ab_download_form);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		connectionChecker = new ConnectionChecker(this);
		fileManager = new FileManager();
		saved_complete = false;

		slide_down = AnimationUtils.loadAnimation(this, R.anim.slide_down);

		// imageArea is made visible when the slide starts, so it is not hidden while it slides in.
		slide_down.setAnimationListener(new AnimationListener() {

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

		// Cached in memory and on disc, so reopening the same cover skips the download. RGB_565
		// takes 2 bytes per pixel instead of 4 for ARGB_8888, and the fade-in runs over 600 ms.
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new FadeInBitmapDisplayer(600)).build();

		titleArea = (RelativeLayout) findViewById(R.id.title_shadow);
		imageArea = (RelativeLayout) findViewById(R.id.image_shadow);
		descriptionArea = (RelativeLayout) findViewById(R.id.description_shadow);
		mailBtn = (RelativeLayout) findViewById(R.id.mail_area);
		// The mail area is disabled here and made invisible at the end of onCreate, so it never
		// reacts.
		mailBtn.setEnabled(false);

		title = (TextView) findViewById(R.id.vetrina_detatail_title_txt);
		title.setTypeface(Splash.HELVETICA_BOLD);
		description = (TextView) findViewById(R.id.vetrina_detail_description_txt);
		description.setTypeface(Splash.HELVETICA_REGULAR);
		price = (TextView) findViewById(R.id.textView1);
		price.setTypeface(Splash.HELVETICA_BOLD);
		img = (ImageView) findViewById(R.id.vetrina_detail_image_full);
		
		// The share icons live in the custom action bar view set just above, so they are found
		// through getCustomView rather than findViewById.
		fb_btn = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.fb_share);
		btn_share = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.ab_btn_share);
		fb_btn.setVisibility(View.VISIBLE);
		btn_share.setVisibility(View.VISIBLE);

		// The starting intent must carry a Product under "product_item"; every block below reads
		// it.
		product = (Product) getIntent().getSerializableExtra("product_item");

		// Name, price and description count as missing when null, empty or the text "null" in any
		// case. The cover check below rejects only null and empty.
		if (product.getName() != null
				&& !product.getName().equalsIgnoreCase("")
				&& !product.getName().equalsIgnoreCase("null")) {
			title.setText(product.getName());
		} else
			titleArea.setVisibility(View.GONE);

		if (product.getCover() != null
				&& !product.getCover().equalsIgnoreCase("")) {
			ImageLoader.getInstance().displayImage(product.getCover(), img,
					options, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							// A failed load leaves nothing to attach, so the flag is cleared and
							// the image area is removed.
							saved_complete = false;
							imageArea.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							// keep a local copy so it can be attached when sharing
							if (!saved_complete)
								saveInPicture(loadedImage);
							imageArea.setVisibility(View.VISIBLE);
							imageArea.startAnimation(slide_down);
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
							saved_complete = false;
						}
					});
		} else
			imageArea.setVisibility(View.GONE);

		if (product.getPrice() != null && !product.getPrice().equalsIgnoreCase("") && !product.getPrice().equalsIgnoreCase("null")) {
			// For example, a price of "20" shows as "20 €".
			price.setText(product.getPrice() + " €");
		} else
			price.setVisibility(View.GONE);

		if (product.getDescription() != null
				&& !product.getDescription().equalsIgnoreCase("")
				&& !product.getDescription().equalsIgnoreCase("null")) {
			description.setText(product.getDescription());
		} else
			descriptionArea.setVisibility(View.INVISIBLE);

		btn_share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Before the cover is saved, or when saving failed, a tap has no effect.
				if (saved_complete) {
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("image/*");
					// A name "Lamp" with price "20" ends the text with "Lamp", the description and
					// "Al prezzo di : 20 €". A null description is added as the word null.
					sendIntent
							.putExtra(
									android.content.Intent.EXTRA_TEXT,
									"Prodotto sponsorizzato tramite : "
											+ getResources().getString(
													R.string.app_name)
											+ "\n\n" + product.getName()
											+ "\n\n"
											+ product.getDescription()
											+ "\n\nAl prezzo di : "
											+ product.getPrice() + " €");
					sendIntent.putExtra(android.content.Intent.EXTRA_STREAM,
							Uri.fromFile(sh_file));
					startActivity(Intent.createChooser(sendIntent,
							"Condividi con:"));
				}
			}
		});
		
		fb_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				loginToFacebook();
			}
		});

		mailBtn.setVisibility(View.INVISIBLE);

	}
	
	public void loginToFacebook() {

		// A stored token is reused and posted with while the session is valid. authorize runs only
		// when it is not, and on success it saves the token and expiry for the next launch.
		mPrefs = getPreferences(MODE_PRIVATE);
		String access_token = mPrefs.getString("access_token", null);
		// 0 is the default when no expiry was stored; such a value is not passed to the Facebook
		// object.
		long expires = mPrefs.getLong("access_expires", 0);

		if (access_token != null) {
			facebook.setAccessToken(access_token);
		}

		if (expires != 0) {
			facebook.setAccessExpires(expires);
		}

		if (!facebook.isSessionValid()) {
			facebook.authorize(this,
					new String[] { "email", "publish_stream",
							"read_stream", "offline_access" },
					new DialogListener() {

						@Override
						public void onCancel() {

						}

						@Override
						public void onComplete(Bundle values) {
							SharedPreferences.Editor editor = mPrefs.edit();
							editor.putString("access_token",
									facebook.getAccessToken());
							editor.putLong("access_expires",
									facebook.getAccessExpires());
							// commit writes synchronously, so the token is stored before
							// postToWall opens its dialog.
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
		// Every result goes to authorizeCallback, so the listener passed to authorize in
		// loginToFacebook gets its onComplete and can save the token.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	public void postToWall() {
		// post on user's wall.
		Bundle params = new Bundle();
		// The picture is sent as the cover URL, not as the saved local file.
		params.putString("picture", product.getCover());
		params.putString("method", "photos.upload");
		params.putString("caption", "al prezzo di "+product.getPrice()
				+ " €");
		params.putString("description", product.getDescription());
		params.putString("name", product.getName());

		// All four listener methods are empty, so whether the post succeeds, fails or is
		// cancelled, nothing else happens.
		facebook.dialog(this, "stream.publish", params, new DialogListener() {

			@Override
			public void onFacebookError(FacebookError fberror) {

			}

			@Override
			public void onError(DialogError error) {

			}

			@Override
			public void onComplete(Bundle values) {

			}

			@Override
			public void onCancel() {

			}
		});
	}

	private void saveInPicture(Bitmap image) {

		try {

			// The name is the current time in whole seconds, e.g. 12345678 ms gives 12345.jpeg.
			// Two saves in the same second reuse that name, and the second overwrites the first.
			File openFile = new File(
					fileManager
							.getOrCreatePictureDirectory(getResources()
									.getString(R.string.app_name)),
					((new Date().getTime()) / 1000) + ".jpeg");
			openFile.createNewFile();

			FileOutputStream file_out = new FileOutputStream(openFile);
			// JPEG at quality 90 out of 100.
			image.compress(Bitmap.CompressFormat.JPEG, 90, file_out);
			file_out.close();

			// Asking the media scanner to index the file makes it appear in gallery apps.
			MediaScannerConnection.scanFile(this,
					new String[] { openFile.toString() }, null, null);

			// The file is stored before the flag is raised, so the share button never sees
			// saved_complete true with sh_file unset. On IOException neither changes and a toast
			// says that sharing is not possible.
			sh_file = openFile;
			saved_complete = true;
		} catch (IOException e) {
			// The toast runs on the application context, since the activity may be finishing.
			Toast.makeText(getApplicationContext(), "Impossibile condividere i contenuti...", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onBackPressed() {

		// finish is called before super.onBackPressed, which also finishes the activity by
		// default.
		this.finish();
		super.onBackPressed();

		return;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// The home id comes from the up arrow enabled in onCreate; tapping it closes this
			// screen.
			this.finish();
			break;
		default:
			break;

		}

		// Every item, handled or not, still goes to the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);

	}

}
