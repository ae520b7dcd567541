/*
 * Builds the app's main screen: a ten-tab ViewPager whose fragments NavigationAdapter creates by
 * position, a TabPageIndicator over it, the Universal Image Loader singleton, and action-bar
 * controls whose visibility follows the selected tab. At start it checks Google Play Services and,
 * when no registration ID is stored for the current app version, asks the user to consent to push
 * notifications. Consent runs registerInBackground, refusal stores "not_allowed". The ID and the
 * app version code are kept together in the private "GCMShared" preferences, written by
 * storeRegistrationId and read by getRegistrationId. The popups pop_up and pop_up_sedi are shared
 * between this activity and the Vetrina and Sedi fragments.
 */
package it.cysatro.platform.bitonto;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LargestLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.TabPageIndicator;

import it.cysatro.platform.bitonto.avtivities.DocumentiActivity;
import it.cysatro.platform.bitonto.avtivities.EventiActivity;
import it.cysatro.platform.bitonto.avtivities.GalleryActivity;
import it.cysatro.platform.bitonto.avtivities.InfoActivity;
import it.cysatro.platform.bitonto.avtivities.NewsActivity;
import it.cysatro.platform.bitonto.avtivities.SediActivity;
import it.cysatro.platform.bitonto.avtivities.ServiziActivity;
import it.cysatro.platform.bitonto.avtivities.StaffActivity;
import it.cysatro.platform.bitonto.avtivities.VetrinaActivity;
import it.cysatro.platform.bitonto.avtivities.VideoActivity;
import it.cysatro.platform.bitonto.gcm.ServerUtilities;
import it.cysatro.platform.bitonto.gcm.UUIDGenerator;
import it.cysatro.platform.bitonto.utils.FileManager;
import it.cysatro.platform.bitonto.widgets.Popup;
import it.cysatro.platform.bitonto.widgets.PopupItem;
import it.cysatro.platform.bitonto.widgets.PopupSedi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends ActionBarActivity {
	
	/**
	 * The activity itself, handed to every tab fragment and to the preference and GCM helpers.
	 */
	Context ctx = this ; 
	
	/**
	 * Filter popup shared with the Vetrina tab (position 1); its first entry is "all", added in
	 * onCreate.
	 */
	Popup pop_up ;
	PopupItem all ;
	
	/**
	 * Popup shared with the Sedi tab (position 3) and hidden whenever another tab is selected.
	 */
	PopupSedi pop_up_sedi;
	
	SharedPreferences prefs;
	/**
	 * Private preferences file holding the registration ID and the app version it was stored
	 * under.
	 */
	private static final String SharedPrefName="GCMShared";
	/**
	 * Holds either a real registration ID or "not_allowed" after the user declines.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Version code saved next to the ID; a mismatch makes getRegistrationId report no
	 * registration.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Request code handed to the Play Services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000 ; 
	
	/**
	 * Tab titles indexed by pager position; getCount returns its length, 10, so its order must
	 * match the getItem switch and ICONS.
	 */
	private static final String[] CONTENT = new String[] { "Home", "Vetrina", "News", "Mappa",
			"Comune.info", "Comune.doc", "Servizi Utili", "Eventi", "Galleria", "Video" };

	/**
	 * Tab icons in the same order as CONTENT; getIconResId indexes it without a modulo, so it must
	 * be at least as long as CONTENT.
	 */
	private static final int[] ICONS = new int[] {
			R.drawable.tab_info_ic,
			R.drawable.tab_vetrina_ic,
			R.drawable.tab_news_ic,
			R.drawable.tab_sedi_ic,
			R.drawable.tab_staff_ic,
			R.drawable.tab_documenti_ic,
			R.drawable.tab_servizi_ic,
			R.drawable.tab_eventi_ic,
			R.drawable.tab_gallery_ic,
			R.drawable.tab_video_ic
	};
	
	GoogleCloudMessaging gcm;
	/**
	 * Current registration ID; the background task writes it from its worker thread.
	 */
	String regid;
	
	ImageButton show_pop_up ;
	ImageButton show_pop_up_sedi;
	LinearLayout download_area ;
	LinearLayout sedi_actions ;
	RelativeLayout filter_area ;
	/**
	 * Used by onBackPressed to find the picture directory it empties.
	 */
	FileManager fm ;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The tabs' fragments take their context, action bar and popup from NavigationAdapter's
		// constructors, so none is restored from the saved state: the pager builds them again.
		super.onCreate(null);
		setContentView(R.layout.activity_main);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		// The custom view must be set here because the action-bar views below are looked up inside
		// getCustomView().
		getSupportActionBar().setCustomView(R.layout.ab_download_form);

		fm = new FileManager();
		
		prefs = getSharedPreferences(SharedPrefName,MODE_PRIVATE);

		// controllo se è installato Google Play Services
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = getRegistrationId(ctx);

			// Empty means nothing stored or a version change; "not_allowed" is non-empty, so a
			// refusal suppresses this dialog until the version code changes.
			if (regid.isEmpty()) {
				  
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(R.drawable.ic_launcher)
				       .setTitle("Registrazione notifiche")
				       .setMessage("L'applicazione "+getResources().getString(R.string.app_name).toUpperCase()+" vuole tenerti aggiornato inviandoti delle notifiche.\n Acconsenti il servizio???")
				       .setPositiveButton("Acconsento", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   registerInBackground();
				           }
				       })
				       .setNegativeButton("No, grazie", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int which) {
				            regid = "not_allowed" ;

				            // Stored with the current version code, so the refusal lasts only for
				            // this app version.
				            storeRegistrationId(ctx, regid);
				    		
				            dialog.dismiss();
				            // Unregisters only when GCMRegistrar reports this device as registered
				            // on the server.
				            if(GCMRegistrar.isRegisteredOnServer(getApplicationContext()))
				            {
				            	GCMRegistrar.unregister(getApplicationContext());
				           
				            }
				          
				           }
				       });
				  
				    AlertDialog b = builder.create();
				    b.show();
			}
		} else {
			Log.i("GCMalert", "No valid Google Play Services APK found.");
		}
		
		
		FragmentPagerAdapter adapter = new NavigationAdapter(getSupportFragmentManager());

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		// A limit of 10 exceeds the 9 other pages, so every tab's fragment stays alive once
		// created.
		pager.setOffscreenPageLimit(10);

		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		
		// Max available VM memory, in kilobytes.
         final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
 
         // Use 1/8th of the available memory for this memory cache.
         final int cacheSize = maxMemory / 8;
         
         File cacheDir = StorageUtils.getCacheDirectory(this);
         int maxSize = 50 * 1024 * 1024; // 50MB
         
         // The disc cache is capped twice, at 50 MB (52,428,800 bytes) and at 200 files; the
         // memory cache gets cacheSize, e.g. 8192 for a 64 MB heap (65536 / 8).
         ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
         .discCache(new TotalSizeLimitedDiscCache(cacheDir, maxSize))
         .discCacheSize(maxSize)
         .discCacheFileCount(200)
         .memoryCache(new LargestLimitedMemoryCache(cacheSize))
         .denyCacheImageMultipleSizesInMemory()
         .build();
         
         // Runs once in onCreate, so fragments calling ImageLoader.getInstance() use this
         // configuration.
         ImageLoader.getInstance().init(config);
		
		
		// Both popups are built on the application context rather than the activity.
		pop_up = new Popup(ctx.getApplicationContext());
		all = new PopupItem(0, "Tutti", true);
		pop_up.addItem(all);
		
		pop_up_sedi = new PopupSedi(ctx.getApplicationContext()) ; 
		
		filter_area = (RelativeLayout)getSupportActionBar().getCustomView().findViewById(R.id.filter_area) ;
		show_pop_up = (ImageButton)getSupportActionBar().getCustomView().findViewById(R.id.img_btn_filter) ;
		show_pop_up_sedi = (ImageButton)getSupportActionBar().getCustomView().findViewById(R.id.img_btn_filter_sedi) ;
		download_area = (LinearLayout)getSupportActionBar().getCustomView().findViewById(R.id.download_area) ;
		sedi_actions = (LinearLayout)getSupportActionBar().getCustomView().findViewById(R.id.sedi_tools) ;
		
		// The listener goes on the indicator, not the pager, because TabPageIndicator.setViewPager
		// makes the indicator the pager's listener and it forwards events to this one.
		indicator.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Sedi tab: hide the Vetrina filter and show the Sedi tools; the download area is
				// hidden only while DocumentiActivity reports a download in progress.
				if(position==3){
					pop_up.noShow();
					show_pop_up.setSelected(false);
					sedi_actions.setVisibility(View.VISIBLE);
					if(DocumentiActivity.stiamo_scaricando){
						download_area.setVisibility(View.INVISIBLE);
					}
					filter_area.setVisibility(View.INVISIBLE);
				}
				else if(position==1){
					pop_up_sedi.noShow();
					show_pop_up_sedi.setSelected(false);
					if(DocumentiActivity.stiamo_scaricando){
						download_area.setVisibility(View.INVISIBLE);
					}
					sedi_actions.setVisibility(View.INVISIBLE);
					filter_area.setVisibility(View.VISIBLE);
					
					// The filter button gets a click handler only once this tab has been selected,
					// and each selection replaces it with a new one.
					show_pop_up.setOnClickListener(new View.OnClickListener() {
						
						@SuppressLint("NewApi")
						@Override
						public void onClick(View v) {
							// The button's selected state records whether the popup is open, so
							// each click toggles both together.
							if(show_pop_up.isSelected())
								{
									show_pop_up.setSelected(false);
									pop_up.noShow();
								}
							else
								{
								show_pop_up.setSelected(true);
								pop_up.show(show_pop_up);
								}
						}
					});
					
				}
				else
				{
					// Any other tab: the download area comes back only during a download, and both
					// popups and their buttons are reset.
					if(DocumentiActivity.stiamo_scaricando){
					download_area.setVisibility(View.VISIBLE);
					}
					sedi_actions.setVisibility(View.INVISIBLE);
					filter_area.setVisibility(View.INVISIBLE);
					pop_up.noShow();
					pop_up_sedi.noShow();
					show_pop_up_sedi.setSelected(false);
					show_pop_up.setSelected(false);
					
				}
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
	}
	
	 @Override
	    public void onBackPressed() {
	    	
	    	// Deletes every file in the app-named picture directory, then the directory, which
	    	// File.delete removes only once it is empty, then finishes without calling super.
	    	File share_dir = fm.getOrCreatePictureDirectory(getResources().getString(R.string.app_name));
    		File[] downloaded = share_dir.listFiles(); 
    		for(int i = 0; i<downloaded.length; i++){
    			System.out.println(downloaded[i].getName());
    			downloaded[i].delete();
    		}
    		share_dir.delete();
    		finish();
	    	
	    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rechecks on each resume; an unrecoverable result finishes the activity.
		checkPlayServices() ;
	}

	
	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		// Cancels a pending registration and interrupts its worker so it does not outlive the
		// activity.
		if (mRegisterTask != null) {
	           mRegisterTask.cancel(true);
	      }
		// Any exception from GCMRegistrar.onDestroy is swallowed so super.onDestroy always runs.
		try {
			GCMRegistrar.onDestroy(getApplicationContext());
		} catch (Exception e) {
		}
		
		super.onDestroy();
	}
	/**
	 * Returns true only on SUCCESS; a recoverable error shows the Play Services dialog and an
	 * unrecoverable one finishes the activity, both returning false.
	 */
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil
	            .isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            Log.i("PLAY SERVICES", "Dispositivo non supportato");
	            finish();
	        }
	        return false;
	    }
	    return true;
	}
	
	private String getRegistrationId(Context context) {
		
	    SharedPreferences prefs = getGCMPreferences(context);
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.isEmpty()) {
	        Log.i("GCMalert", "Nessuna registrazione trovata.");
	        return "";
	    }
	    // Check if app was updated; if so, it must clear the registration ID
	    // since the existing regID is not guaranteed to work with the new
	    // app version.
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion(context);
	    if (registeredVersion != currentVersion) {
	    	Log.i("GCMalert", "App version changed.");
	        return "";
	    }
	    return registrationId;
	}
	
	/**
	 * Opens the same "GCMShared" file on the activity itself, not on the passed context.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
	    return getSharedPreferences(SharedPrefName,MODE_PRIVATE);
	}
	
	/**
	 * Reads versionCode for this package; NameNotFoundException is wrapped in a RuntimeException.
	 */
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	/**
	 * Kept as a field so onDestroy can cancel the running registration.
	 */
	AsyncTask<Void, Void, String> mRegisterTask;

	/**
	 * gcm.register blocks, so registration runs on an AsyncTask. The order is register, post to
	 * the backend, then persist. An IOException from register or from the post skips the store, so
	 * the dialog reappears on the next launch.
	 */
	private void registerInBackground() {
	    mRegisterTask = new AsyncTask<Void, Void, String>() {
	        @Override
	        protected String doInBackground(Void... params) {
	            String msg = "";
	            try {
	                // gcm is set in onCreate only when Play Services is available, so it is
	                // created here if still null.
	                if (gcm == null) {
	                    gcm = GoogleCloudMessaging.getInstance(ctx);
	                }
	                regid = gcm.register("YOUR_GCM_SENDER_ID");
	                msg = "Device registered";

	                // Send the registration ID to the backend server.
	                sendRegistrationIdToBackend();

	                // Persist the regID - no need to register again.
	                storeRegistrationId(ctx, regid);
	            } catch (IOException ex) {
	                // Failures end here, skipping storeRegistrationId, and the message is only
	                // logged in onPostExecute.
	                msg = "Error :" + ex.getMessage();
	            }
	            return msg;
	        }

	        @Override
	        protected void onPostExecute(String msg) {
	        	 // Runs on the UI thread after doInBackground, logging the success or error text.
	        	 Log.d("GCMalert", msg + "\n");
	        }
	    }.execute(null, null, null);
	}

	/**
	 * Posts four fields for this device; e.g. API level 19 is sent as "19". Any exception is
	 * rethrown as IOException so registerInBackground's catch skips storing the ID.
	 */
	private void sendRegistrationIdToBackend() throws IOException {
		
		String api_level = String.valueOf(android.os.Build.VERSION.SDK_INT);
		String device_model = String.valueOf(android.os.Build.MODEL);
		
		List<NameValuePair> params = new ArrayList <NameValuePair>();
		params.add(new BasicNameValuePair("registration_id", regid));	
		// Device identifier from UUIDGenerator for this context.
		params.add(new BasicNameValuePair("device_id", UUIDGenerator.getUniquePsuedoID(ctx)));
		params.add(new BasicNameValuePair("android_version", api_level));
		
		params.add(new BasicNameValuePair("device_model", device_model));
	
		try {
		
			ServerUtilities.post("http://push.example/api/v1/YOUR_APP_KEY/gcm_devices",	params ) ;
		
			Log.d("CHIAMATE HTTP","faccio una post al server remoto");

		} catch (Exception e) {
			e.printStackTrace();
			Log.d("GCMalert","Registrazione al server REMOTO non riuscita");
			throw new IOException(e);
		}

	}
	
	/**
	 * Writes the ID and the current version code together; commit is synchronous and runs on the
	 * worker thread from registration but on the UI thread from the refusal path.
	 */
	private void storeRegistrationId(Context context, String regId) {
		 
	    SharedPreferences prefs = getGCMPreferences(context);
	    int appVersion = getAppVersion(context);
	    Log.i("GCMalert", "Saving regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    editor.commit();
	
	}
	
	      /**
	   	 * Classe che gestisce la creazione della view, il suo titolo e il suo pool di contenuto.
	   	 * Serve per il menu' a scorrimento.
	   	 */
		class NavigationAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
		
		/**
		 * Costruttore
		 * @param fm
		 */
		public NavigationAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			
			Fragment frag ;
			
			// Positions 0–9 map to the ten tabs in CONTENT order; since getCount is 10, the pager
			// never requests the default case.
			switch (position) {
			case 0: 
				
				frag = new InfoActivity(ctx);
				break;
			case 1: 
				
				// Gets the same pop_up that onPageSelected opens and closes for position 1.
				frag = new VetrinaActivity(ctx,getSupportActionBar(),pop_up);
				break;
			case 2: 
				
				frag = new NewsActivity(ctx);
				break;
			case 3: 
				
				// Gets pop_up_sedi, which onPageSelected closes when leaving this tab.
				frag = new SediActivity(ctx,getSupportActionBar(),pop_up_sedi);
				break;
			case 4: 
				
				frag = new StaffActivity(ctx);
				break;
			case 5: 
				
				// DocumentiActivity's static stiamo_scaricando decides whether page changes show
				// or hide the download area.
				frag = new DocumentiActivity(ctx,getSupportActionBar());
				break;
			case 6: 
				
				frag = new ServiziActivity(ctx);
				break;
				
			case 7: 
					
				frag = new EventiActivity(ctx);
				break;
				
			case 8: 
				
				frag = new GalleryActivity(ctx);
				break;
				
			case 9: 
				
				frag = new VideoActivity(ctx);
				break;

			default:

				frag =  TestFragment.newInstance(CONTENT[position % CONTENT.length]);
				break;
			}
				
			return frag;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside CONTENT, and titles are upper-cased for the tab
			// strip.
			return CONTENT[position % CONTENT.length].toUpperCase();
		}
		
		@Override
		public int getIconResId(int index) {
			// No modulo here: index must be below ICONS.length.
			return ICONS[index];
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}
	}

}
