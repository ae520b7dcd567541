/*
 * Shows a map for one business whose name, address and coordinates arrive in the launching intent,
 * and lets the user route to it by car. The user's origin is kept in lat/lng and pushed to the map
 * through a fixed LocationSource, so the map's my-location point is whatever the GPS button or the
 * typed, geocoded address last set. The route button builds a Directions API URL from that point
 * to the business and downloads it in an AsyncTask; the parsed result is drawn as one polyline,
 * which any change of origin removes. onCreate wires the views and listeners, and onResume builds
 * the map once through setMap, which places the marker and frames both points.
 */
package it.cysatro.platform.bitonto.avtivities;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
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

import it.cysatro.platform.bitonto.R;
import it.cysatro.platform.bitonto.mapUtils.JSONParserMap;
import it.cysatro.platform.bitonto.mapUtils.ManagerMyAddress;
import it.cysatro.platform.bitonto.mapUtils.MyLocationListener;
import it.cysatro.platform.bitonto.utils.ConnectionChecker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class InfoDetailActivity extends ActionBarActivity{
	
	private SupportMapFragment fragment;    
    ImageView route;    
    ImageView localizza;   
    /**
     * Last drawn route; it is removed before a new origin or route is set, so at most one route is
     * on the map.
     */
    private Polyline polylinePercorso;
    private GoogleMap mMap;
    EditText address_bar;
    /**
     * Current route origin; setMap treats -999.99 in either value as "no known position".
     */
    double lng,lat;
    /**
     * Business coordinates from the intent; -999.99f means the extra was missing, and then no
     * marker is added.
     */
    Float longitude;
    Float latitude;
    /**
     * Marker whose info window is open, kept so that a second tap on it closes the window instead
     * of reopening it.
     */
    Marker lastOpened;    
    ConnectionChecker ck;
    ImageView reset;
    /**
     * Parsed last directions response, read by graficaRisulato.
     */
    private JSONParserMap resultJSON;
    
    String azienda_name, azienda_addres;
    /**
     * Text restored in the address bar when the map is built; null stands for the current
     * position.
     */
    private String myAddress;   
    private MyLocationListener mLocationListener;
    /**
     * Stays null when the intent carried no coordinates; setBounds then does nothing.
     */
    private Marker markerAzienda;
    
    private InputMethodManager imm;
    ImageView collapse;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_detail);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        Intent i = getIntent();
        
       
        azienda_name = i.getStringExtra("azienda_name");
        azienda_addres = i.getStringExtra("azienda_address");
        latitude = i.getFloatExtra("azienda_lat",-999.99f);
        longitude = i.getFloatExtra("azienda_lng",-999.99f);
            
        ck= new ConnectionChecker(this);

        fragment = ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.full_map));
        mLocationListener = new MyLocationListener(this);
        // Starting origin; if it holds the -999.99 value, setMap uses the listener's last fix
        // instead or calls getLocation.
        lat = mLocationListener.getLatitude();
        lng = mLocationListener.getLongitude();
        
        imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        
        myAddress = "Posizione Corrente";
        
        //inizializzo oggetti dai tag xml
        address_bar = (EditText)findViewById(R.id.address_bar);
        address_bar.setTypeface(Splash.HELVETICA_REGULAR);
        reset = (ImageView)findViewById(R.id.reset_form);
        // Hidden until afterTextChanged sees text other than exactly "Posizione Corrente".
        reset.setVisibility(View.GONE);
        route = (ImageView)findViewById(R.id.map_route);        
        localizza =(ImageView)findViewById(R.id.map_localizza);
        collapse = (ImageView)findViewById(R.id.map_collapse);
        
        localizza.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vLocal) {
                try {      
                	address_bar.clearFocus(); 
                	// getCurrentFocus can be null when no view has focus; the empty catch makes
                	// hiding the keyboard best-effort.
                	try{ imm.hideSoftInputFromWindow(InfoDetailActivity.this.getCurrentFocus().getWindowToken(), 0);}catch (Exception e) {}
                    if(polylinePercorso != null)   polylinePercorso.remove();               	                   
                	// With a cached fix the origin moves there; otherwise getLocation is called
                	// and the map is left unchanged on this tap.
                	if (mLocationListener.getLastLocation() != null) {
                		
                		lat = mLocationListener.getLastLocation().getLatitude();
                		lng = mLocationListener.getLastLocation().getLongitude();
                		setMyLocationMap(lat, lng);
                        // Null makes setMap show "Posizione Corrente" if the map is built again.
                        myAddress = null;        
                        address_bar.setText("Posizione Corrente");
                        
                	} else mLocationListener.getLocation(); 	                   
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        route.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	try{ imm.hideSoftInputFromWindow(InfoDetailActivity.this.getCurrentFocus().getWindowToken(), 0);}catch (Exception e) {}
                // Any exception from urlCompose or execute, such as when the map has no
                // my-location point yet, ends in the "not available" toast.
                if(ck.isConnectingToInternet()) {
                	try{    
                		Toast.makeText(getApplicationContext(), "Calcolo del percorso avviato", Toast.LENGTH_SHORT).show();
                		CalcolaPercorso task = new CalcolaPercorso();
                        // The download runs off the UI thread; onPostExecute draws on the UI
                        // thread.
                        task.execute(new String[]{urlCompose()});    
                	} catch (Exception e) {
                		Toast.makeText(getApplicationContext(), "La funzionalità 'Calcolo del percorso' non è disponibile", Toast.LENGTH_SHORT).show();
                	}    
                } else 
                	Toast.makeText(getApplicationContext(), "La funzionalità 'Calcolo del percorso' non è disponibile", Toast.LENGTH_SHORT).show();
            	
            }

        });      
        
        
        
        address_bar.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    handled = true;
                    // Enter's key up is consumed too, but only the key down geocodes.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return handled;
                    if(ck.isConnectingToInternet()) { 
                	    // Geocodes the typed text and uses only the first match as the new origin.
                	    List<Address> myAddressList= ManagerMyAddress.getInstance().getLocationFromAddress(address_bar.getText().toString(), getApplicationContext());
                		if(myAddressList.size()>0){
                			lat = myAddressList.get(0).getLatitude();
                			lng = myAddressList.get(0).getLongitude();
                			List<String> listStringMyAddress=ManagerMyAddress.getInstance().getAddresses(myAddressList, getApplicationContext());
                			imm.hideSoftInputFromWindow(InfoDetailActivity.this.getCurrentFocus().getWindowToken(), 0);
                			// The map moves only when the match yields a display string, which
                			// then replaces the typed text.
                			if (listStringMyAddress.size()>0) {
                				if(polylinePercorso != null)   polylinePercorso.remove();                               	
                				setMyLocationMap(lat, lng);                        
                				myAddress=listStringMyAddress.get(0);
                				address_bar.setText(listStringMyAddress.get(0));
                				address_bar.clearFocus();
                			}
                		}
                    } else { 
                    		// Offline, the bar shows a message that a later tap on the bar clears.
                    		address_bar.setText("Indirizzo non disponibile");
                    		imm.hideSoftInputFromWindow(InfoDetailActivity.this.getCurrentFocus().getWindowToken(), 0);
                    }                     
                }
                return handled;
            }

        });
        
        address_bar.setOnClickListener( new View.OnClickListener() {           	
            @Override
            public void onClick(View v) {
                // Uses contains, so any text holding one of these two messages is cleared on tap,
                // leaving the bar ready for typing.
                if(address_bar.getText().toString().contains("Posizione Corrente")||address_bar.getText().toString().contains("Indirizzo non disponibile"))	address_bar.setText("");                        
            }
        });
        
        address_bar.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (address_bar.getText().length() > 0 &&(!address_bar.getText().toString().equals("Posizione Corrente")))
                    reset.setVisibility(View.VISIBLE);
                else
                    reset.setVisibility(View.GONE);
            }
        });
        
        reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    address_bar.setText("");
			}
        });
        
        collapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    
    @Override
	public void onBackPressed() {
		finish();
		// finish() comes first; super.onBackPressed() then runs the default back handling.
		super.onBackPressed();
	}


	@Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Ad ogni onResume inizializza la mappa (se non ancora creata) e ne imposta i gesti
     */
    
    @Override
    public void onResume() {
        super.onResume();
        try {
                setMap();  
                // Runs on every resume; if setMap throws, for example because Play Services are
                // unavailable, the gesture settings are skipped and the error is only printed.
                mMap.getUiSettings().setAllGesturesEnabled(true);
                mMap.getUiSettings().setZoomControlsEnabled(false);                
        } catch (Exception e){
            e.printStackTrace();
        }

    }
    
    //crea la mappa (evitando di fare problemi nel caso sia già settata)
    private void setMap() throws GooglePlayServicesNotAvailableException {
        MapsInitializer.initialize(this);
        // The map is built once; later resumes only register the marker click listener again.
        if (mMap == null) {
            mMap = fragment.getMap();
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            if ((latitude==-999.99f||longitude==-999.99f)) {}
            else markerAzienda = mMap.addMarker(new MarkerOptions()
            .position(new LatLng(latitude,longitude))
            .title(azienda_name)
            .snippet(azienda_addres)
            .icon(BitmapDescriptorFactory.defaultMarker()));
            
            // No origin yet: use the cached fix if any; otherwise call getLocation and zoom to 8.5
            // on the business coordinates.
            if ((lat==-999.99||lng==-999.99)) {            	
                if(mLocationListener.getLastLocation() != null) {         	
                	lat = mLocationListener.getLatitude();
                	lng = mLocationListener.getLongitude();
                	setMyLocationMap(lat, lng);
                	address_bar.setText("Posizione Corrente");
				setBounds();          
                } else  {
                	mLocationListener.getLocation();                	
                	CameraUpdate center =CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 8.5f);                    
                    mMap.animateCamera(center);                    
                }
            } else {
            		// Origin already known: show it, restore the bar text and frame both points.
            		setMyLocationMap(lat, lng);
            		if (myAddress == null) address_bar.setText("Posizione Corrente");
            		else address_bar.setText(myAddress);
            		setBounds();
            } 
            
        }
        // Set on every call, replacing the previous listener.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                try{ imm.hideSoftInputFromWindow(InfoDetailActivity.this.getCurrentFocus().getWindowToken(), 0);}catch (Exception e) {}
                // Tapping the open marker closes it; tapping another closes the old window and
                // opens the new one. Returning true stops the map's default handling, so the
                // camera does not jump to the marker.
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
     * Swaps in a LocationSource that reports only this fixed point at 100 m accuracy, so the
     * my-location point and getMyLocation follow the chosen origin and not the GPS.
     */
    private void setMyLocationMap(final Double pLat, final Double pLng) {
    	if(mMap!=null){
    		mMap.setLocationSource(new LocationSource() {
    			private OnLocationChangedListener mListener;
    			@Override
    			public void deactivate() {
    				mListener=null;    				
    			}
    			@Override
    			public void activate(OnLocationChangedListener listener) {
    				mListener=listener;
    				
    				if(mListener!=null){
    					Location location= new Location("Tu sei qui");
    					location.setLatitude(pLat);
    					location.setLongitude(pLng);
    					location.setAccuracy(100);
    					mListener.onLocationChanged(location);
    				}
    				
    			}
    		});
    		    		
    		// Enabling my-location makes the map call activate on the source set just above.
    		mMap.setMyLocationEnabled(true);
    		
    		mMap.getUiSettings().setMyLocationButtonEnabled(false);
    		// Needs a my-location fix; with no markerAzienda it leaves the camera as it is.
    		setBounds();
		}    
    }
    
    /**
     * Expects markerAzienda to exist: it moves the marker to the route's end point, draws the
     * overview polyline in R.color.polyline and animates for 3000 ms to the route's bounds with
     * the map_padding margin.
     */
    private void graficaRisulato(){
        if(polylinePercorso != null)   polylinePercorso.remove(); 
         markerAzienda.setPosition(resultJSON.getLatLngEnd());
        polylinePercorso = mMap.addPolyline(resultJSON.getOverviewPolyline().color(getResources().getColor(R.color.polyline)));
        LatLngBounds llb = resultJSON.getLatLngBounds();
        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(llb, getResources().getInteger(R.integer.map_padding)), 3000, null);
    }    
 
    /**
     * Example: my-location 41.1,16.6 and business 41.2,16.7 give
     * ...origin=41.1,16.6&destination=41.2,16.7&mode=driving&language=it&sensor=false.
     */
    private String urlCompose(){
        String url = "http://maps.googleapis.com/maps/api/directions/json?origin=";
        //aggiungo origine
        url=url + mMap.getMyLocation().getLatitude() + "," + mMap.getMyLocation().getLongitude();
        //aggiungo destinazione
        url = url + "&destination="; 
        url = url + latitude + "," + longitude;
            //aggiungo modalità
            url=url + "&mode=driving";
            //aggiungo lingua
            url=url + "&language=it";
            //aggiungo sensore
            url=url + "&sensor=false";
            
            Log.d("URL", url);
            return url;
    }

  //metodo che genera i bounds della mappa tra posizione corrente e azienda
    private void setBounds(){    	
    	// No company coordinates came with the intent, so there is no marker to fit.
    	if (markerAzienda == null) return;
    	// Builds the south-west and north-east corners from the per-axis minimum and maximum.
    	// Example: me at (41.0, 16.9) and the business at (41.1, 16.7) give SW (41.0, 16.7) and NE
    	// (41.1, 16.9).
    	final LatLngBounds llb;
    	double latMin, latMax;
    	if(mMap.getMyLocation().getLatitude()<markerAzienda.getPosition().latitude){
    		latMin=mMap.getMyLocation().getLatitude();
    		latMax=markerAzienda.getPosition().latitude;
    	}else{
    		latMin=markerAzienda.getPosition().latitude;
    		latMax=mMap.getMyLocation().getLatitude();
    	}
    	double lngMin, lngMax;
    	if(mMap.getMyLocation().getLongitude()<markerAzienda.getPosition().longitude){
    		lngMin=mMap.getMyLocation().getLongitude();
    		lngMax=markerAzienda.getPosition().longitude;
    	}else{
    		lngMin=markerAzienda.getPosition().longitude;
    		lngMax=mMap.getMyLocation().getLongitude();
    	}
    	llb= new LatLngBounds(new LatLng(latMin, lngMin), new LatLng(latMax, lngMax));
    	try{
            // newLatLngBounds with padding throws IllegalStateException if the map view has no
            // size yet, hence the deferred retry below.
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(llb, getResources().getInteger(R.integer.map_padding)), 3000, null);
     } catch(IllegalStateException e) {                       	
            // mappa non ancora dimensionata: anima al primo cambio di camera
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {                           
                @Override
                public void onCameraChange(CameraPosition position) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(llb, getResources().getInteger(R.integer.map_padding)), 3000, null);                        
                    // A one-shot listener: it removes itself so later camera moves do not frame
                    // the bounds again.
                    mMap.setOnCameraChangeListener(null);
                }
            });
        
      }       
    }

    /**
     * Downloads the directions JSON and, if the activity is still open, parses and draws it.
     */
    private class CalcolaPercorso extends AsyncTask<String, Void, String>{          
        
        @Override
        protected String doInBackground(String ... urls){
            // Response lines are joined with no separator, which JSON parsing tolerates; a failure
            // on any URL resets the whole result to empty.
            String response="";            
            for(String url: urls){
                DefaultHttpClient client = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);
                try{
                    HttpResponse execute = client.execute(httpGet);
                    InputStream content = execute.getEntity().getContent();
                    BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
                    String s = "";
                    while ((s = buffer.readLine()) != null){
                        response += s;
                    }
                    buffer.close();
                }catch (Exception e) {
                    response = "";
                    Log.d("Parse", "ERRORE");
                    e.printStackTrace();

                }
                // Runs whether the request succeeded or failed, so each loop pass releases its
                // client.
                client.getConnectionManager().shutdown();

            }

            return response;
        }
        
        //funzione di cui ho fatto l'override
        @Override
        protected void onPostExecute(String result){
        	
        	// Skips all UI work when the activity is closing by the time the download ends.
        	if (!InfoDetailActivity.this.isFinishing()) {
        		System.out.println("RESULT CALCOLA PERCORSO :" + result );
        		// An empty result means the download failed, because doInBackground returns "" on
        		// any exception.
        		if (result==null || result.equalsIgnoreCase("")) { 
        			Toast.makeText(getApplicationContext(), "Percorso non calcolato", Toast.LENGTH_SHORT).show();  
        		} else {
        			Toast.makeText(getApplicationContext(), "Calcolo del percorso terminato", Toast.LENGTH_SHORT).show();             
        			resultJSON = new JSONParserMap(result);

        			// Only a response the parser accepts is drawn; otherwise the previous route
        			// stays on the map.
        			if (resultJSON.isRisultatoCorretto()) {
        				graficaRisulato(); 
        			} else {
        				Toast.makeText(getApplicationContext(), "Percorso non calcolato", Toast.LENGTH_SHORT).show();        
        			}
        		}
        	}
        }
    }
    
    //action to return home    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The action bar up arrow closes the activity, then falls through to the default
            // handling.
            case android.R.id.home:
                finish();
            break;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
