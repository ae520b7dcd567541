/*
 * Shows one business's profile: cover and logo images, address, opening hours, description,
 * contact links, and a map with its marker, the user's position and an optional driving route. On
 * each resume, init fills the fields from the cached info.json, or from string resources if there
 * is no cache, and then, when online, starts CaricaInfo to fetch fresh data. CaricaInfo parses on
 * a background thread, renders on the UI thread and rewrites the cache. fillGUI ends by calling
 * setMap, so the marker and camera follow the latest coordinates. The car button builds a
 * directions URL, CalcolaPercorso downloads the route, and graficaRisulato draws it as a polyline.
 */
package it.cysatro.platform.bitonto.avtivities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.cysatro.platform.bitonto.R;
import it.cysatro.platform.bitonto.mapUtils.JSONParserMap;
import it.cysatro.platform.bitonto.mapUtils.MyLocationListener;
import it.cysatro.platform.bitonto.utils.ConnectionChecker;
import it.cysatro.platform.bitonto.utils.FileManager;
import it.cysatro.platform.bitonto.utils.JSONParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A support Fragment that keeps the parsed profile in instance fields. The parsers write these
 * fields, fillGUI and the click listeners read them, and setMap and the route code read the
 * coordinates.
 */
public class InfoActivity extends Fragment{
	
	 /**
	  * JSON keys read by both localParsing and serverParsing. Most are top-level keys of the
	  * response object; the groups below are read from nested objects.
	  */
	 public static final String TAG_NAME = "name";
	    /**
	     * Static, so it is shared by every instance. In this class it is assigned only by
	     * serverParsing, so it stays null until a server load parses successfully; the cache and
	     * default paths never set it.
	     */
	    public static String mail=null;
	    public static final String TAG_MUNICIPALITY = "municipality";
	    public static final String TAG_ADDRESS = "address";
	    public static final String TAG_CAP = "cap";
	    public static final String TAG_PROVINCE = "province";
	    public static final String TAG_LATITUDE = "latitude";
	    public static final String TAG_LONGITUDE = "longitude";
	    public static final String TAG_LOGO_URL = "logo_url";
	    public static final String TAG_COVER_URL = "cover_url";
	    public static final String TAG_WEEK_RANGE = "week_range";
	    
	    /**
	     * Keys read inside the nested opening_hour object, which is fetched with
	     * TAG_HOPENING_HOUR.
	     */
	    public static final String TAG_MORNING = "morning";
	    public static final String TAG_EVENING = "evening";
	    public static final String TAG_HOPENING_HOUR = "opening_hour";

	    public static final String TAG_DESCRIPTION = "description";

	    public static final String TAG_PHONE_NUMBER = "phone_number";
	    public static final String TAG_SITE = "site";
	    public static final String TAG_CONCTACT_EMAIL = "contact_email";
	    
	    /**
	     * The facebook and twitter keys are read inside the nested social_networks object.
	     */
	    public static final String TAG_SOCIAL_NETWORKS = "social_networks";
	    public static final String TAG_FACEBOOK = "facebook";
	    public static final String TAG_TWITTER = "twitter";

	    /**
	     * These are boxed and null until loadDefaultGUI or one of the parsers assigns them. setMap
	     * unboxes them into a LatLng, which is why onResume runs init before setMap.
	     */
	    Float latitude, longitude;
	    /**
	     * Profile text fields filled by the parsers. fillGUI renders them, and the click listeners
	     * read them again at click time, so a later refresh changes where a button leads.
	     */
	    String name, municipality, address, cap, descrizione, cover_url, logo_url, opening_hour, week_range,
	            morning, evening, province, contact_email, phone_number, facebook_url, twitter_url,
	            site_url, social_networks;
	    
	    FragmentActivity activity;
	    Context context;
	    ImageView expand_map;

	    private GoogleMap mMap;
	    private Marker markerAzienda;
	    private MyLocationListener mLocationListener;
	    private SupportMapFragment fragment;
	    FileManager fm;ImageView gradient,percorso;
	    ConnectionChecker connectionChecker;
	    /**
	     * Holds the raw JSON text last read from the cache or the server. serverParsing overwrites
	     * it with "errore" on any failure, and CaricaInfo.onPostExecute checks for that marker
	     * before it renders and caches the text.
	     */
	    String info_json;
	    CaricaInfo load_task;
	    JSONObject jsonResult = null;
	    TextView description, descriptionTitle, direzioneTxt, orologioTxt , phoneNumber, mail_txt,site_txt,contatti_label;
	    /**
	     * The user's position, first sampled from MyLocationListener in onCreateView. setMap
	     * compares both values with -999.99 and may refresh them from the listener's last
	     * location.
	     */
	    double lat;
	    double lng;
	    RelativeLayout facebookBtn, twitterBtn, mailBtn, sitoBtn, phone_number_area,map_container,direzione_area,description_area;
	    JSONParser jsonParser = new JSONParser();
	    /**
	     * The route line currently on the map. It is removed before graficaRisulato draws a new
	     * one and whenever setMap refreshes the marker.
	     */
	    private Polyline polylinePercorso;
	    private InputMethodManager inputMethodManager;
	    float descriptionSize = 0,descriptionTitleSize=0;
	    ImageView coverBg,logo,interceptor;
	    LinearLayout social_bar,scrollable_area;
	    ScrollView scrollView ;
	    DisplayImageOptions options;
	    TextView headerTitle;
	    /**
	     * The parsed directions response. CalcolaPercorso.onPostExecute sets it and
	     * graficaRisulato reads it.
	     */
	    private JSONParserMap resultJSON;

