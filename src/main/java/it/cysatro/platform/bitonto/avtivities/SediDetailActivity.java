/*
 * Shows the detail screen for one venue (a Sedi read from the launching intent under "sede_item").
 * It fills a photo that slides in once loaded, the category icon, name, description, address,
 * clickable email and phone rows, notes and an embedded map. onCreate fills the views and copies
 * the device position from MyLocationListener. onResume calls setMap, which places the venue
 * marker, feeds the user position to the map as a fixed location source and fits the camera around
 * both with setBounds. The route button sends a Directions request from that map position to the
 * venue on the background CalcolaPercorso task; a response that JSONParserMap accepts is drawn by
 * graficaRisulato.
 */
package it.cysatro.platform.bitonto.avtivities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.cysatro.platform.bitonto.R;
import it.cysatro.platform.bitonto.mapUtils.JSONParserMap;
import it.cysatro.platform.bitonto.mapUtils.MyLocationListener;
import it.cysatro.platform.bitonto.models.Sedi;
import it.cysatro.platform.bitonto.utils.ConnectionChecker;
import it.cysatro.platform.bitonto.utils.FileManager;
import it.cysatro.platform.bitonto.widgets.AutoScrollingTextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SediDetailActivity extends ActionBarActivity{
	
	/**
	 * The venue shown. It is read once in onCreate and used by the fill methods, the map marker,
	 * the route destination and the extras sent to InfoDetailActivity.
	 */
	Sedi s;
	ConnectionChecker ck;
	FileManager fm;
	ImageView photo,interceptor,expand_btn,route_btn;
	ImageView icon_category;
	TextView title;
	TextView title_category;		
	TextView descrizione,intestazione_contatti,intestazione_dove_siamo;
	AutoScrollingTextView indirizzo;
	private SupportMapFragment fragment;
	private GoogleMap mMap;
	private MyLocationListener mLocationListener;
	/**
	 * Device position copied from MyLocationListener in onCreate. setMap treats -999.99 in either
	 * value as no usable fix.
	 */
	double lat,lng;
	/**
	 * Venue marker. setMap recreates it on every resume, graficaRisulato moves it to the route
	 * end, and setBounds reads its position.
	 */
	private Marker markerAzienda;
	/**
	 * Drawn route. Any previous one is removed before a new one is drawn and whenever setMap
	 * refreshes an existing map.
	 */
	private Polyline polylinePercorso;
	/**
	 * Parsed directions response. onPostExecute sets it just before graficaRisulato reads it.
	 */
	private JSONParserMap resultJSON;
	/**
	 * Venue coordinates as boxed Floats copied from s. They serve as the marker position and as
	 * the destination in urlCompose.
	 */
	Float latitude;
	Float longitude;
	private InputMethodManager imm;
	public int display_x,display_y;
	ScrollView sc;
	LinearLayout contacts_list,notes_list;
	RelativeLayout image_container;
    /**
     * Marker whose info window is currently open. The marker click listener in setMap uses it to
     * toggle windows.
     */
    Marker lastOpened; 
    DisplayImageOptions options;
    Animation slide_down;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sedi_detail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		image_container=(RelativeLayout)findViewById(R.id.image_container);
		// The listener only makes image_container visible when the animation starts. Because
		// onLoadingComplete starts the animation, the container shows up together with the slide
		// rather than before the image exists.
		slide_down = AnimationUtils.loadAnimation(this,R.anim.slide_down);
		slide_down.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					image_container.setVisibility(View.VISIBLE);					
				}				
				@Override
				public void onAnimationRepeat(Animation animation) {}				
				@Override
				public void onAnimationEnd(Animation animation) {}
			});
		// The cast assumes the intent carries a Sedi under "sede_item"; everything below
		// dereferences s.
		s=(Sedi)getIntent().getSerializableExtra("sede_item");
		ck=new ConnectionChecker(this);
		fm=new FileManager();
		options=new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)  
				.cacheInMemory(true)  
				.cacheOnDisc(true)  
				.bitmapConfig(Bitmap.Config.RGB_565)  
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new FadeInBitmapDisplayer(600))  
				.build();
		// CALCOLO DELLE DIMENSIONI DELLO SCHERMO
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    Point size = new Point();
	    int width;
	    int height;
	    // Display.getSize needs API 13 (HONEYCOMB_MR2), so older devices fall back to
	    // getWidth/getHeight. Only the width is used afterwards.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	        display.getSize(size);
	        width = size.x;
	        height = size.y;
	    } else{
	        width = display.getWidth();
	        height = display.getHeight();
	    }
		sc=(ScrollView)findViewById(R.id.ScrollView1);
	    photo=(ImageView)findViewById(R.id.photo);
	    // The photo spans the full screen width at a 3:2 ratio. For example, a width of 1080 px
	    // gives a height of 1080 / 1.5 = 720 px.
	    photo.setLayoutParams(new RelativeLayout.LayoutParams(width,(int)((float)width/1.5f)));
	    // An empty URL and "missing.png" (any letter case) both count as no photo. In that case
	    // the image loader is never called for it.
	    if(s.getPhotoUrl().equalsIgnoreCase("") || s.getPhotoUrl().equalsIgnoreCase("missing.png")){
		     // Se l'url della foto è vuoto (Non c'è la foto)
		     image_container.setVisibility(View.GONE);
		 }else{
			 // If loading fails, the container is hidden. If it succeeds, slide_down plays and
			 // reveals the container.
			 ImageLoader.getInstance().displayImage(s.getPhotoUrl(),photo,options,new ImageLoadingListener(){
					@Override
					public void onLoadingStarted(String imageUri, View view){	}
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						image_container.setVisibility(View.GONE);
					}
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						image_container.startAnimation(slide_down);
					}
					@Override
					public void onLoadingCancelled(String imageUri, View view) {}
			 });		     
		 }
	    icon_category=(ImageView)findViewById(R.id.icon_category);
	    ImageLoader.getInstance().displayImage(s.getCatIconUrl(), icon_category, options);
	    title=(TextView)findViewById(R.id.title);
		title.setTypeface(Splash.HELVETICA_BOLD);
		// Name, category, description and address all follow one rule: the text is shown only if
		// it is not null, not empty and not the literal word "null" in any case. Name and category
		// become INVISIBLE and keep their space; description and address become GONE.
		if(s.getName()!=null && !s.getName().equalsIgnoreCase("") && !s.getName().equalsIgnoreCase("null")){
			title.setText(s.getName());
		}else{
			title.setVisibility(View.INVISIBLE);
		}
	    title_category=(TextView)findViewById(R.id.title_category);
	    title_category.setTypeface(Splash.HELVETICA_REGULAR);
	    if(s.getVenueCategoryName()!=null && !s.getVenueCategoryName().equalsIgnoreCase("") && !s.getVenueCategoryName().equalsIgnoreCase("null")){
	    	title_category.setText(s.getVenueCategoryName());
		}else{
			title_category.setVisibility(View.INVISIBLE);
		}
	    descrizione=(TextView)findViewById(R.id.descrizione);
		descrizione.setTypeface(Splash.HELVETICA_REGULAR);
		if(s.getDescription()!=null && !s.getDescription().equalsIgnoreCase("") && !s.getDescription().equalsIgnoreCase("null")){
			descrizione.setText(s.getDescription());
		}else{
			descrizione.setVisibility(View.GONE);
		}	    
		intestazione_contatti=(TextView)findViewById(R.id.inestazione_contatti);
		intestazione_contatti.setTypeface(Splash.HELVETICA_BOLD);
		intestazione_dove_siamo=(TextView)findViewById(R.id.intestazione_dove_siamo);
		intestazione_dove_siamo.setTypeface(Splash.HELVETICA_BOLD);
		indirizzo=(AutoScrollingTextView)findViewById(R.id.textView1);
		indirizzo.setTypeface(Splash.HELVETICA_BOLD);
		if(s.getAddress()!=null && !s.getAddress().equalsIgnoreCase("") && !s.getAddress().equalsIgnoreCase("null")){
			indirizzo.setText(s.getAddress());
		}else{
			indirizzo.setVisibility(View.GONE);
		}
		fragment=(SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.emergenze_map);
		// The listener's coordinates are copied only here. setMap later decides between these
		// values, the listener's last location or the venue alone.
		mLocationListener=new MyLocationListener(this);
		lat=mLocationListener.getLatitude();
		lng=mLocationListener.getLongitude();
		latitude=s.getLatitude();
		longitude=s.getLongitude();
		interceptor=(ImageView)findViewById(R.id.interceptor);
		// Asking the ScrollView not to intercept lets a drag over the map pan it instead of
		// scrolling the page. Returning false leaves the event to the views beneath the
		// interceptor.
		interceptor.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				sc.requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		expand_btn=(ImageView)findViewById(R.id.expand_btn);
		expand_btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// Opens InfoDetailActivity through setIntentAndStart. The context passed only
				// builds the Intent.
				setIntentAndStart(getApplicationContext());
			}
		});
		route_btn=(ImageView)findViewById(R.id.percorso_btn);
		route_btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// No task is started without a connection. Inside the try, urlCompose dereferences
				// mMap and its my-location; if that throws, the "unavailable" toast appears right
				// after the "started" one and nothing is fetched.
				if(ck.isConnectingToInternet()){
					try{ 
						Toast.makeText(getApplicationContext(), "Calcolo del percorso avviato", Toast.LENGTH_SHORT).show();
						//	Creo l'oggetto CalcolaPercorso e lo eseguo
						CalcolaPercorso task=new CalcolaPercorso();
						task.execute(new String[]{urlCompose()});
					}catch(Exception e){
						// Non ho la posizione iniziale
						Toast.makeText(getApplicationContext(), "La funzionalità 'Calcolo del percorso' non è disponibile", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getApplicationContext(), "La funzionalità 'Calcolo del percorso' non è disponibile", Toast.LENGTH_SHORT).show();
				}
			}
		});
		contacts_list=(LinearLayout)findViewById(R.id.contacs_list);
		notes_list=(LinearLayout)findViewById(R.id.notes_list);
		// Email rows are added to contacts_list before phone rows, each in list order. Notes go to
		// their own container.
		fillContactsMails(s);
		fillContactsPhones(s);
		fillNotes(s);
		
	}
	
	/**
	 * Adds one contacts_item row per email, sized from dimens and given the mail background. A
	 * click sends ACTION_SEND with type message/rfc822, so the chooser offers mail apps with the
	 * address prefilled. If no app can handle it, a toast is shown instead. An empty list adds
	 * nothing.
	 */
	private void fillContactsMails(Sedi pSede){
		int z=0;
		for(z=0;z<pSede.getEmails().size();z++){
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v=inflater.inflate(R.layout.contacts_item, null);
			RelativeLayout contacts_container=(RelativeLayout)v.findViewById(R.id.contacts_row_container);
			contacts_container.setLayoutParams(new RelativeLayout.LayoutParams((int)getResources().getDimension(R.dimen.sedi_contacts_row_width),(int)getResources().getDimension(R.dimen.sedi_contacts_row_height)));
			contacts_container.setBackgroundResource(R.drawable.dett_sedi_t1_btn_mail_sede);
			// Declared final so each row's click listener reads the address shown in that same
			// row.
			final AutoScrollingTextView txt_mail=(AutoScrollingTextView)v.findViewById(R.id.contact_txt);
			txt_mail.setTypeface(Splash.HELVETICA_REGULAR);
			txt_mail.setText(pSede.getEmails().get(z));
			contacts_container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String em=txt_mail.getText().toString();
					Intent mailIntent = new Intent(Intent.ACTION_SEND);
					mailIntent.setType("message/rfc822");
					mailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{em});
					try {
					    startActivity(Intent.createChooser(mailIntent, "Invia email con :"));
					}catch (android.content.ActivityNotFoundException ex) {
					    Toast.makeText(getApplicationContext(), "Non è stata rilevata nessuna applicazione installata per poter completare l'opreazione.", Toast.LENGTH_LONG).show();
					}
				}
			});
			contacts_list.addView(v);
		}
	}
	
	/**
	 * Same row layout as the emails, but with the phone background. A click opens the dialer with
	 * ACTION_DIAL and a "tel:" URI built from the row text, for example "tel:0801234567". The
	 * dialer only prefills the number and does not place the call. A device without a dialer gets
	 * a toast.
	 */
	private void fillContactsPhones(Sedi pSede){
		int w=0;
		for(w=0;w<pSede.getPhones().size();w++){
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v=inflater.inflate(R.layout.contacts_item, null);
			RelativeLayout contacts_container=(RelativeLayout)v.findViewById(R.id.contacts_row_container);
			contacts_container.setLayoutParams(new RelativeLayout.LayoutParams((int)getResources().getDimension(R.dimen.sedi_contacts_row_width),(int)getResources().getDimension(R.dimen.sedi_contacts_row_height)));
			contacts_container.setBackgroundResource(R.drawable.dett_sedi_t1_btn_tel_sede);
			final AutoScrollingTextView txt_phones=(AutoScrollingTextView)v.findViewById(R.id.contact_txt);
			txt_phones.setTypeface(Splash.HELVETICA_REGULAR);
			txt_phones.setText(pSede.getPhones().get(w));
			contacts_container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						String number=txt_phones.getText().toString();
					    Intent intent = new Intent(Intent.ACTION_DIAL);
					    intent.setData(Uri.parse("tel:" + number));
					    startActivity(intent);
					}catch(ActivityNotFoundException ex){
						Toast.makeText(getApplicationContext(), "Il dispositivo non è predisposto per effettuare chiamate", Toast.LENGTH_SHORT).show();
					}
				}
			});
			contacts_list.addView(v);
		}		
	}
	
	/**
	 * Inflates one notes_item per note, in list order, into notes_list.
	 */
	private void fillNotes(Sedi pSede){
		int j=0;
		for(j=0;j<pSede.getNotes().size();j++){
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v=inflater.inflate(R.layout.notes_item, null);
			TextView nota=(TextView)v.findViewById(R.id.nota);
			nota.setTypeface(Splash.HELVETICA_REGULAR);
			nota.setText(pSede.getNotes().get(j));
			notes_list.addView(v);
		}
	}
	
	/**
	 * Passes the venue coordinates, name and address under the four "azienda_" keys, which the
	 * receiving activity must read back by the same names.
	 */
	private void setIntentAndStart(Context pContext){
		Intent intent = new Intent(pContext, InfoDetailActivity.class);
		intent.putExtra("azienda_lat", s.getLatitude());
		intent.putExtra("azienda_lng", s.getLongitude());
		intent.putExtra("azienda_name", s.getName());
		intent.putExtra("azienda_address", s.getAddress());
		startActivity(intent);
	}
	
	/**
	 * setMap runs on every resume, so the marker, route and camera are rebuilt each time the
	 * screen returns. Any exception, including missing Play Services, is only printed and the map
	 * stays as it was.
	 */
	@Override
	public void onResume() {
		super.onResume();
		try{
			setMap();
			mMap.getUiSettings().setAllGesturesEnabled(true);
			mMap.getUiSettings().setZoomControlsEnabled(false);
		}catch(Exception e){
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

	/**
	 * The map fragment is removed before super.onDestroy. A failing transaction is printed and
	 * does not stop destruction.
	 */
	@Override
	public void onDestroy() {
		try {
			// Prima di tutto rimuovo l'istanza della mappa
		    getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		super.onDestroy();
	}
	
	/**
	 * The first call obtains the map from the fragment. Later calls reuse mMap, replace the marker
	 * and drop any drawn route. Both branches then position the camera in the same three cases: a
	 * copied fix, the listener's last location, or neither. The marker click listener is set again
	 * on every call.
	 */
	private void setMap() throws GooglePlayServicesNotAvailableException{
		// Inizializzo la mappa
		MapsInitializer.initialize(getApplicationContext());
		if (mMap==null){
			mMap=fragment.getMap();
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			markerAzienda=mMap.addMarker(new MarkerOptions().title(s.getName()).position(new LatLng(latitude, longitude)).snippet(s.getAddress()).icon(BitmapDescriptorFactory.defaultMarker()));
			// The comparison is exact against -999.99. With neither a fix nor a last location, the
			// map centres on the venue at zoom 8.5 and the user position is not shown.
			if(lat!=-999.99 && lng!=-999.99){
				// Caso in cui ho già una posizione valida
				setMyLocationMap(lat, lng);
				setBounds();
			}else if(mLocationListener.getLastLocation()!=null){
				// Caso in cui ho già ricevuto almeno una posizione
				lat=mLocationListener.getLatitude();
				lng=mLocationListener.getLongitude();
				setMyLocationMap(lat, lng);
				setBounds();
			}else{
				// Caso in cui ho il (-999.99,-999.99) come posizione
				// Centro la mappa sulla posizione della sede di emergenza scelta
				mLocationListener.getLocation();
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,longitude), 8.5f));
			}
		}else{
			// Re-adding the marker puts it back at the venue coordinates even if graficaRisulato
			// had moved it to the end of an earlier route.
			markerAzienda.remove();
			markerAzienda=mMap.addMarker(new MarkerOptions().title(s.getName()).position(new LatLng(latitude, longitude)).snippet(s.getAddress()).icon(BitmapDescriptorFactory.defaultMarker()));
			if(polylinePercorso!=null)polylinePercorso.remove();
			if(lat!=-999.99 && lng!=-999.99){
				// Caso in cui ho già una posizione valida
				setMyLocationMap(lat, lng);
				setBounds();
			}else if(mLocationListener.getLastLocation()!=null){
				// Caso in cui ho già ricevuto almeno una posizione
				lat=mLocationListener.getLatitude();
				lng=mLocationListener.getLongitude();
				setMyLocationMap(lat, lng);
				setBounds();
			}else{
				// Caso in cui ho il (-999.99,-999.99) come posizione
				// Centro la mappa sulla posizione della sede di emergenza scelta
				mLocationListener.getLocation();
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,longitude), 8.5f));
			}
		}
		// Clicking the marker whose window is open closes it and clears lastOpened. Clicking
		// another marker closes the old window and opens the new one. Returning true consumes the
		// click, so the map's default handling does not run.
		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
        {
            @Override
            public boolean onMarkerClick(Marker marker)
            {           
                if(lastOpened != null){
                	lastOpened.hideInfoWindow();
                	if(lastOpened.equals(marker)){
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
	 * Replaces the map's location source with one that, on activation, reports the fixed point
	 * (pLat, pLng) with 100 m accuracy. After setMyLocationEnabled, this point is what the
	 * my-location dot shows and what getMyLocation returns to setBounds and urlCompose.
	 */
	private void setMyLocationMap(final Double pLat,final Double pLng){
		// Imposto la mia posizione nella mappa
		if(mMap!=null){
			mMap.setLocationSource(new LocationSource() {
				private LocationSource.OnLocationChangedListener mListener;
				@Override
				public void deactivate() {
					mListener = null;
				}
				@Override
				public void activate(LocationSource.OnLocationChangedListener listener) {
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
			// The built-in my-location button is hidden; the camera is instead fitted by
			// setBounds.
			mMap.getUiSettings().setMyLocationButtonEnabled(false);
			setBounds();
		}
	}
	
	/**
	 * Moves the venue marker to the route's end point from the response, draws the overview
	 * polyline in R.color.polyline, and animates the camera over 3000 ms to the response bounds
	 * with padding.
	 */
	private void graficaRisulato(){
		// Il risultato del calcolo del percorso può essere rappresentato mediante una LatLngBounds
		if(polylinePercorso!=null)polylinePercorso.remove();
		markerAzienda.setPosition(resultJSON.getLatLngEnd());
		polylinePercorso=mMap.addPolyline(resultJSON.getOverviewPolyline().color(getResources().getColor(R.color.polyline)));
		LatLngBounds llb = resultJSON.getLatLngBounds();		
		mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(llb,getResources().getInteger(R.integer.map_padding)),3000,null);
	}
	
	
	/**
	 * Runs an HTTP GET for each given URL on a background thread and appends the response lines
	 * into one string. Any exception resets the whole accumulated response to "", which
	 * onPostExecute reads as failure. onPostExecute runs on the UI thread.
	 */
	private class CalcolaPercorso extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... urls) {
			String response = "";
			for (String url : urls) {
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				try {
					HttpResponse execute = client.execute(httpGet);
					InputStream content = execute.getEntity().getContent();
					BufferedReader buffer = new BufferedReader(
							new InputStreamReader(content));
					String s = "";
					while ((s = buffer.readLine()) != null) {
						// Lines are joined without separators. This does not matter for JSON,
						// where line breaks are only whitespace.
						response += s;
					}
					buffer.close();
				} catch (Exception e) {
					response = "";
					Log.d("Parse", "ERRORE");
					e.printStackTrace();
				}
				// Each client's connection manager is shut down after its URL, whether or not the
				// request failed.
				client.getConnectionManager().shutdown();
			}
			return response;
			}

			@Override
			protected void onPostExecute(String result) {
				// Skipping a finishing activity avoids toasts and map updates after the user has
				// left. An empty result, or a response JSONParserMap rejects, shows "Percorso non
				// calcolato".
				if(!isFinishing()){
					if(result.equals("")){
						Toast.makeText(getApplicationContext(), "Percorso non calcolato", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getApplicationContext(), "Calcolo del percorso terminato", Toast.LENGTH_SHORT).show();
						resultJSON=new JSONParserMap(result);
						if(resultJSON.isRisultatoCorretto()){
							graficaRisulato();	
						}else{
							Toast.makeText(getApplicationContext(), "Percorso non calcolato", Toast.LENGTH_SHORT).show();
						}
					}					
				}
			}
		}
	
	/**
	 * Builds the Directions request from the map's my-location to the venue, in driving mode with
	 * Italian text. For example, a position of (41.1, 16.6) and a venue at (41.2, 16.7) give
	 * "...origin=41.1,16.6&destination=41.2,16.7&mode=driving&language=it&sensor=false". It throws
	 * if the map or its location is absent.
	 */
	private String urlCompose(){
		// Creo l'url per la richiesta del percorso
		String url="http://maps.googleapis.com/maps/api/directions/json?origin=";
		url+=mMap.getMyLocation().getLatitude();
		url+=",";
		url+=mMap.getMyLocation().getLongitude();
		url+="&destination=";
		url+=latitude;
		url+=",";
		url+=longitude;
		url+="&mode=driving";
		url+="&language=it"; 
		url+="&sensor=false";
		Log.d("URL", url);
		return url;
	}
	
	/**
	 * Sorts the two points per axis so the first LatLng is the south-west corner and the second
	 * the north-east, as LatLngBounds expects. For example, me at (41.0, 16.8) and the venue at
	 * (41.1, 16.5) give SW (41.0, 16.5) and NE (41.1, 16.8).
	 */
	private void setBounds(){
		// Calcolo i bound della mappa che contengono la mia posizione e le coordinate dell'azienda
		double latMin;
		double latMax;
		double lngMin;
		double lngMax;
		if(mMap.getMyLocation().getLatitude()<markerAzienda.getPosition().latitude){
			 latMin=mMap.getMyLocation().getLatitude(); 
			 latMax=markerAzienda.getPosition().latitude;
		}else{
			 latMin=markerAzienda.getPosition().latitude; 
			 latMax=mMap.getMyLocation().getLatitude();
		}
		if(mMap.getMyLocation().getLongitude()<markerAzienda.getPosition().longitude){
			 lngMin=mMap.getMyLocation().getLongitude(); 
			 lngMax=markerAzienda.getPosition().longitude; 
		}else{
			 lngMin=markerAzienda.getPosition().longitude;
			 lngMax=mMap.getMyLocation().getLongitude();
		}
		final LatLngBounds llb = new LatLngBounds(
			    new LatLng (latMin, lngMin),
			    new LatLng (latMax, lngMax)
		);
		// Fisso l'animazione dei bounds
		try {
			// newLatLngBounds with padding throws IllegalStateException if the map has not been
			// laid out yet.
			mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(llb,getResources().getInteger(R.integer.map_padding)),3000,null);
		} catch (IllegalStateException e1) {
			 // The fallback waits for the first camera change, which happens once the map is
			 // drawn, then animates once and unregisters itself so later camera moves do not
			 // trigger it again.
			 mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener(){
				// Serve per prevenire l'eccezzione nel caso in cui la mappa non sia stata disegnata
				public void onCameraChange (CameraPosition arg0){
					mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(llb,getResources().getInteger(R.integer.map_padding)),3000,null);
					mMap.setOnCameraChangeListener(null);
		 		}
			});
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			// The action bar up arrow, enabled in onCreate, just closes this screen. The item is
			// still passed on to super.
			case android.R.id.home:
				finish();
			break;

			default:
			break;
		}
		
		return super.onOptionsItemSelected(menuItem);
	}
	

}
