/*
 * Shows the services in a pull-to-refresh list, first from a JSON cache in internal storage, then
 * from the server when a connection is available. Each refresh runs CaricaServizi. Its background
 * step fetches and parses into serverList and leaves the outcome in service_json, as raw JSON or
 * as one of two sentinel strings, "errore" and "lista_vuota". Its onPostExecute runs on the UI
 * thread, copies serverList into serviceList, which backs the adapter, and rewrites the cache. The
 * fragment needs the Context passed to its one-argument constructor before onCreateView runs.
 */
package it.cysatro.platform.bitonto.avtivities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import it.cysatro.platform.bitonto.R;
import it.cysatro.platform.bitonto.adapters.ServiceAdapter;
import it.cysatro.platform.bitonto.models.Service;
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

public class ServiziActivity extends Fragment {
	PullToRefreshListView list;
	boolean pauseOnScroll = true;
	boolean pauseOnFling = true;
	
	ServiceAdapter adp;
	
	ProgressBar pb;
	
	FileManager fm;
	
	TextView sub_header;
	TextView error;
	
	ImageButton show_pop_up;

	ConnectionChecker ck;
	
	FragmentActivity activity;
	
	public static final String TAG_ID = "id";
	public static final String TAG_TITLE = "title";
	public static final String TAG_DESCRIPTION = "description";
	public static final String TAG_PHOTO_URL = "photo_url";
	public static final String TAG_PHOTO_PREVIEW_URL = "photo_preview_url";
	

	/**
	 * The parse loops write each JSON element into these fields before building its Service. The
	 * cache parse and the server parse share them.
	 */
	String id;
	String title;
	String description;
	String photo_url;
	String photo_preview_url;
	String category;
	
	
	/**
	 * Backs the adapter. It is cleared and refilled in place, only on the UI thread, and the
	 * adapter is then notified.
	 */
	List<Service> serviceList = new ArrayList<Service>();
	/**
	 * Replaced by a new instance at each successful server parse, filled on the background thread,
	 * and read by onPostExecute.
	 */
	List<Service> serverList = new ArrayList<Service>();
	
	Context context;
	JSONParser jsonParser = new JSONParser();
	JSONArray ris = null;
	
	/**
	 * Carries the last parse's result between threads: raw JSON, "errore" for a failed request or
	 * parse, or "lista_vuota" for an empty list. The same "lista_vuota" sentinel is also written
	 * to the cache file.
	 */
	String service_json;
	Service servizio;
	
	CaricaServizi load_task;
	
	
	
	/**
	 * Leaves context null. onCreateView and the loaders read context, so a shown instance needs
	 * the other constructor.
	 */
	public ServiziActivity(){};
	
