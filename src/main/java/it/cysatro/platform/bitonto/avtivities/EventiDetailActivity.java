/*
 * Shows one event, passed in the intent, on a three-page ViewFlipper: a full-size poster page, a
 * map page that routes from an origin to the event, and a text detail page with an add-to-calendar
 * button. onCreate wires all three pages and the action-bar share buttons. The map is only built
 * in onResume through setMap, and setMyLocationMap, setBounds, graficaRisulato and urlCompose all
 * expect mMap and markerAzienda to exist by then. When the poster loads, saveInPicture writes it
 * to disk, and saved_complete with sh_file gates the generic share. Routes are fetched off the UI
 * thread by CalcolaPercorso and drawn by graficaRisulato. Facebook sharing runs loginToFacebook
 * and then postToWall, and onActivityResult hands the login result back to the SDK.
 */
package it.cysatro.platform.bitonto.avtivities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Address;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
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
import it.cysatro.platform.bitonto.mapUtils.ManagerMyAddress;
import it.cysatro.platform.bitonto.mapUtils.MyLocationListener;
import it.cysatro.platform.bitonto.models.Event;
import it.cysatro.platform.bitonto.utils.ConnectionChecker;
import it.cysatro.platform.bitonto.utils.FileManager;
import it.cysatro.platform.bitonto.widgets.AnimationFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class EventiDetailActivity extends ActionBarActivity {

	private static String APP_ID ="YOUR_FACEBOOK_APP_ID";
	ImageView geolocalizza,percorso,reset_form,share_btn,fb_share;
	EditText geolocalizzation_address_form;
	/**
	 * Marker whose info window is open, or null when none is. The marker click listener in setMap
	 * uses it to toggle windows.
	 */
	Marker lastOpened;
	Event evento;
	View event1,event2,event3; 
	private Location newLocation;
	ViewFlipper wf;
	ImageView event1_image_full,event1_go_detail,event1_go_map,event2_go_back_event,event3_add_to_cal,event3_preview,event3_go_back_event,event3_go_map;
	TextView event3_data,event3_address,event3_title,event3_description;
	private InputMethodManager imm;
	private GoogleMap mMap;
	/**
	 * Parsed result of the last directions response. CalcolaPercorso.onPostExecute sets it and
	 * graficaRisulato reads it.
	 */
	private JSONParserMap resultJSON;
	ConnectionChecker ck;
	/**
	 * The drawn route. It is removed before any new origin is shown or a new route is drawn, so at
	 * most one route is on the map.
	 */
	private Polyline polylinePercorso;
	/**
	 * Event marker. Its position is one corner of setBounds, and graficaRisulato moves it to the
	 * route's end point.
	 */
	private Marker markerAzienda, newLocationMarker;
	FileManager fm;
	/**
	 * Null means the origin is the device's own position. Otherwise it holds the address text that
	 * setMap puts back into the field.
	 */
	private String newAddress,myAddress;
	private MyLocationListener mLocationListener;
	/**
	 * Route origin. Set from the location listener at creation, then replaced by the locate button
	 * or by a geocoded address.
	 */
	double lat,lng;
	/**
	 * True only once saveInPicture has written sh_file. The share button does nothing while it is
	 * false.
	 */
	boolean saved_complete;
	private SupportMapFragment fragment;
	/**
	 * Saved poster file. The share intent sends it as EXTRA_STREAM and FacebookWallPost uploads
	 * it.
	 */
	File sh_file;
	private AsyncFacebookRunner mAsyncRunner;
	String FILENAME = "AndroidSSO_data";
	/**
	 * Assigned in loginToFacebook before authorize runs, so the onComplete callback there finds it
	 * set.
	 */
	private SharedPreferences mPrefs;
	private Facebook facebook = new Facebook(APP_ID);
	DisplayImageOptions options;
	RelativeLayout calendar_bar, address_area;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eventi_detail);

		// The custom action-bar view holds the two share buttons, so it must be set before they
		// are looked up.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setCustomView(R.layout.ab_download_form);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		ck = new ConnectionChecker(EventiDetailActivity.this);
		fm=new FileManager();
		saved_complete=false;
		// Only the fragment is kept here. The GoogleMap is taken from it later in setMap.
		fragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.emergenze_map);

		//TODO Richiesta posizione per il calcolo del percorso già in ingresso al dettaglio evento.
		mLocationListener = new MyLocationListener(EventiDetailActivity.this);

		// Read once at creation. setMap treats -999.99 in either value as no known position.
		lat=mLocationListener.getLatitude();
		lng=mLocationListener.getLongitude();
		imm =(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Starts non-null, so the first setMap with a known origin takes the else branch at 703
		// and writes this same text into the field with the field selected.
		myAddress="Posizione Corrente";

		// Both image loads share these options. RGB_565 uses two bytes per pixel instead of four,
		// and EXACTLY scales the image to the view's size.
		options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.displayer(new FadeInBitmapDisplayer(600))
		.build();

		fb_share = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.fb_share);
		share_btn = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.ab_btn_share);
		fb_share.setVisibility(View.VISIBLE);
		share_btn.setVisibility(View.VISIBLE);

		//TODO Recupero extra con oggetto in input dall'activity chiamante.
		evento =(Event) getIntent().getSerializableExtra("event_item");
		
		//TODO Prima view dell'activity. Contiene la prevew dell'evento e i tasti per passare agli altri 2 layout.
		wf=(ViewFlipper)findViewById(R.id.ViewFlipper1);

		//TODO Ottengo i parametri del display per ottenere una prevew intera della locandina
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		int width;
		// Display.getSize only exists from API 13 (HONEYCOMB_MR2), so older devices use the
		// deprecated getWidth. Only width is used further on.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2){
			display.getSize(size);
			width=size.x;
			@SuppressWarnings("unused")
			int height=size.y;
		}else{
			width = display.getWidth();
			@SuppressWarnings("unused")
			int height=display.getHeight();
		}

		event1 = findViewById(R.id.event1);
		event1_image_full=(ImageView)event1.findViewById(R.id.event1_image_full_size);
		// Height follows a fixed 0.76 width-to-height ratio. For example, a width of 720 px gives
		// 720/0.76 = 947.37, truncated to 947 px.
		event1_image_full.setLayoutParams(new RelativeLayout.LayoutParams(width, (int) (width/0.76f)));
		event1_go_detail = (ImageView)event1.findViewById(R.id.event1_btn_detail);
		event1_go_map=(ImageView)event1.findViewById(R.id.event1_btn_map);
		// The activity needs an Event under "event_item". Without it this first use of evento
		// throws a NullPointerException.
		ImageLoader.getInstance().displayImage(evento.getCoverUrl(),event1_image_full,options,new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String arg0, View arg1) {

			}

			@Override
			public void onLoadingFailed(String arg0, View arg1,FailReason arg2) {
				saved_complete=false;
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
				// The flag makes the poster go to disk once per load. saveInPicture sets it only
				// once the file is written; failure or cancellation clears it, so a later
				// successful load saves again.
				if(!saved_complete){
					saveInPicture(loadedImage);
				}
			}

			@Override
			public void onLoadingCancelled(String arg0, View arg1) {
				saved_complete=false;
			}
		});
		event1_go_detail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The last argument is the target page: the buttons use 0 for the poster, 1 for
				// the map and 2 for the detail text.
				AnimationFactory.flipTransition(wf,AnimationFactory.FlipDirection.RIGHT_LEFT,2);
			}
		});
		event1_go_map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimationFactory.flipTransition(wf,AnimationFactory.FlipDirection.RIGHT_LEFT,1);
			}
		});

		//TODO Seconda view dell'activity. Contiene la mappa con la posizione dell'evento, una casella di testo con
		//TODO l'indirizzo di partenza e i pulsanti per localizzare, calcolare il percorso e cancellare l'indirizzo.
		event2=findViewById(R.id.event2);
		event2_go_back_event=(ImageView)event2.findViewById(R.id.event2_btn_map);
		event2_go_back_event.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimationFactory.flipTransition(wf,AnimationFactory.FlipDirection.RIGHT_LEFT,0);
			}
		});
		geolocalizza=(ImageView)event2.findViewById(R.id.event2_localizza_btn);
		geolocalizza.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vLocal) {
				//TODO Il click sul pulsante localizza cancella il percorso corrente e recupera la posizione corrente.
				geolocalizzation_address_form.clearFocus();
				// The empty catch covers the case where no view has focus, because getCurrentFocus
				// then returns null.
				try{imm.hideSoftInputFromWindow(EventiDetailActivity.this.getCurrentFocus().getWindowToken(), 0);}catch(Exception e){}
				if(polylinePercorso!=null)polylinePercorso.remove();
				// With a known fix, the origin moves there, and myAddress becomes null to mark it
				// as the device position. Without one, the listener is asked for a location and
				// the map stays as it is for now.
				if(mLocationListener.getLastLocation()!=null){
					lat=mLocationListener.getLastLocation().getLatitude();
					lng=mLocationListener.getLastLocation().getLongitude();
					setMyLocationMap(lat, lng);
					myAddress=null;
					geolocalizzation_address_form.setText("Posizione Corrente");
				}else{
					mLocationListener.getLocation();
				}
			}
		});			  		  	
		percorso = (ImageView)event2.findViewById(R.id.event2_percorso_btn);
		percorso.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{imm.hideSoftInputFromWindow(EventiDetailActivity.this.getCurrentFocus().getWindowToken(), 0);}catch(Exception e){}	
				// Any exception while building the URL lands in the catch at 261, which shows the
				// same "not available" message as being offline. urlCompose throws, for example,
				// when the map has no my-location yet.
				if (ck.isConnectingToInternet()){
					try {
						Toast.makeText(getApplicationContext(), "Calcolo del percorso avviato",Toast.LENGTH_SHORT).show();
						CalcolaPercorso task = new CalcolaPercorso();
						task.execute(new String[] { urlCompose() });
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(),"La funzionalità 'Calcolo del percorso' non è disponibile", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getApplicationContext(),"La funzionalità 'Calcolo del percorso' non è disponibile", Toast.LENGTH_SHORT).show();
				}
			}
		});
		geolocalizzation_address_form=(EditText)event2.findViewById(R.id.event2_address_etxt);
		geolocalizzation_address_form.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The field is assigned at 269, before any of its listeners can fire, so the clear
				// at 237 finds it set.
				Boolean handled = false;
				if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
					handled=true;
					// Enter's key up is consumed too, but only the key down geocodes.
					if(event.getAction() != KeyEvent.ACTION_DOWN) return handled;
					if(ck.isConnectingToInternet()){
						//TODO Cerco solo il primo indirizzo disponibile, e se esiste, provo ad ottenere la stringa.
						List<Address> myAddressList=ManagerMyAddress.getInstance().getLocationFromAddress(geolocalizzation_address_form.getText().toString(), getApplicationContext());
						if(myAddressList.size()>0){
							lat=myAddressList.get(0).getLatitude();
							lng=myAddressList.get(0).getLongitude();
							List<String> listStringMyAddress =ManagerMyAddress.getInstance().getAddresses(myAddressList, getApplicationContext());
							// The keyboard is hidden before the field's text is replaced.
							imm.hideSoftInputFromWindow(EventiDetailActivity.this.getCurrentFocus().getWindowToken(), 0);
							if(listStringMyAddress.size()>0){
								if(polylinePercorso!=null)polylinePercorso.remove();
								setMyLocationMap(lat, lng);
								// A non-null myAddress makes setMap restore this text on the next
								// resume instead of the current-position label.
								myAddress = listStringMyAddress.get(0);
								geolocalizzation_address_form.setText(listStringMyAddress.get(0));
								geolocalizzation_address_form.clearFocus();
							}
						}  
					}else{		
						// The click listener at 306 clears this placeholder the next time the
						// field is tapped.
						geolocalizzation_address_form.setText("Indirizzo non disponibile");
						imm.hideSoftInputFromWindow(EventiDetailActivity.this.getCurrentFocus().getWindowToken(), 0);
					}
				}
				return handled;
			}
		});

		geolocalizzation_address_form.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses contains, so any text that includes either placeholder is wiped on tap.
				if(geolocalizzation_address_form.getText().toString().contains("Posizione Corrente")||geolocalizzation_address_form.getText().toString().contains("Indirizzo non disponibile")){
					geolocalizzation_address_form.setText("");
				}

			}
		});
		geolocalizzation_address_form.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				//TODO Controllo la barra dell'indirizzo. Se è piena compare il pulsante per poter cancellare il contenuto della stessa
				if(geolocalizzation_address_form.getText().length()>0&&!(geolocalizzation_address_form.getText().toString().equals("Posizione Corrente"))){
					reset_form.setVisibility(View.VISIBLE);
				}else{
					reset_form.setVisibility(View.GONE);
				}
			}
		});
		reset_form=(ImageView)event2.findViewById(R.id.event2_cancella_etxt);
		reset_form.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				geolocalizzation_address_form.setText("");
			}
		});

		//TODO Terza view. Contiene il dettaglio dell'evento. Stessi pulsanti della prima view.
		event3 = findViewById(R.id.event3);
		event3_data=(TextView)event3.findViewById(R.id.event3_data_txt);
		// The typefaces are static fields on Splash and must already be loaded when this page is
		// built.
		event3_data.setTypeface(Splash.HELVETICA_REGULAR);
		event3_preview=(ImageView)event3.findViewById(R.id.event3_cover_event_img);
		event3_address=(TextView)event3.findViewById(R.id.event3_address_txt);
		event3_address.setTypeface(Splash.HELVETICA_REGULAR);
		event3_title=(TextView)event3.findViewById(R.id.event3_event_title_txt);
		event3_title.setTypeface(Splash.HELVETICA_BOLD);
		event3_description=(TextView)event3.findViewById(R.id.event3_description);
		event3_description.setTypeface(Splash.HELVETICA_REGULAR);
		event3_add_to_cal=(ImageView)event3.findViewById(R.id.event3_add_event_calendar_btn);
		event3_go_back_event=(ImageView)event3.findViewById(R.id.event3_btn_back_event);
		event3_go_map=(ImageView)event3.findViewById(R.id.event3_btn_map);
		calendar_bar = (RelativeLayout)event3.findViewById(R.id.event3_calendar_bar);
		address_area = (RelativeLayout)event3.findViewById(R.id.event3_address_area);

		//TODO set the Text View;
		if (!(evento.getDate()==null||evento.getDate().equalsIgnoreCase( ""))&&!(evento.getDate().equalsIgnoreCase("null"))){
			event3_data.setText(setDate(evento.getDate()));
		}else calendar_bar.setVisibility(View.GONE);
		if (!(evento.getAddress()==null||evento.getAddress().equalsIgnoreCase( ""))&&!(evento.getAddress().equalsIgnoreCase("null"))){
			event3_address.setText(evento.getAddress());
		}else address_area.setVisibility(View.GONE);
		if (!(evento.getName()==null||evento.getName().equalsIgnoreCase( ""))&&!(evento.getName().equalsIgnoreCase("null"))){
			event3_title.setText(evento.getName());
		}else event3_title.setVisibility(View.INVISIBLE);
		if (!(evento.getDescription()==null||evento.getDescription().equalsIgnoreCase( ""))&&!(evento.getDescription().equalsIgnoreCase("null"))){
			event3_description.setText(evento.getDescription());
		}else event3_description.setText("");
		//TODO set the Preview image;
		ImageLoader.getInstance().displayImage(evento.getCoverPreviewUrl(),event3_preview,options);

		//TODO seters of onclick listener
		event3_go_back_event.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimationFactory.flipTransition(wf,AnimationFactory.FlipDirection.RIGHT_LEFT,0);
			}
		});
		event3_go_map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimationFactory.flipTransition(wf,AnimationFactory.FlipDirection.RIGHT_LEFT,1);
			}
		});
		event3_add_to_cal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();    
				// cal starts at the current time. If the date does not parse as dd-MM-yyyy, for
				// example a slash-separated date that setDate still accepts, the exception is
				// swallowed and the entry starts at the current time.
				try { cal.setTime(new SimpleDateFormat("dd-MM-yyyy").parse(evento.getDate())); } catch (ParseException e) { }
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");
				intent.putExtra("title", evento.getName());
				intent.putExtra("description",evento.getDescription() );

				intent.putExtra("eventLocation",evento.getAddress());
				// The event is added as an all-day entry on the event's day. The calendar app fills
				// in the rest from these extras.
				intent.putExtra("allDay", true);

				intent.putExtra("beginTime", cal.getTimeInMillis());
				startActivity(intent);
			}
		});
		share_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Until the poster has been saved, a tap does nothing and gives no feedback.
				if(saved_complete){
					Intent targetedShare = new Intent(Intent.ACTION_SEND);
					targetedShare.setType("image/*");
					// A null address becomes empty text. Date and description are added as they
					// are, so missing values show up as "null".
					targetedShare.putExtra(Intent.EXTRA_TEXT, "Evento sponsorizzato tramite : "+getResources().getString(R.string.app_name)+"\n presso "+(evento.getAddress()==null?"":evento.getAddress().toUpperCase())+" in data " + evento.getDate() +"\n\n"+evento.getDescription());
					targetedShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sh_file));
					startActivity(Intent.createChooser(targetedShare, "Condividi con:"));
				}
			}
		});

		fb_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginToFacebook();
			}
		});
	}

	/**
	 * Splits on "-" if one is present, otherwise on "/", and maps the two-digit middle part to an
	 * Italian month name. For example, 07-03 followed by a year gives "07 Marzo" and the year. A
	 * month without a leading zero, such as "3", matches no branch and the input comes back
	 * unchanged. Input with fewer than three parts throws ArrayIndexOutOfBoundsException.
	 */
	public String setDate(String pData){
		String[] data_divisa;
		if (pData.contains("-")) data_divisa = pData.split("-");else data_divisa = pData.split("/");
		if(data_divisa[1].equalsIgnoreCase("01")) pData = data_divisa[0]+" Gennaio "+data_divisa[2];
		else if(data_divisa[1].equalsIgnoreCase("02")) pData = data_divisa[0]+" Febbraio "+data_divisa[2];
		else if(data_divisa[1].equalsIgnoreCase("03")) pData = data_divisa[0]+" Marzo "+data_divisa[2];
		else if(data_divisa[1].equalsIgnoreCase("04")) pData = data_divisa[0]+" Aprile "+data_divisa[2];
		else if(data_divisa[1].equalsIgnoreCase("05")) pData = data_divisa[0]+" Maggio "+data_divisa[2];
		else if(data_divisa[1].equalsIgnoreCase("06")) pData = data_divisa[0]+" Giugno "+data_divisa[2];
		else if(data_divisa[1].equalsIgnoreCase("07")) pData = data_divisa[0]+" Luglio "+data_divisa[2];
		else if(data_divisa[1].equalsIgnoreCase("08")) pData = data_divisa[0]+" Agosto "+data_divisa[2];
		else if(data_divisa[1].equalsIgnoreCase("09")) pData = data_divisa[0]+" Settembre "+data_divisa[2];
		else if(data_divisa[1].equalsIgnoreCase("10")) pData = data_divisa[0]+" Ottobre "+data_divisa[2];
		else if(data_divisa[1].equalsIgnoreCase("11")) pData = data_divisa[0]+" Novembre "+data_divisa[2];
		else if(data_divisa[1].equalsIgnoreCase("12")) pData = data_divisa[0]+" Dicembre "+data_divisa[2];
		return pData;
	}
	
	
	public void loginToFacebook() {

		// The token and expiry come from this activity's private preferences. An expiry of 0 means
		// none was stored.
		mPrefs = getPreferences(MODE_PRIVATE);
		String access_token = mPrefs.getString("access_token", null);
		long expires = mPrefs.getLong("access_expires", 0);

		if (access_token != null) {
			facebook.setAccessToken(access_token);
		}

		if (expires != 0) {
			facebook.setAccessExpires(expires);
		}

		// When the session is not valid, the authorize flow runs. On success it saves the token
		// and expiry for next time and then posts. A valid session posts at once.
		if (!facebook.isSessionValid()) {
			// The login result comes back through onActivityResult, which must forward it to
			// authorizeCallback for this listener to be called.
			facebook.authorize(this,
					new String[] { "email", "publish_stream", "read_stream",
					"offline_access" }, new Facebook.DialogListener() {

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
							editor.commit();
							postToWall();
						}

						// On error or cancel nothing is posted and no message is shown.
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
		// Forwards every result to the SDK so that a pending authorize call can finish.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		switch (menuItem.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Opens the stream.publish feed dialog. It sends the cover's remote URL as the picture, not
	 * the saved file, with a caption built like the share text. The dialog's callbacks do nothing.
	 */
	public void postToWall() {
		Bundle b = new Bundle();

		b.putString("picture",evento.getCoverUrl());
		b.putString("method", "photos.upload");
		b.putString("caption", "presso "+(evento.getAddress()==null?"":evento.getAddress().toUpperCase())+" in data " + evento.getDate());
		b.putString("description",evento.getDescription());
		b.putString("name", evento.getName());


		facebook.dialog(this, "stream.publish", b, new Facebook.DialogListener() {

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
	 * When a dialog completes, it starts the FacebookWallPost upload. Errors are only printed.
	 */
	public class FaceBookWallPostListener implements Facebook.DialogListener {

		@Override
		public void onComplete(Bundle values) { 
			new FacebookWallPost().execute();
		}

		@Override
		public void onCancel() {}

		@Override
		public void onError(DialogError e) {
			e.printStackTrace();
		}

		@Override
		public void onFacebookError(FacebookError e) {
			e.printStackTrace();
		}
	}

	private class FacebookWallPost extends AsyncTask<String, Void, String>  {

		private Dialog pDialog;

		/**
		 * Decodes sh_file, encodes it again as PNG, and posts it to me/photos with the stored
		 * access token. PNG is lossless, so the quality value 90 has no effect. Any exception,
		 * including a null sh_file, returns that exception's message in place of "success".
		 */
		@Override
		protected String doInBackground(String... params) {
			try {

				String path = sh_file.getAbsolutePath();
				Bundle parameters = new Bundle();

				parameters.putString("message", "PROVA EXAMPLE STUDIO");
				try {
					Bitmap bi = BitmapFactory.decodeFile(sh_file.getAbsolutePath());
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bi.compress(Bitmap.CompressFormat.PNG, 90, baos);
					byte[] data = baos.toByteArray();

					if (data != null) {
						parameters.putByteArray("picture", data);
					}

					parameters.putString("access_token",facebook.getAccessToken());
					facebook.request("me");
					facebook.request("me/photos", parameters, "POST");

					return "success";
				} catch (Exception e) {
					return e.getMessage();
				} 
			} catch (Exception e) {
				return e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String result) {

			// pDialog is created in onPreExecute, which runs on the UI thread before
			// doInBackground, so it is set here.
			pDialog.dismiss();

			if (result.equals("success")) {
				Toast.makeText(EventiDetailActivity.this, "WallPost Successfully Done",Toast.LENGTH_SHORT).show();

				try {
					// On success this deletes examplestore.jpg in the Examplestore folder of
					// external storage. sh_file itself is left in place.
					File photo = new File(Environment.getExternalStorageDirectory().toString()+ "/Examplestore", "examplestore.jpg");
					photo.delete();
				} catch (Exception e) {
				}
			} else {
				Toast.makeText(EventiDetailActivity.this, "Failed to post \n " + result, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(EventiDetailActivity.this);
			pDialog.show();
		}
	}

	/**
	 * Writes the poster as JPEG at quality 90 into the app's picture directory and asks the media
	 * scanner to index it. On success it records the file for sharing. On IOException it leaves
	 * both sh_file and the flag unchanged and tells the user that sharing is not possible.
	 */
	private void saveInPicture(Bitmap bitmap) {
		File file;
		try {
			File dir=fm.getOrCreatePictureDirectory(getResources().getString(R.string.app_name));
			// The name is whole seconds since the epoch. Two saves within the same second get the
			// same name: createNewFile then returns false and the stream overwrites the file.
			String picName = (new Date().getTime() / 1000) + ".jpeg";
			file = new File(dir,picName);
			file.createNewFile();
			FileOutputStream fOut = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
			fOut.close();
			String[] paths = new String[1];
			paths[0] = file.toString(); 
			// Scanning adds the new file to the media store so that other apps can find it.
			MediaScannerConnection.scanFile(this, paths, null, null);
			// sh_file is set before the flag, so a true flag always has a file behind it.
			sh_file = file;
			saved_complete=true;
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), "Impossibile condividere i contenuti...", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		// finish is called and then super, which would finish the activity on its own as well.
		EventiDetailActivity.this.finish();
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// setMap runs on every resume. If it throws, for example because Play Services are
		// missing, the stack trace is printed and the map page stays without a map.
		try{
			setMap();
			mMap.getUiSettings().setAllGesturesEnabled(true);
			mMap.getUiSettings().setZoomControlsEnabled(false);
		} catch (Exception e) {  
			e.printStackTrace();
		}

	}
	//TODO medoto per settare la mappa la prima volta
	@SuppressWarnings("deprecation")
	private void setMap() throws GooglePlayServicesNotAvailableException {
		// The maps library must be initialized before BitmapDescriptorFactory and
		// CameraUpdateFactory are used below.
		MapsInitializer.initialize(this);
		// The marker and origin setup run only the first time. The marker click listener is set
		// again on each call.
		if (mMap == null) {
			mMap = fragment.getMap();
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			// The event coordinates are narrowed to float and then widened back to double for the
			// LatLng.
			markerAzienda = mMap.addMarker(new MarkerOptions().position(new LatLng(evento.getLatitude().floatValue(), evento.getLongitude().floatValue()))
					.title(evento.getName()).snippet(evento.getAddress())
					.icon(BitmapDescriptorFactory.defaultMarker())
			);
			// -999.99 in either value means no known origin. With a last location, the device
			// position becomes the origin. Without one, a location is requested and the camera
			// zooms to the event at level 8.5.
			if(lat==-999.99||lng==-999.99){
				if(mLocationListener.getLastLocation()!=null){
					lat=mLocationListener.getLatitude();
					lng=mLocationListener.getLongitude();
					setMyLocationMap(lat, lng);
					geolocalizza.requestFocus();
					geolocalizza.setSelected(true);
					geolocalizzation_address_form.setText("Posizione Corrente");;
					geolocalizzation_address_form.setSelected(false);
					setBounds();
				}else{ 
					mLocationListener.getLocation();
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(evento.getLatitude().floatValue(), evento.getLongitude().floatValue()), 8.5f));
				}
			}else{
				setMyLocationMap(lat, lng);
				// A null myAddress means the origin is the device position, so the locate button
				// is shown as selected. Otherwise the stored address is written into the field.
				if(myAddress==null){
					geolocalizza.requestFocus();
					geolocalizza.setSelected(true);
					geolocalizzation_address_form.setText("Posizione Corrente");;
					geolocalizzation_address_form.setSelected(false);
				}else{
					geolocalizza.setSelected(false);
					geolocalizzation_address_form.setText(myAddress);
					geolocalizzation_address_form.setSelected(true);
				}
				setBounds();
			}
		}
		// Tapping the marker whose window is open closes it. Tapping another one moves the open
		// window to that marker. Returning true consumes the tap, so the map's default camera move
		// and info window do not happen.
		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				try{imm.hideSoftInputFromWindow(EventiDetailActivity.this.getCurrentFocus().getWindowToken(), 0);}catch(Exception e){}
				if(lastOpened!=null){
					lastOpened.hideInfoWindow();
					if(lastOpened.equals(marker)){
						lastOpened=null;
						return true;
					}
				}
				marker.showInfoWindow();
				lastOpened=marker;
				return true;
			}
		});
	}
	
	//TODO medoto per settare la posizione dell'utente. utilizzato dai pulsanti Geolocalizza e Cerca Indirizzo
	@SuppressWarnings("deprecation")
	private void setMyLocationMap(Double pLat,Double pLng){
		// Does nothing while mMap is null. Otherwise it installs a location source that reports
		// the given point, with 100 m accuracy, each time the my-location layer activates it. The
		// map's my-location, which setBounds and urlCompose read, then comes from this point
		// instead of the device.
		if (mMap != null) {
			mMap.setLocationSource(new LocationSource() {
				private OnLocationChangedListener mListener;
				@Override
				public void deactivate() {
					mListener=null;
				}
				@Override
				public void activate(OnLocationChangedListener listener) {
					mListener = listener;
					if (mListener != null) {
						Location location = new Location("Tu sei qui");
						location.setLatitude(pLat);
						location.setLongitude(pLng);
						location.setAccuracy(100f);	
						mListener.onLocationChanged(location);
					}
				}
			});
			// Enabled after setLocationSource, so the layer draws from the fixed point above. The
			// built-in button is hidden so the locate button stays the only way to reset the
			// origin.
			mMap.setMyLocationEnabled(true);
			mMap.getUiSettings().setMyLocationButtonEnabled(false);
			setBounds();
		}
	}

	//TODO metodo grafcaRisulato. richiamato dal listener onPostExecute()
	private void graficaRisulato(){
		if(polylinePercorso!=null)
			polylinePercorso.remove();
		markerAzienda.setPosition((resultJSON.getLatLngEnd()));
		polylinePercorso=mMap.addPolyline(resultJSON.getOverviewPolyline().color(getResources().getColor(R.color.polyline)));
		LatLngBounds llb = resultJSON.getLatLngBounds();
		mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(llb,getResources().getInteger(R.integer.map_padding)), 3000, null);
	}



	private class CalcolaPercorso extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... uri) {
			String response = "";
			for (String url : uri) {
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				try {
					HttpResponse execute = client.execute(httpGet);
					InputStream content = execute.getEntity().getContent();
					BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
					String s = "";
					while ((s = buffer.readLine()) != null) {
						response += s;
					}
					buffer.close();
				} catch (Exception e) {
					response="";
					Log.d("Parse", "ERRORE");
					e.printStackTrace();
				}
				client.getConnectionManager().shutdown();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result){ 
			// Results that arrive after the activity has started finishing are ignored. An empty
			// body and a parsed response that is not a correct result both give the same "not
			// calculated" message.
			if(!EventiDetailActivity.this.isFinishing()){
				if(result.equals("")){
					Toast.makeText(getApplicationContext(), "Percorso non calcolato",Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getApplicationContext(), "Calcolo del percorso terminato",Toast.LENGTH_SHORT).show();
					resultJSON = new JSONParserMap(result);
					if(resultJSON.isRisultatoCorretto()){
						graficaRisulato();
					}else{
						Toast.makeText(getApplicationContext(), "Percorso non calcolato",Toast.LENGTH_SHORT).show();   		
					}
				}
			}
		}
	}

	/**
	 * The origin is the map's my-location, which setMyLocationMap feeds, and the destination is
	 * the event. For example, an origin at 41.1,16.6 gives origin=41.1,16.6&destination= followed
	 * by the event's coordinates, driving mode and Italian-language text.
	 */
	private String urlCompose(){
		String url = "http://maps.googleapis.com/maps/api/directions/json?";
		url+="origin="+mMap.getMyLocation().getLatitude()+","+mMap.getMyLocation().getLongitude();
		url+="&destination=";
		url+=evento.getLatitude()+","+evento.getLongitude();
		url+="&mode=driving";
		url+="&language=it";
		url+="&sensor="+"false";
		Log.d("URL", url);
		return url;
	}
	//TODO metodo per il settaggio del bounds
	private void setBounds(){
		double latMin,latMax,lngMin,lngMax;
		//TODO Coordinate latitudine bounds
		if(mMap.getMyLocation().getLatitude()<markerAzienda.getPosition().latitude){
			latMin=mMap.getMyLocation().getLatitude();
			latMax=markerAzienda.getPosition().latitude;
		}else{
			latMin=markerAzienda.getPosition().latitude;
			latMax=mMap.getMyLocation().getLatitude();
		}
		//TODO Coordinate longitudine bounds
		if(mMap.getMyLocation().getLongitude()<markerAzienda.getPosition().longitude){
			lngMin=mMap.getMyLocation().getLongitude();
			lngMax=markerAzienda.getPosition().longitude;
		}else{
			lngMin=markerAzienda.getPosition().longitude;
			lngMax=mMap.getMyLocation().getLongitude();
		}//set bounds
		final LatLngBounds llb = new LatLngBounds(new LatLng(latMin,lngMin), new LatLng(latMax, lngMax));
		
		try{ 
			// newLatLngBounds with padding throws IllegalStateException when the map has not been
			// laid out yet. The catch then defers the same animation to the first camera change.
			mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(llb,getResources().getInteger(R.integer.map_padding)), 3000, null);
		}catch(IllegalStateException e1){
			// the map has no size yet: animate once the first camera change arrives
			mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition arg0) {
					mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(llb, getResources().getInteger(R.integer.map_padding)), 3000, null);
					// The listener removes itself, so the deferred animation runs only once.
					mMap.setOnCameraChangeListener(null);
				}
			});
		}
	}
}
