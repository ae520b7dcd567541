/*
 * Shows events in a pull-to-refresh grid, first from a cached JSON file and then from the server.
 * init reads the cache into eventList if the file exists, then starts a CaricaEventi task when the
 * device is online. The task runs eventiServerParsing in the background, which fills serverList
 * and leaves either raw JSON or a status word in event_json. onPostExecute then copies serverList
 * into eventList, refreshes the adapter, stamps the time in the pull header and rewrites the
 * cache. Tapping a cell opens EventiDetailActivity with that Event.
 */
package it.cysatro.platform.bitonto.avtivities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import it.cysatro.platform.bitonto.R;
import it.cysatro.platform.bitonto.adapters.EventiAdapter;
import it.cysatro.platform.bitonto.models.Event;
import it.cysatro.platform.bitonto.utils.ConnectionChecker;
import it.cysatro.platform.bitonto.utils.FileManager;
import it.cysatro.platform.bitonto.utils.JSONParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventiActivity extends Fragment{
	
	/**
	 * These are the keys read from each event object. getString throws JSONException when one is
	 * missing, which ends the loop at that entry, as does a latitude or longitude that is no number.
	 */
	public static final String TAG_ID = "id";
	public static final String TAG_NAME = "name";
	public static final String TAG_ADDRESS = "address";
	public static final String TAG_REGION = "region";
	public static final String TAG_DESCRIPTION = "description";
	public static final String TAG_COVER_URL = "cover_url";
	public static final String TAG_COVER_PREVIEW_URL = "cover_preview_url";
	public static final String TAG_LATITUDE = "latitude";
	public static final String TAG_LONGITUDE = "longitude";
	public static final String TAG_DATE = "date";

	
	/**
	 * Both flags go to PauseOnScrollListener, so image loading pauses while the grid scrolls and
	 * while it flings.
	 */
	boolean pauseOnScroll = true;
    boolean pauseOnFling = true;
    
    /**
     * Set only by the one-argument constructor. Every path and view setup calls
     * context.getApplicationContext(), so context must be non-null before onCreateView runs.
     */
    Context context;
    /**
     * id to date are scratch fields. Both parsing loops overwrite them for each JSON entry before
     * building an Event.
     */
    String id;
	String name;
	String address;
	String region;
	String description;
	String cover_url;
	String cover_preview_url;
	Float latitude;
	Float longitude;
	String date;
	/**
	 * Holds either the raw JSON text or a status word. The status words are "sezione_vuota" from
	 * the cache, and "errore" or "lista_vuota" from eventiServerParsing. onPostExecute branches on
	 * it.
	 */
	String event_json;
	
	
    PullToRefreshGridView grid;
	EventiAdapter adp;
	TextView sub_header;
	/**
	 * Handed to EventiAdapter when the adapter is built. It is only cleared and refilled, never
	 * reassigned, and each change is followed by notifyDataSetChanged.
	 */
	private List<Event> eventList = new ArrayList<Event>();
	/**
	 * Filled by eventiServerParsing on the background thread. The shown list takes its contents
	 * only in onPostExecute.
	 */
	List<Event> serverList = new ArrayList<Event>();
	Event evento;
	RelativeLayout root;
	TextView error,filter_selected;
	ProgressBar pb;
	FileManager fm;
	ConnectionChecker ck;
	CaricaEventi load_task;
	
	// Parser JSON
	JSONParser jsonParser = new JSONParser();
	/**
	 * Last parsed array. Both parsing methods reassign it.
	 */
	JSONArray ris = null;
	
	/**
	 * Leaves context null, which onCreateView dereferences.
	 */
	public EventiActivity(){
		
	}
	
	public EventiActivity(Context ctx){
		this.context = ctx;
	}
	
	/**
	 * The adapter is attached before init runs, so notifyDataSetChanged after the local parse
	 * reaches the grid.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.activity_eventi, container, false);
		
		ck = new ConnectionChecker(context.getApplicationContext());
		fm = new FileManager();
		grid = (PullToRefreshGridView) v.findViewById(R.id.grid_event);
		adp = new EventiAdapter(eventList, context.getApplicationContext());
		grid.setAdapter(adp);
		// Text view in the pull-to-refresh header. onPostExecute writes the last successful update
		// time into it.
		sub_header = (TextView) grid.findViewById(R.id.pull_to_refresh_sub_text);
		root = (RelativeLayout) v.findViewById(R.id.root);
		error = (TextView) v.findViewById(R.id.no_elem);
		error.setTypeface(Splash.HELVETICA_BOLD);
		error.setVisibility(View.GONE);
		
		pb = (ProgressBar) v.findViewById(R.id.progressBar1);
		pb.setIndeterminate(true);
		// Hidden by default. onPreExecute shows it only while the grid is empty.
		pb.setVisibility(View.GONE);
		
		grid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling));
		grid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				
				// When offline, no task starts, so the refresh spinner has to be closed here or it
				// would keep spinning.
				if(ck.isConnectingToInternet()){
					caricaEventi();
				}
				else{
					grid.onRefreshComplete();
				}
			}
			
		});
				
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				
				// Looks up the Event by grid position and hands it to the detail screen.
				Event e = adp.getItem(position);
				EventiActivity.this.setIntentAndStart(e);
			}
		});
		
		init();
		
		return v;
   }

	
	/**
	 * Uses the cache at filesDir/<app_name>/eventi_cache/eventi.json. With no cache and no
	 * connection, nothing loads and the error text stays hidden.
	 */
	public void init(){
		
		//verifico esistenza eventi già in cache
		 File f = new File(context.getApplicationContext().getFilesDir()+"/"+getResources().getString(R.string.app_name) +"/eventi_cache/eventi.json");
		
		 if(!f.exists()){
			 		 
			 	if(ck.isConnectingToInternet()){
			 		
			 		caricaEventi();
			 	}
		}
		
		else if(f.exists()){
				
			   // Shows the cached events at once. The server fetch below then replaces them when
			   // it succeeds.
			   eventiLocalParsing();
    		   adp.notifyDataSetChanged();
    		   
    		   if(ck.isConnectingToInternet()){
	 				caricaEventi();
    		   }
		}
	}
	
	
	/**
	 * Each call makes and starts a new AsyncTask. doInBackground ignores the "" argument.
	 */
	public void caricaEventi(){
		
   		load_task = new CaricaEventi();
   		load_task.execute("");
	}	
	
	
	/**
	 * Rebuilds eventList from the cache file. A null read, or the "sezione_vuota" marker that is
	 * written when the server list was empty, shows the error text instead.
	 */
	public void eventiLocalParsing(){
		
		event_json = fm.readFromFile(new File(context.getApplicationContext().getFilesDir()+"/"+getResources().getString(R.string.app_name) +"/eventi_cache/eventi.json"));
 		
    	if(event_json!=null && !event_json.equalsIgnoreCase("sezione_vuota")){
 	   		
	    	try{
	    			ris = new JSONArray(event_json);
	    			
	    			if( ris!=null){
	    					// Because the list is cleared first, index i always equals its size,
	    					// so add(i, ...) appends. If getString throws part way, the entries
	    					// parsed before the failure stay shown.
	    					eventList.clear();
	    						
	    					for (int i = 0; i < ris.length(); i++) {
		    					
	    					JSONObject nw = ris.getJSONObject(i);
							  
	    					    id = nw.getString(TAG_ID);
	    						name = nw.getString(TAG_NAME);
							    address = nw.getString(TAG_ADDRESS);
							    region = nw.getString(TAG_REGION);
							    description = nw.getString(TAG_DESCRIPTION);
							    cover_url = nw.getString(TAG_COVER_URL);
							    cover_preview_url = nw.getString(TAG_COVER_PREVIEW_URL);
							    latitude = Float.parseFloat(nw.getString(TAG_LATITUDE));
							    longitude = Float.parseFloat(nw.getString(TAG_LONGITUDE));
							    date = nw.getString(TAG_DATE);
							    
							    evento = new Event();
					   	   		evento.setId(id);
								evento.setName(name);
								evento.setAddress(address);
								evento.setRegion(region);
								evento.setDescription(description);
								// Cover paths in the JSON are relative and are joined to a fixed
								// base URL, so "/img/a.jpg" becomes base plus "/img/a.jpg".
								evento.setCoverUrl("http://www.eventhost.example"+cover_url);
								evento.setCoverPreviewUrl("http://www.eventhost.example"+cover_preview_url);
								evento.setLatitude(latitude);
								evento.setLongitude(longitude);
								evento.setDate(date);
								eventList.add(i, evento);
	    					  
	    					}//end for
	    			}
	  			     else{
	    					  Log.d("SEMINARI_LIST : ","null");
	    			}
	    	}
	    	catch(JSONException e){
	    			e.printStackTrace();
	    	}
 	   
    	}
    	else {
    		error.setVisibility(View.VISIBLE);
    	}
 	 
	}
	
	
	/**
	 * Runs on the CaricaEventi worker thread. It sends a GET with no parameters and reports the
	 * outcome only through serverList and event_json.
	 */
	public void eventiServerParsing(){
	
		jsonParser.resetParser();
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		event_json = jsonParser.makeHttpRequest("http://www.eventhost.example/api/v1/YOUR_API_KEY/events", "GET", params);
 		
    	// A null reply, or a reply equal to "errore" ignoring case, counts as a failed request.
    	if(event_json!=null && !event_json.equalsIgnoreCase("errore")){
 	    		
    		// A reply of three characters or fewer counts as an empty list. For example, "[]" has
    		// length 2 and so yields "lista_vuota".
    		if(event_json.length()>3){
    			
    			Log.d("SEMINARI_LIST JSON: ", "> " + event_json);
 	   		
	    	try{
	    			ris = new JSONArray(event_json);
	    			
	    			if(ris!=null){	
	    					// The events are gathered in a fresh list, so index i always equals its
	    					// size and add(i, ...) appends in server order. onPostExecute copies it
	    					// into the shown list. If getString throws part way, event_json becomes
	    					// "errore", so the shown list and the cache stay as they were.
	    					serverList = new ArrayList<Event>();
				    			
	    					for (int i = 0; i < ris.length(); i++) {
		    					
	    					JSONObject nw = ris.getJSONObject(i);
							  
	    					    id = nw.getString(TAG_ID);
	    						name = nw.getString(TAG_NAME);
							    address = nw.getString(TAG_ADDRESS);
							    region = nw.getString(TAG_REGION);
							    description = nw.getString(TAG_DESCRIPTION);
							    cover_url = nw.getString(TAG_COVER_URL);
							    cover_preview_url = nw.getString(TAG_COVER_PREVIEW_URL);
							    latitude = Float.parseFloat(nw.getString(TAG_LATITUDE));
							    longitude = Float.parseFloat(nw.getString(TAG_LONGITUDE));
							    date = nw.getString(TAG_DATE);
							    
							    evento = new Event();
					   	   		evento.setId(id);
								evento.setName(name);
								evento.setAddress(address);
								evento.setRegion(region);
								evento.setDescription(description);
								evento.setCoverUrl("http://www.eventhost.example"+cover_url);
								evento.setCoverPreviewUrl("http://www.eventhost.example"+cover_preview_url);
								evento.setLatitude(latitude);
								evento.setLongitude(longitude);
								evento.setDate(date);
								serverList.add(i, evento);
	    					  
	    					}//end for
	    			}
	    			else{
	    					Log.d("SEMINARI LIST : ", "null");
	    					event_json = "errore";
	    			}
	    	}
	    	catch(JSONException | NumberFormatException e){
	    			e.printStackTrace();
	    			event_json = "errore";
	    	}
    	}
    		else{
    			event_json = "lista_vuota";
    			// An empty serverList makes onPostExecute clear the shown grid.
    			serverList = new ArrayList<Event>();
    		}
    	}else{
    			event_json = "errore";
    	}
	}
	
	
	/**
	 * The Event goes to EventiDetailActivity under the "event_item" key. putExtra with a custom
	 * type requires Event to be Serializable or Parcelable.
	 */
	private void setIntentAndStart(Event e){
		
    	Intent intent = new Intent(context.getApplicationContext(), EventiDetailActivity.class);
        intent.putExtra("event_item",e);
        startActivity(intent);
	}

	
	/**
	 * onPreExecute may show the spinner, doInBackground fetches and parses, and onPostExecute
	 * applies the result on the UI thread.
	 */
	class CaricaEventi extends AsyncTask<String, String, String> {
		
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			// When cached events are already shown, no spinner covers them.
			if(adp.isEmpty()){
				pb.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected String doInBackground(String... args) {
					
			// Parsing runs off the UI thread into serverList. The shown list takes it and the
			// adapter is notified afterwards, in onPostExecute.
			eventiServerParsing();
			
			// The result is always null. onPostExecute reads event_json instead of its parameter.
			return null;
		}

		@SuppressWarnings("deprecation")
		@SuppressLint("SimpleDateFormat")
		@Override
		protected void onPostExecute(String file_url) {
			
			// The task can finish after the fragment is detached, and getResources would then
			// throw. Nothing is updated in that case.
			if(EventiActivity.this.isAdded()){
				if(pb.getVisibility()==View.VISIBLE)
					pb.setVisibility(View.GONE);
	
					// On failure, the shown list and the cache stay as they were. Only the refresh
					// spinner stops and a toast appears.
					if(event_json.equalsIgnoreCase("errore")){
							grid.onRefreshComplete();
							Toast.makeText(context.getApplicationContext(), "Impossibile contattare il server", Toast.LENGTH_SHORT).show();
					}
		
					else if(event_json.equalsIgnoreCase("lista_vuota")){
							// An empty server list clears the grid and shows the error text.
							// Writing "sezione_vuota" to the cache makes the next
							// eventiLocalParsing show the error text as well.
							eventList.clear();
							eventList.addAll(serverList);
							adp.notifyDataSetChanged();	
		   					
		   					if(!error.isShown())
			   					error.setVisibility(View.VISIBLE);
		   					
		   					// The pattern gives day name, day, month, year, 24-hour time and then
		   					// an AM/PM marker, in the default time zone.
		   					SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE d MMM , yyyy HH:mm:ss a");
							dateFormatter.setLenient(false);
							dateFormatter.setTimeZone(TimeZone.getDefault());
							Date today = new Date();
			    		 	sub_header.setText(dateFormatter.format(today));
			    		 	grid.onRefreshComplete();
			    		 	fm.writeToFile("sezione_vuota", (context.getApplicationContext().getFilesDir()+"/"+getResources().getString(R.string.app_name) +"/eventi_cache/"), "eventi.json");
					}
		
					else if(!event_json.equalsIgnoreCase("errore") && !event_json.equalsIgnoreCase("lista_vuota")){
							// Real JSON arrived, so any earlier "no events" text is hidden.
							if(error.isShown())
		   						error.setVisibility(View.GONE);
							
							eventList.clear();
							eventList.addAll(serverList);
							adp.notifyDataSetChanged();
							SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE d MMM , yyyy HH:mm:ss a");
							dateFormatter.setLenient(false);
							dateFormatter.setTimeZone(TimeZone.getDefault());
							Date today = new Date();
			    		 	
							sub_header.setText(dateFormatter.format(today));
							grid.onRefreshComplete();
							
								if(event_json!=null && !event_json.equalsIgnoreCase("errore")){
									// Stores the raw server JSON, so the next init can show these
									// events before the network answers.
									fm.writeToFile(event_json, (context.getApplicationContext().getFilesDir()+"/"+getResources().getString(R.string.app_name) +"/eventi_cache/"), "eventi.json");
								}
					}
			}
		}
	}
	
	@Override
	public void onDestroy(){
		
		// Calls FileManager.RemoveSharingDir with the app name before the superclass teardown.
		fm.RemoveSharingDir(getResources().getString(R.string.app_name));
				
		super.onDestroy();
	}
	
}