	public ServiziActivity(Context context) {
		this.context = context;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	 
	    View v = inflater.inflate(R.layout.servizi_activity, container, false);

	    
	    ck = new ConnectionChecker(context.getApplicationContext());
	    
	    fm = new FileManager();
		
		list = (PullToRefreshListView)v.findViewById(R.id.pullToRefresh_list);
		
		adp = new ServiceAdapter(serviceList, context.getApplicationContext());
		list.setAdapter(adp);
		
		// Found inside the list's header; after each server answer that is not an error, it shows
		// the refresh time.
		sub_header = (TextView)list.findViewById(R.id.pull_to_refresh_sub_text);
		
        pb = (ProgressBar)v.findViewById(R.id.progressBar1);
        pb.setIndeterminate(true);
        pb.setVisibility(View.GONE);
        
        error = (TextView)v.findViewById(R.id.textView1);
        error.setTypeface(Splash.HELVETICA_BOLD);
        error.setVisibility(View.GONE);
        
        // Image loading pauses while the list scrolls or flings, since both flags are true.
        list.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), pauseOnScroll, pauseOnFling));
        
        
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (ck.isConnectingToInternet()) {
					caricaServizi();
				} else {
					// When offline, the refresh indicator is closed at once without loading
					// anything.
					list.onRefreshComplete();
				}
			}
		});
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// position - 1 skips the pull-to-refresh header row
				Service ev = adp.getItem(position-1);
				setIntentAndStart(ev);
			}
		});
        
        
        init();
    
	    return v;
	}
	
	

	private void setIntentAndStart(Service e) {
		Intent intent = new Intent(context.getApplicationContext(), ServiceDetailActivity.class);
		intent.putExtra("service_item", e);
		startActivity(intent);
	}

	public void init() {
		// The cache lives at <files dir>/<app_name>/service_cache/service.json, the same path that
		// onPostExecute writes to.
		File f = new File(context.getApplicationContext().getFilesDir()+"/"+getResources().getString(R.string.app_name)+"/service_cache/service.json");
		// With no cache and no connection, nothing loads and the list stays empty.
		if (!f.exists()) {
			if (ck.isConnectingToInternet()) {
				caricaServizi();
			}
		} else if (f.exists()) {
			// Cached entries show at once; the server refresh that follows replaces them.
			serviziLocalParsing();
			adp.notifyDataSetChanged();
			if (ck.isConnectingToInternet()) {
				caricaServizi();
			}
		}
	}
	
	public void caricaServizi() {
		load_task = new CaricaServizi();
		// A new task is created each time, since an AsyncTask instance can execute only once.
		// doInBackground ignores the argument.
		load_task.execute("");
	}
	
	public void serviziLocalParsing() {
		
		service_json = fm.readFromFile(new File(context.getApplicationContext().getFilesDir()+"/"+getResources().getString(R.string.app_name)+"/service_cache/service.json"));
		
		// The sentinel means the last server answer was an empty list, so the error text is shown
		// instead of any entries.
		if (service_json != null && !service_json.equalsIgnoreCase("lista_vuota")) {
	
		try {
			
			ris = new JSONArray(service_json);
			
			if (ris != null) {
				serviceList.clear();
				for (int i = 0; i < ris.length(); i++) {
					
					JSONObject nw = ris.getJSONObject(i);

					id = nw.getString(TAG_ID);
					title = nw.getString(TAG_TITLE);
					description = nw.getString(TAG_DESCRIPTION);
					photo_url = nw.getString(TAG_PHOTO_URL);
					photo_preview_url = nw.getString(TAG_PHOTO_PREVIEW_URL);
					
					
					
					servizio = new Service();
					
					servizio.setId(id);
					servizio.setTitle(title);
					servizio.setDescription(description);
					servizio.setPhotoUrl("https://www.services-host.example"+photo_url);
					servizio.setPhotoPreviewUrl("https://www.services-host.example"+photo_preview_url);
					
					// Local parsing clears the list first, so a view created again does not add
					// the cached entries twice.
					serviceList.add(i, servizio);
				}
								
			} else {
				Log.d("SERVICE_LIST : ", "null");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	} else {
		error.setVisibility(View.VISIBLE);
	}
	}

	public void serviziServerParsing() {
    	
    	jsonParser.resetParser();

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Runs on the worker thread from doInBackground. A null or "errore" response is treated as
		// a failed request just below.
		service_json = jsonParser.makeHttpRequest("https://www.services-host.example/api/v1/YOUR_API_KEY/services", "GET", params);
		
		
    	
		if (service_json != null && !service_json.equalsIgnoreCase("errore")) {

    		
		// Responses of three characters or fewer count as an empty list. For example, "[]" has
		// length 2, so it becomes "lista_vuota" with an empty serverList.
		if (service_json.length() > 3) {
			Log.d("EMERGENZE_LIST JSON: ", ("> " +service_json));
		try {
			
			ris = new JSONArray(service_json);
			
			if (ris != null) {
				// A server load replaces, rather than extends, the entries loaded from the cache:
				// it fills a fresh list that onPostExecute copies into the shown one.
				serverList = new ArrayList<Service>();
				for (int i = 0; i < ris.length(); i++) {
					
					JSONObject nw = ris.getJSONObject(i);

					id = nw.getString(TAG_ID);
					title = nw.getString(TAG_TITLE);
					description = nw.getString(TAG_DESCRIPTION);
					photo_url = nw.getString(TAG_PHOTO_URL);
					photo_preview_url = nw.getString(TAG_PHOTO_PREVIEW_URL);
					
					
					servizio = new Service();
					
					servizio.setId(id);
					servizio.setTitle(title);
					servizio.setDescription(description);
					servizio.setPhotoUrl("https://www.services-host.example"+photo_url);
					servizio.setPhotoPreviewUrl("https://www.services-host.example"+photo_preview_url);
					
					serverList.add(i, servizio);
				}
								
			} else {
				Log.d("SERVICE_LIST : ", "null");
				service_json = "errore";
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			// If an element fails to parse, the shown list and the cache stay as they were.
			service_json = "errore";
		}
	} else {
		service_json = "lista_vuota";
		serverList = new ArrayList<Service>();
	}
	} else {
		service_json = "errore";
		}
	}
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread, and serviziServerParsing runs between
	 * them on a worker thread. doInBackground returns null, so the outcome travels only through
	 * service_json and serverList.
	 */
	class CaricaServizi extends AsyncTask<String, String, String> {


		/**
		 * Shows the progress bar while the list is still empty.
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if (adp.isEmpty()) {
				pb.setVisibility(View.VISIBLE);
			}
			
		}

		/**
		 * Fetches and parses the services from the server.
		 * */
		protected String doInBackground(String... args) {

			serviziServerParsing();
			return null;
			
		}

		protected void onPostExecute(String file_url) {
			
			// The fragment may be detached by the time the request ends. getResources and the
			// views need it attached, so in that case the result is dropped.
			if (ServiziActivity.this.isAdded()) {

			if (pb.getVisibility() == View.VISIBLE) {
				pb.setVisibility(View.GONE);
			}
			
			// On failure, the shown list and the cache file are kept; only the refresh indicator
			// is closed.
			if (service_json.equalsIgnoreCase("errore")) {
				list.onRefreshComplete();
				Toast.makeText(context.getApplicationContext(), "Impossibile contattare il server", Toast.LENGTH_SHORT).show();
			} else if (service_json.equalsIgnoreCase("lista_vuota")) {
				// An empty server answer clears the shown list and shows the error text. It also
				// caches the sentinel, so the next start shows the error text as well.
				serviceList.clear();
				serviceList.addAll(serverList);
				adp.notifyDataSetChanged();
				if (!error.isShown()) {
					error.setVisibility(View.VISIBLE);
				}
				// The formatter is strict and uses the device's default time zone; its text
				// becomes the header's last-update time.
				SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE d MMM , yyyy HH:mm:ss a");
				dateFormatter.setLenient(false);
				dateFormatter.setTimeZone(TimeZone.getDefault());
				sub_header.setText(dateFormatter.format(new Date()));
				
				list.onRefreshComplete();
				
				fm.writeToFile("lista_vuota", context.getApplicationContext().getFilesDir()
						+ "/"
						+ getResources().getString(R.string.app_name)
						+ "/service_cache/", "service.json");
			} else if (!service_json.equalsIgnoreCase("errore") && !service_json.equalsIgnoreCase("lista_vuota")){
				if (error.isShown()) {
					error.setVisibility(View.GONE);
				}
				serviceList.clear();
				serviceList.addAll(serverList);
				adp.notifyDataSetChanged();
				SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE d MMM , yyyy HH:mm:ss a");
				dateFormatter.setLenient(false);
				dateFormatter.setTimeZone(TimeZone.getDefault());
				sub_header.setText(dateFormatter.format(new Date()));
				
				list.onRefreshComplete();
				
				// The raw response is cached, not the parsed list, so serviziLocalParsing parses
				// it again on the next start.
				fm.writeToFile(service_json, context.getApplicationContext().getFilesDir()
						+ "/"
						+ getResources().getString(R.string.app_name)
						+ "/service_cache/", "service.json");
			}
			
	}
	
	}
}
}