	    /**
	     * The marker whose info window is open. The marker click listener uses it to toggle the
	     * window on a second click.
	     */
	    Marker lastOpened;

	    public InfoActivity() {
	    }

	    /**
	     * Every other method reaches resources, system services and the application context
	     * through this context. The no-argument constructor leaves it null.
	     */
	    public InfoActivity(Context ctx) {
	        context = ctx;
	    }

	    @SuppressWarnings("unused")
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        // Requires context to have come from the one-argument constructor and to be a
	        // FragmentActivity, because it is cast below and used for system services.
	        View v = inflater.inflate(R.layout.activity_info, container, false);
	        activity = (FragmentActivity) context;
	        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

	        // The layout's map fragment lands in this fragment's child manager, so it is looked up
	        // there. That is why onDestroy removes it from there.
	        fragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.emergenze_map));
	        // Location is sampled once here; setMap may update lat and lng later if they still
	        // equal -999.99.
	        mLocationListener = new MyLocationListener(context.getApplicationContext());
	        lat = mLocationListener.getLatitude();
	        lng = mLocationListener.getLongitude();
	        map_container = (RelativeLayout)v.findViewById(R.id.map_container);
	      //direzione button
	        direzione_area = (RelativeLayout)v.findViewById(R.id.direzione_area);
	        direzione_area.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Both branches scroll so that the map container's top edge sits at the top of
					// the scroll view. The older path uses the layout position from getTop, and
					// the newer one uses getY, which also includes any translation.
					if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.HONEYCOMB_MR2){
		                int y=map_container.getTop();
		                scrollView.smoothScrollTo(0, y);
		              }else{
		                float y=map_container.getY();
		                scrollView.smoothScrollTo(0, (int)y);
		              }
				}
			});
	        
	        
	        
	        // lets the map receive touches inside the scroll view
	        interceptor = (ImageView)v.findViewById(R.id.interceptor);
	        // Returning false leaves the touch unconsumed, so it still reaches the map beneath.
	        // Only the parent's interception is switched off, and only for the current gesture.
	        interceptor.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					scrollView.requestDisallowInterceptTouchEvent(true);
					return false;
				}
			});
	      
	        // Shared by the two displayImage calls in fillGUI. Images are cached in memory and on
	        // disk, decoded as RGB_565 (two bytes per pixel instead of four for ARGB_8888), scaled
	        // exactly to the view, and faded in over 600 ms.
	        options = new DisplayImageOptions.Builder()
        	.resetViewBeforeLoading(true)
        	.cacheInMemory(true)
        	.cacheOnDisc(true)
        	.bitmapConfig(Bitmap.Config.RGB_565)
        	.imageScaleType(ImageScaleType.EXACTLY).displayer(new FadeInBitmapDisplayer(600))
        	.build();


	        // Used by init to decide whether to fetch from the server, and by the route button to
	        // decide whether to try a route at all.
	        connectionChecker = new ConnectionChecker(context.getApplicationContext());
	        fm = new FileManager();
	        // label
	        direzioneTxt = (TextView) v.findViewById(R.id.direzione_txt);
	        // Typefaces come from static fields of Splash.
	        direzioneTxt.setTypeface(Splash.HELVETICA_BOLD);

	        orologioTxt = (TextView) v.findViewById(R.id.orologio_txt);
	        orologioTxt.setTypeface(Splash.HELVETICA_BOLD);

	        descriptionTitle = (TextView) v.findViewById(R.id.title_txt);
	        descriptionTitle.setTypeface(Splash.HELVETICA_BOLD);

	        description = (TextView) v.findViewById(R.id.descrizione);
	        description.setTypeface(Splash.HELVETICA_REGULAR);
	        
	        phoneNumber = (TextView) v.findViewById(R.id.txt_phone);
	        phoneNumber.setTypeface(Splash.HELVETICA_REGULAR,Typeface.BOLD);
	        

	        mail_txt = (TextView) v.findViewById(R.id.txt_mail);
	        mail_txt.setTypeface(Splash.HELVETICA_REGULAR,Typeface.BOLD);
	        

	        site_txt = (TextView) v.findViewById(R.id.txt_site);
	        site_txt.setTypeface(Splash.HELVETICA_REGULAR,Typeface.BOLD);
	        
	        coverBg = (ImageView)v.findViewById(R.id.img_info_cover);

	        logo = (ImageView) v.findViewById(R.id.logo_space);
	        gradient  = (ImageView)v.findViewById(R.id.imageView1);
	        	
	        scrollView = (ScrollView)v.findViewById(R.id.scrollView1);

	      social_bar = (LinearLayout)v.findViewById(R.id.social_bar);
	        
	       
           //get screen dimensions
	         
	         WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	        Display display = wm.getDefaultDisplay();
	        int cover_size_w = 0;
	        int cover_size_h = 0;
	        @SuppressWarnings("deprecation")

	        // screen size retrocompatibility 
	        
	        Point size=new Point();
	        // Both branches give the cover the full screen width and a height of width / 1.6. For
	        // example, a 1080 px wide screen gives a 1080 x 675 cover; the height read in each
	        // branch is not used.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	            //Code for SDK 13+
	        	display.getSize(size);
	        	int width=size.x;
	            int height=size.y;
	            cover_size_w = width;
	            cover_size_h = (int)(width/1.6f);
	        } else {
	           
	          	int width = display.getWidth();
	          int height = display.getHeight();
	          
	          cover_size_w = width;
	          cover_size_h = (int)(width/1.6f);
	        }
	        // The cover's size is set in code, so its aspect ratio does not depend on the drawable
	        // that gets loaded.
	        coverBg.setLayoutParams(new RelativeLayout.LayoutParams(cover_size_w,cover_size_h));
		   
		  
	        
	        //get scrollable area
	        
	        scrollable_area = (LinearLayout)v.findViewById(R.id.scrollable_area);

	        // The content column starts below the cover but overlaps it by half the gradient's
	        // height. For example, a cover 675 px tall and a gradient 100 px tall give a top
	        // margin of 625. The side margins come from the info_margin integer resource.
	        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
	        		scrollable_area.getLayoutParams().width,
	        		scrollable_area.getLayoutParams().height);
	        layoutParams.setMargins(
	        		getResources().getInteger(R.integer.info_margin),
	        		cover_size_h - gradient.getLayoutParams().height/2,
	        		getResources().getInteger(R.integer.info_margin),
	        		0);
	        scrollable_area.setLayoutParams(layoutParams);
	        
	        
	        //social networks buttons init
	        facebookBtn = (RelativeLayout) v.findViewById(R.id.fb_area);
	        // The four link buttons start disabled. loadDefaultGUI or fillGUI enables each one
	        // that has a non-empty link and hides the others.
	        facebookBtn.setEnabled(false);
	        twitterBtn = (RelativeLayout) v.findViewById(R.id.twitter_area);
	        twitterBtn.setEnabled(false);
	        mailBtn = (RelativeLayout) v.findViewById(R.id.mail_area);
	        mailBtn.setEnabled(false);
	        sitoBtn = (RelativeLayout) v.findViewById(R.id.site_area);
	        sitoBtn.setEnabled(false);
	        
	        //phone number field
	        phone_number_area = (RelativeLayout)v.findViewById(R.id.phone_area);
	        
	        
	        //expand map btn
	        
	        expand_map = (ImageView)v.findViewById(R.id.expand_btn);
	        // Opens the detail screen with the shop's coordinates, name and address taken from the
	        // current fields.
	        expand_map.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setIntentAndStart(context.getApplicationContext());
						}
			});
	         
	        
			
	        // car button

			percorso = (ImageView) v.findViewById(R.id.percorso_btn);
			// A route is attempted only when online. Any exception raised while building the URL
			// (urlCompose dereferences mMap and its my-location) is caught and ends in the same
			// "not available" toast as the offline branch.
			percorso.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (connectionChecker.isConnectingToInternet()) {
						try {

							Toast.makeText(context.getApplicationContext(), "Calcolo del percorso avviato",
									Toast.LENGTH_SHORT).show();
							CalcolaPercorso task = new CalcolaPercorso();
							String url = urlCompose();
							task.execute(new String[] { url });

						} catch (Exception e) {
							Toast.makeText(
									context.getApplicationContext(), "La funzionalità 'Calcolo del percorso' non è disponibile",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(
								context.getApplicationContext(), "La funzionalità 'Calcolo del percorso' non è disponibile",
								Toast.LENGTH_SHORT).show();
					}
					}
			});
    
			return v;
		}
	
	    
	 // include intent logic for Info detail
	   	private void setIntentAndStart(Context pContext) {
			
			// The coordinates travel as Float extras, and the address is joined as "address - cap
			// municipality". For example, "Main St", "12345" and "Town" become "Main St - 12345
			// Town".
			Intent detail = new Intent(pContext,
					InfoDetailActivity.class);
			detail.putExtra("azienda_lat", latitude);
			detail.putExtra("azienda_lng", longitude);
			detail.putExtra("azienda_name", name);
			detail.putExtra("azienda_address", address+" - "+cap+" "+municipality+"");
			
			startActivity(detail);
			
		}


		@Override
		public void onResume() {
			// init runs first, so the coordinates and name exist before setMap places the marker.
			// Any exception from setMap, including missing Play services, is printed and the
			// screen stays usable without the map. Gestures are enabled and zoom buttons hidden on
			// every resume.
			super.onResume();
			
			init();
			try {
				setMap();
				mMap.getUiSettings().setAllGesturesEnabled(true);
				mMap.getUiSettings().setZoomControlsEnabled(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPause() {
			super.onPause();
		}
		
		@Override
		public void onStop() {
			super.onStop();
		}

		@Override
		public void onDestroy() {
			// Any exception from the removal is printed, so super.onDestroy still runs.
			try {
				getChildFragmentManager()
						.beginTransaction().remove(fragment).commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onDestroy();
		}

	    
      /**
       * The cache lives at filesDir/<app_name>/info_cache/info.json; localParsing reads this same
       * path and CaricaInfo writes it. With no cache, defaults from resources are shown and errors
       * there are swallowed; offline, nothing else happens. With a cache, it is rendered first and
       * then replaced by a server refresh when online.
       */
      public void init() {
        File f = new File(context.getApplicationContext().getFilesDir()+"/"
                +getResources().getString(R.string.app_name)+"/info_cache/info.json");
        if(!f.exists()) {
          //get default info
          try {
            loadDefaultGUI();
          } catch (Exception e) {
          }
          if(connectionChecker.isConnectingToInternet()){
            //catch info from server
            caricaInfo();
          }

        } else if(f.exists()) {
          // set gui with local
          System.out.println(connectionChecker.isConnectingToInternet());
          localParsing();
          if(connectionChecker.isConnectingToInternet()){
            System.out.println(connectionChecker.isConnectingToInternet());
            // if connection : 1- get new info 2- overwrite file 3- set gui with new info
            caricaInfo();
          }
        }
      }

      
      public void caricaInfo() {
        // A new task is created on each call because an AsyncTask instance can be executed only
        // once. The "" argument is ignored by doInBackground.
        load_task = new CaricaInfo();
        load_task.execute("");
      }
      
      /**
       * Every key is read with getString or getJSONObject, which throw JSONException when a key is
       * missing. That exception is caught below, so a cache lacking any key leaves the earlier
       * fields updated and the GUI not refilled. Unlike serverParsing, this does not set the
       * static mail and does not touch info_json on failure.
       */
      public void localParsing() {
        info_json = fm.readFromFile(new File(context.getApplicationContext().getFilesDir()+"/"
                +getResources().getString(R.string.app_name)+"/info_cache/info.json"));
        
        if (info_json != null) {
            try {
              jsonResult = new JSONObject(info_json);
              if (jsonResult != null) {
                name = jsonResult.getString(TAG_NAME);
                province = jsonResult.getString(TAG_PROVINCE);
                municipality = jsonResult.getString(TAG_MUNICIPALITY);
                address = jsonResult.getString(TAG_ADDRESS);
                cap = jsonResult.getString(TAG_CAP);
                latitude = Float.valueOf(jsonResult.getString(TAG_LATITUDE));
                longitude = Float.valueOf(jsonResult.getString(TAG_LONGITUDE));
                contact_email = jsonResult.getString(TAG_CONCTACT_EMAIL);
                descrizione = jsonResult.getString(TAG_DESCRIPTION);
                JSONObject oh = jsonResult.getJSONObject(TAG_HOPENING_HOUR);
                week_range = oh.getString(TAG_WEEK_RANGE);
                morning = oh.getString(TAG_MORNING);
                evening = oh.getString(TAG_EVENING);
                phone_number = jsonResult.getString(TAG_PHONE_NUMBER);
                site_url = jsonResult.getString(TAG_SITE);
                JSONObject sn = jsonResult.getJSONObject(TAG_SOCIAL_NETWORKS);
                facebook_url = sn.getString(TAG_FACEBOOK);
                twitter_url = sn.getString(TAG_TWITTER);
                // The cover and logo values are treated as paths and prefixed with the platform
                // host before ImageLoader fetches them.
                cover_url = "http://www.platform.example" + jsonResult.getString(TAG_COVER_URL);
                logo_url = "http://www.platform.example" + jsonResult.getString(TAG_LOGO_URL);
                
                try {
                  //set gui
                  fillGUI();
                } catch (Exception e) {
                  Log.d("INFO LOCALE",e.getMessage());
                }
              } else {
                Log.d("INFO : ", "null");
              }
            } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
      
      /**
       * Called from CaricaInfo.doInBackground, so it runs off the UI thread and only fetches and
       * parses, touching no views. On success info_json keeps the raw text so onPostExecute can
       * cache it. A null response or a JSON error turns info_json into "errore", which
       * onPostExecute treats as "do nothing".
       */
      public void serverParsing() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The GET request carries an empty parameter list, so the fixed endpoint is requested with
        // no query arguments.
        info_json = jsonParser.makeHttpRequest(
            "http://www.platform.example/api/v1/YOUR_APP_ID/shops", "GET", params);

        if (info_json != null) {
          Log.d("INFO JSON: ", "> " + info_json);
          try {
            jsonResult = new JSONObject(info_json);
            if (jsonResult != null) {
              name = jsonResult.getString(TAG_NAME);
              province = jsonResult.getString(TAG_PROVINCE);
              municipality = jsonResult.getString(TAG_MUNICIPALITY);
              address = jsonResult.getString(TAG_ADDRESS);
              cap = jsonResult.getString(TAG_CAP);
              latitude = Float.valueOf(jsonResult.getString(TAG_LATITUDE));
              longitude = Float.valueOf(jsonResult.getString(TAG_LONGITUDE));
              contact_email = jsonResult.getString(TAG_CONCTACT_EMAIL);
              mail=contact_email;
              descrizione = jsonResult.getString(TAG_DESCRIPTION);
              JSONObject oh = jsonResult.getJSONObject(TAG_HOPENING_HOUR);
              week_range = oh.getString(TAG_WEEK_RANGE);
              morning = oh.getString(TAG_MORNING);
              evening = oh.getString(TAG_EVENING);
              phone_number = jsonResult.getString(TAG_PHONE_NUMBER);
              site_url = jsonResult.getString(TAG_SITE);
              JSONObject sn = jsonResult.getJSONObject(TAG_SOCIAL_NETWORKS);
              facebook_url = sn.getString(TAG_FACEBOOK);
              twitter_url = sn.getString(TAG_TWITTER);
              cover_url = "http://www.platform.example" + jsonResult.getString(TAG_COVER_URL);
              logo_url = "http://www.platform.example" + jsonResult.getString(TAG_LOGO_URL);
     
            } else {
              Log.d("INFO : ", "null");
              info_json = "errore";
            }
          } catch (JSONException e) {
            e.printStackTrace();
            info_json = "errore";
          }
        } else {
          System.out.println("errore server");
          info_json = "errore";
        }
      }

      /**
       * Mirrors fillGUI using string resources instead of parsed fields. If the coordinate strings
       * do not parse, NumberFormatException propagates to init's catch, leaving latitude and
       * longitude as they were. Each link that is empty is hidden with GONE, and fillGUI makes it
       * visible again if later data has a link. The map is not touched here; onResume's setMap
       * handles it.
       */
      public void loadDefaultGUI() {
        coverBg.setImageResource(R.drawable.normal_immagine_home);
        logo.setImageResource(R.drawable.normal_logo);

        direzioneTxt.setText(getResources().getString(R.string.def_municipality)+" - "
            +getResources().getString(R.string.def_address)+" - "+getResources().getString(R.string.def_cap)
            +" - "+getResources().getString(R.string.def_province));

        // The week range goes on the first line, and the morning and evening strings follow on the
        // second line with no separator between them.
        orologioTxt.setText(getResources().getString(R.string.def_week_range)+"\n"
            +getResources().getString(R.string.def_morning)+getResources().getString(R.string.def_evening));

        descriptionTitle.setText(getResources().getString(R.string.def_name));
        
        description.setText(getResources().getString(R.string.def_description));

        latitude = Float.parseFloat(getResources().getString(R.string.def_latitude));
        longitude = Float.parseFloat(getResources().getString(R.string.def_longitude));

        if (getResources().getString(R.string.def_phone_number) != null
            && !getResources().getString(R.string.def_phone_number).equalsIgnoreCase("")) {
          phoneNumber.setText(getResources().getString(R.string.def_phone_number));
          // add phone listener
          phone_number_area.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
              try {
                String uri = getResources().getString(R.string.def_phone_number);

                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + uri));
                startActivity(intent);
              } catch (ActivityNotFoundException e) {
                Toast
                    .makeText(context.getApplicationContext(),
                        "Il dispositivo non è predisposto per effettuare chiamate",
                        Toast.LENGTH_SHORT).show();
              }
            }
          });
        } else {
          phone_number_area.setVisibility(View.GONE);
        }
        // get social networks links
        if (getResources().getString(R.string.def_facebook) != null
            && !getResources().getString(R.string.def_facebook).equalsIgnoreCase("")) {
          facebookBtn.setEnabled(true);
          facebookBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
              String url = getResources().getString(R.string.def_facebook);
              if (!url.startsWith("https://") && !url.startsWith("http://")) {
                url = "http://" + url;
              }
              Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              startActivity(openUrlIntent);
            }
          });
        } else {
          facebookBtn.setVisibility(View.GONE);
        }
        if (getResources().getString(R.string.def_twitter) != null
            && !getResources().getString(R.string.def_twitter).equalsIgnoreCase("")) {
          twitterBtn.setEnabled(true);
          twitterBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
              String url = getResources().getString(R.string.def_twitter);
              if (!url.startsWith("https://") && !url.startsWith("http://")) {
                url = "http://" + url;
              }
              Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              startActivity(openUrlIntent);
            }
          });
        } else {
          twitterBtn.setVisibility(View.GONE);
        }
        if (getResources().getString(R.string.def_contact_email) != null
            && !getResources().getString(R.string.def_contact_email).equalsIgnoreCase("")) {
          mailBtn.setEnabled(true);
          mailBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
              String em = getResources().getString(R.string.def_contact_email);
              Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
              // The message/rfc822 type limits the chooser to email apps, and EXTRA_EMAIL expects
              // an array of recipients.
              mailIntent.setType("message/rfc822");
              mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
                 em
              });
              try {
                startActivity(Intent.createChooser(mailIntent, "Invia email con :"));
              } catch (android.content.ActivityNotFoundException ex) {
                Toast
                    .makeText(
                        context.getApplicationContext(),
                        "Non è stata rilevata nessuna applicazione installata per poter completare l'opreazione.",
                        Toast.LENGTH_LONG).show();
              }
            }
          });
        } else {
          mailBtn.setVisibility(View.GONE);
        }
        if (getResources().getString(R.string.def_site) != null
            && !getResources().getString(R.string.def_site).equalsIgnoreCase("")) {
         
          sitoBtn.setEnabled(true);
          sitoBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
              String url = getResources().getString(R.string.def_site);
              if (!url.startsWith("https://") && !url.startsWith("http://")) {
                url = "http://" + url;
              }
              Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              startActivity(openUrlIntent);
            }
          });

        } else {
          sitoBtn.setVisibility(View.GONE);
        }
      }
      
      /**
       * Must run on the UI thread. It is reached from localParsing during onResume and from
       * CaricaInfo.onPostExecute. The images load asynchronously through ImageLoader with the
       * shared options.
       */
      public void fillGUI() {
        
        ImageLoader.getInstance().displayImage(cover_url,
            coverBg, options);
        ImageLoader.getInstance().displayImage(logo_url, logo,
            options);
        
        // Produces "municipality - address - cap-province". For example, Town, Main St, 12345 and
        // XY give "Town - Main St - 12345-XY".
        direzioneTxt.setText(municipality+" - "+address
            +" - "+cap+"-"+province);

        orologioTxt.setText(week_range+ "\n"
            + morning+ evening+"");

        descriptionTitle.setText(name);
        
        description.setText(descrizione);

        // phone number
        if (phone_number != null && !phone_number.equalsIgnoreCase("")) {
          // A default or earlier fill may have set this area to GONE, so it is made visible again
          // before it is reused. isShown is also false when an ancestor is hidden, and calling
          // setVisibility(VISIBLE) is harmless then.
          if(!phone_number_area.isShown()){
            phone_number_area.setVisibility(View.VISIBLE);
          }
          phoneNumber.setText(phone_number);
          // add phone listener
          phone_number_area.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
              try {
                // phone_number is read at click time, not when the listener is attached, so the
                // dialer always gets the latest parsed number.
                String uri = phone_number;

                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + uri));
                startActivity(intent);
              } catch (ActivityNotFoundException e) {
                Toast
                    .makeText(context.getApplicationContext(),
                        "Il dispositivo non è predisposto per effettuare chiamate",
                        Toast.LENGTH_SHORT).show();
              }
            }
          });
        } else {
          phone_number_area.setVisibility(View.GONE);
        }
        // get social networks links
        if (facebook_url != null && !facebook_url.equalsIgnoreCase("")) {
          if(!facebookBtn.isShown()){
            facebookBtn.setVisibility(View.VISIBLE);
          }
          facebookBtn.setEnabled(true);
          facebookBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
              String url = facebook_url;
              if (!url.startsWith("https://") && !url.startsWith("http://")) {
                url = "http://" + url;
              }
              Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              startActivity(openUrlIntent);
            }
          });
        } else {
          facebookBtn.setVisibility(View.GONE);
        }
        if (twitter_url != null && !twitter_url.equalsIgnoreCase("")) {
          if(!twitterBtn.isShown()){
            twitterBtn.setVisibility(View.VISIBLE);
          }
          twitterBtn.setEnabled(true);
          twitterBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
              String url = twitter_url;
              if (!url.startsWith("https://") && !url.startsWith("http://")) {
                url = "http://" + url;
              }
              Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              startActivity(openUrlIntent);
            }
          });
        } else {
          twitterBtn.setVisibility(View.GONE);
        }
        if (contact_email != null && !contact_email.equalsIgnoreCase("")) {
          if(!mailBtn.isShown()){
            mailBtn.setVisibility(View.VISIBLE);
          }
          mailBtn.setEnabled(true);
          mailBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
              String em = contact_email;
              Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
              mailIntent.setType("message/rfc822");
              mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
                 em
              });
              try {
                startActivity(Intent.createChooser(mailIntent, "Invia email con :"));
              } catch (android.content.ActivityNotFoundException ex) {
                Toast
                    .makeText(
                        context.getApplicationContext(),
                        "Non è stata rilevata nessuna applicazione installata per poter completare l'opreazione.",
                        Toast.LENGTH_LONG).show();
              }
            }
          });
        } else {
          mailBtn.setVisibility(View.GONE);
        }
        if (site_url != null && !site_url.equalsIgnoreCase("")) {
          if(!sitoBtn.isShown()){
            sitoBtn.setVisibility(View.VISIBLE);
          }
          sitoBtn.setEnabled(true);
          sitoBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
              String url = site_url;
              if (!url.startsWith("https://") && !url.startsWith("http://")) {
                url = "http://" + url;
              }
              Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              startActivity(openUrlIntent);
            }
          });

        } else {
          sitoBtn.setVisibility(View.GONE);
        }
     
        
        try {
          // Calling setMap here moves the marker to newly parsed coordinates. Its exceptions are
          // printed so the rest of the filled GUI stays in place.
          setMap();
        } catch (Exception e) {
          e.printStackTrace();
        }
        
      }
      
    /**
     * On the first call it takes the map from the child fragment and adds the shop marker. Later
     * calls replace the marker and drop any route. The camera then fits the user and the shop when
     * a user position is known. Otherwise it zooms to the shop at level 8.5. The marker click
     * listener is installed again on every call.
     */
    private void setMap() throws GooglePlayServicesNotAvailableException {

        // Initialising first lets BitmapDescriptorFactory build the marker icon below.
        MapsInitializer.initialize(context.getApplicationContext());
        if (mMap == null) {
            mMap = fragment.getMap();

            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            
            markerAzienda = mMap.addMarker(new MarkerOptions()
                    .title(name)
                    .position(new LatLng(latitude, longitude))
                    .snippet(address)
                    .icon(BitmapDescriptorFactory.defaultMarker()));

            // When neither coordinate equals -999.99, the stored position is used directly.
            // Otherwise the listener's last location is tried, and without one the camera centres
            // on the shop.
            if (lat != -999.99 && lng != -999.99) {
                setMyLocationMap(lat, lng);
                setBounds();

            } else  {
                if(mLocationListener.getLastLocation() != null){
                    lat = mLocationListener.getLatitude();
                    lng = mLocationListener.getLongitude();
                    setMyLocationMap(lat, lng);
                    setBounds();
                }else{
                    	mLocationListener.getLocation();

                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(latitude, longitude), 8.5f));
                    }


                }
            
        }

        else {
            // The old marker is removed before a new one is added, so the map only ever holds one
            // shop marker.
            markerAzienda.remove();
            markerAzienda = mMap.addMarker(new MarkerOptions()
                    .title(name)
                    .position(new LatLng(latitude, longitude))
                    .snippet(address)
                    .icon(BitmapDescriptorFactory.defaultMarker()));


            if(polylinePercorso != null){
                polylinePercorso.remove();
            }
            if( lat != -999.99 && lng != -999.99){
                setMyLocationMap(lat, lng);
                setBounds();
            }else {
                if(mLocationListener.getLastLocation() != null){
                    lat = mLocationListener.getLatitude();
                    lng = mLocationListener.getLongitude();
                    setMyLocationMap(lat, lng);
                    setBounds();
                }else
                {
                	mLocationListener.getLocation();
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(latitude, longitude), 8.5f));
                }
            }
        }
        // The keyboard is hidden first; a failure there, such as when nothing has focus, is
        // ignored. Clicking the marker whose window is open closes it and clears lastOpened.
        // Returning true consumes the click, so the map's default camera move and info window do
        // not also run.
        mMap.setOnMarkerClickListener(new OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				try {
					inputMethodManager.hideSoftInputFromWindow(activity
							.getCurrentFocus().getWindowToken(), 0);
				} catch (Exception e) {

				}
				if (lastOpened != null) {
					lastOpened.hideInfoWindow();
					if (lastOpened.equals(marker)) {
						lastOpened = null;
						return true;
					}
				}
				marker.showInfoWindow();
				lastOpened = marker;
				return true;
			}
		});
    }
    /**
     * Replaces the map's location provider with one that reports the fixed pLat/pLng, at 100 m
     * accuracy, when the map activates it. So the my-location dot, and the getMyLocation reads in
     * setBounds and urlCompose, reflect this position rather than live updates. The built-in
     * my-location button is hidden.
     */
    private void setMyLocationMap(final Double pLat, final Double pLng) {

        if (mMap != null) {
            mMap.setLocationSource(new LocationSource() {

                private OnLocationChangedListener mListener;

                @Override
                public void deactivate() {
                    mListener = null;
                }

                @Override
                public void activate(
                        OnLocationChangedListener listener) {
                    mListener = listener;
                    if (mListener != null) {
                        Location location = new Location("Tu sei qui");
                        location.setLatitude(pLat);
                        location.setLongitude(pLng);
                        location.setAccuracy(100);
                        mListener.onLocationChanged(location);
                    }
                }
            });
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);

            setBounds();
        }

    }
    /**
     * Requires resultJSON, mMap and markerAzienda to be set. The shop marker moves to the route's
     * end point, the overview polyline is drawn in the polyline colour, and the camera animates
     * over 3000 ms to the route bounds with the map_padding resource as padding.
     */
    private void graficaRisulato() {
        if (polylinePercorso != null) {
            polylinePercorso.remove();
        }

        markerAzienda.setPosition(resultJSON.getLatLngEnd());
        polylinePercorso = mMap.addPolyline(resultJSON.getOverviewPolyline().color(context.getResources().getColor(R.color.polyline)));

        LatLngBounds llb = resultJSON.getLatLngBounds();

        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(llb, getResources().getInteger(R.integer.map_padding)), 3000, null);

    }
    
    /**
     * The origin is the map's current my-location, which is the fixed position from
     * setMyLocationMap, and the destination is the shop. For example, origin 41.1,16.6 and shop
     * 41.2,16.7 give
     * "…origin=41.1,16.6&destination=41.2,16.7&mode=driving&language=it&sensor=false".
     */
    private String urlCompose() {

        String Url = "http://maps.googleapis.com/maps/api/directions/json?origin=";
        Url = Url + mMap.getMyLocation().getLatitude() + ","
                + mMap.getMyLocation().getLongitude();
        Url = Url + "&destination=";
        Url = Url + latitude + ","
                + longitude;
        Url = Url + "&mode=driving";
        Url = Url + "&language=it";
        Url = Url + "&sensor=false";
        Log.d("URL", Url);
        return Url;
    }
    /**
     * Sorts the user's and the shop's coordinates into minimum and maximum so that the southwest
     * corner is not north of the northeast one, as LatLngBounds requires. For example, user
     * latitude 41.0 and shop latitude 41.2 give latMin 41.0 and latMax 41.2; longitude is handled
     * the same way.
     */
    private void setBounds() {
        double latMin, latMax, lngMin, lngMax;
        if (mMap.getMyLocation().getLatitude() < markerAzienda.getPosition().latitude) {
            latMin = mMap.getMyLocation().getLatitude();
            latMax = markerAzienda.getPosition().latitude;
        } else {
            latMin = markerAzienda.getPosition().latitude;
            latMax = mMap.getMyLocation().getLatitude();
        }
        if (mMap.getMyLocation().getLongitude() < markerAzienda.getPosition().longitude) {
            lngMin = mMap.getMyLocation().getLongitude();
            lngMax = markerAzienda.getPosition().longitude;
        } else {
            lngMin = markerAzienda.getPosition().longitude;
            lngMax = mMap.getMyLocation().getLongitude();
        }
        // Declared final so the fallback camera listener below can capture the same bounds.
        final LatLngBounds llb;
        llb = new LatLngBounds(new LatLng(latMin, lngMin), new LatLng(latMax, lngMax));
        try {
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(llb, getResources().getInteger(R.integer.map_padding)), 3000, null);
        } catch (IllegalStateException e) {
            // map not laid out yet: animate once the first camera change arrives
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                @Override
                public void onCameraChange(CameraPosition position) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(llb, getResources().getInteger(R.integer.map_padding)), 3000, null);
                    // The listener removes itself after one use, so later user pans do not snap
                    // the camera back.
                    mMap.setOnCameraChangeListener(null);
                }
            });
        }
    }
      
    /**
     * The background step only fetches and parses. The UI step runs only while the fragment is
     * attached, because it uses views and getResources, and only when info_json does not hold the
     * "errore" marker. The GUI is filled before the raw JSON is written to the cache path read by
     * init and localParsing, and the write happens even if fillGUI threw.
     */
    class CaricaInfo extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            serverParsing();
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // isAdded guards against a task that finishes after the fragment was detached.
            if (isAdded() && info_json != null && !info_json.equalsIgnoreCase("errore")) {
                try {
                    //load new info in gui
                    fillGUI();
                    
                } catch (Exception e) {
                }

                // write down file
                fm.writeToFile(info_json, context.getApplicationContext()
                        .getFilesDir()
                        + "/"
                        + getResources().getString(
                        R.string.app_name) + "/info_cache/", "info.json");
            }
        }
    }



	    /**
	     * Downloads each URL's body as one string, passes it to JSONParserMap on the UI thread,
	     * and draws the route only when the parser reports a correct result. An empty result means
	     * the download failed.
	     */
	    private class CalcolaPercorso extends AsyncTask<String, Void, String> {

	        @Override
	        protected String doInBackground(String... urls) {
	            String response = "";

	            for (String url : urls) {

	                DefaultHttpClient client = new DefaultHttpClient();
	                HttpGet httpGet = new HttpGet(url);

	                try {
	                    HttpResponse execute = client.execute(httpGet);
	                    InputStream content = execute.getEntity().getContent();

	                    BufferedReader buffer = new BufferedReader(new InputStreamReader(
	                            content));
	                    String s = "";


	                    // readLine strips line terminators, so the lines are joined with nothing
	                    // in between. The JSON still parses because whitespace between its tokens
	                    // carries no meaning.
	                    while ((s = buffer.readLine()) != null) {

	                        response += s;

	                    }

	                } catch (Exception e) {
	                    // An exception resets the whole response to "", so onPostExecute reports
	                    // "not calculated" instead of parsing a partial body.
	                    response = "";
	                    Log.d("Parse", "ERRORE");
	                    e.printStackTrace();

	                } finally {
	                    // The client is shut down in finally, so its connections are released on
	                    // both success and failure.
	                    client.getConnectionManager().shutdown();
	                }


	            }

	            return response;

	        }

	        @Override
	        protected void onPostExecute(String result) {
	            // Views, toasts and the map are touched only while the fragment is still attached.
	            if (isAdded()) {
	                if (result.equals("")) {
	                    Toast.makeText(context.getApplicationContext(), "Percorso non calcolato",
	                            Toast.LENGTH_SHORT).show();
	                } else {

	                    Toast.makeText(context.getApplicationContext(), "Calcolo del percorso terminato",
	                            Toast.LENGTH_SHORT).show();

	                    resultJSON = new JSONParserMap(result);

	                    if (resultJSON.isRisultatoCorretto()) {
	                        graficaRisulato();
	                    } else {
	                        Toast.makeText(context.getApplicationContext(),"Percorso non calcolato", Toast.LENGTH_SHORT).show();
	                    }

	                }
	            }
	        }
	    }
	
}
