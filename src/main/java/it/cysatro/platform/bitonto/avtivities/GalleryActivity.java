package it.cysatro.platform.bitonto.avtivities;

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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import it.cysatro.platform.bitonto.R;
import it.cysatro.platform.bitonto.adapters.GalleryAdapter;
import it.cysatro.platform.bitonto.models.Gallery;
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

/**
 * Fragment listing the galleries. It shows the cached JSON file first, then reloads from the
 * server when a connection is available. The cache file holds either the server's JSON array or
 * the marker "lista_vuota".
 */
public class GalleryActivity extends Fragment {
	
	
	PullToRefreshListView lw;
	GalleryAdapter adp;
	ConnectionChecker ck;
	FileManager fm;
	TextView sub_header, no_elem;
	ProgressBar pb;
	Context context;
	/**
	 * The adapter is built on this same list instance, so the list must be changed in place, never
	 * reassigned, and notifyDataSetChanged must follow each change.
	 */
	List<Gallery> galleriesList = new ArrayList<Gallery>();
	/**
	 * Galleries read from the server on the worker thread; onPostExecute copies them into
	 * galleriesList.
	 */
	List<Gallery> serverList = new ArrayList<Gallery>();
	/**
	 * Image loading pauses both while scrolling and while flinging, to keep the list smooth.
	 */
	boolean pauseOnScroll = true;
	boolean pauseOnFling = true;
	String cover_preview_url, name, size, date, id;
	JSONParser jsonParser = new JSONParser();
	JSONArray ris = null;
	CaricaGallerie load_task;
	/**
	 * Besides the raw JSON, this carries the outcome of gallerieServerParsing to onPostExecute:
	 * "errore", "lista_vuota" or the JSON to cache.
	 */
	String galleries_json;
	Gallery galleria;
	public static final String TAG_ID = "id";
	public static final String TAG_COVER_PREVIEW_URL = "cover_preview_url";
	public static final String TAG_NAME = "name";
	public static final String TAG_SIZE = "size";
	public static final String TAG_DATE= "date";
	
	public GalleryActivity() {
		super();
	}

	/**
	 * The context must be set through this constructor, because every setup step calls
	 * context.getApplicationContext().
	 */
	public GalleryActivity(Context ctx) {
		this.context = ctx;
	}
	
	//inizializzazione
    public View onCreateView (LayoutInflater inflater, ViewGroup container , Bundle savedInstanceState) {
        // Not attached here, because the fragment manager attaches the returned view.
        View v = inflater.inflate(R.layout.gallery_activity, container ,false);
        
        //inizializzo il connection checker
        ck = new ConnectionChecker(context.getApplicationContext());
        
        //inizializzo il file manager
        fm = new FileManager();
        
        //inizializzo la listview
        lw = (PullToRefreshListView) v.findViewById(R.id.pullToRefresh_list);
        
        //creo l'adapter aggiunge le info stampate all'interno della listview
        adp = new GalleryAdapter(galleriesList, context.getApplicationContext());
        
        //aggiungo l'adapter alla lista da mostrare a schermo
        lw.setAdapter(adp);
        
        //messaggio aggiornato al
        sub_header = (TextView) lw.findViewById(R.id.pull_to_refresh_sub_text);
        
        //messaggio che indica l'assenza di file
        no_elem = (TextView) v.findViewById(R.id.no_elem);
        no_elem.setVisibility(View.GONE);
        
        //progressbar preload
        pb = (ProgressBar) v.findViewById(R.id.progressBar1);
        pb.setIndeterminate(true);
        // This is shown only by onPreExecute when the adapter is empty, so the spinner appears
        // only when there is nothing to show yet.
        pb.setVisibility(View.GONE);
        
        //aggiungo un listener per lo scroll
        lw.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling));
        
        //aggiungo un listener per il pull to refresh 
        lw.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// With no connection no task runs, so the refresh indicator has to be closed here
				// or it keeps spinning.
				if(ck.isConnectingToInternet())
	            { 
	            	caricaGallerie();
	            }
	            else
	            	lw.onRefreshComplete();
			}
		});
        
        //aggiungo un listener per l'item click in listview
        lw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// The list reports positions shifted by one from the adapter, because the refresh
				// header takes the first slot: position 1 is adapter item 0. Galleries with size
				// "0" are not opened.
				Gallery e=adp.getItem(position-1);
				//controllo che ci sia almeno una foto
				if(!e.getSize().equalsIgnoreCase("0"))
					setIntentAndStart(e);
			}
		});
        init();
        return v;
    }
    
    @Override
    public void onDestroy()
    {
    	// Removes the sharing directory named after the app when the fragment is destroyed.
    	fm.RemoveSharingDir(getResources().getString(R.string.app_name));
    	super.onDestroy();
    }

	/** metodo che farà partire l'activity della galleria serlezionata
	 * 
	 * @param pAlbum
	 */
	private void setIntentAndStart(Gallery pAlbum) {
        Intent intent = new Intent(context.getApplicationContext(), PhotosActivity.class);
        // putExtra accepts a Gallery only because it is Serializable or Parcelable.
        intent.putExtra("album",pAlbum);
        startActivity(intent);	
	}
    
	//init
	public void init() {
		
		//init diretorio di caching
		File f= new File(context.getApplicationContext().getFilesDir()+"/"+getResources().getString(R.string.app_name)+"/gallery_cache/galleries.json");
		
		//controllo che non esista il file 
		if(!f.exists())
		{
			//altrimenti lo creo
			
			//controllo che ci sia connessione
			if(ck.isConnectingToInternet())
			{
				//connessa
				caricaGallerie();
			}
		}
		else if(f.exists())
		{
			//altrimenti lo parso
			
			//eseguo il parsing locale
			gallerieLocalParsing();
			//aggiorno l'adapter
			adp.notifyDataSetChanged();
			
			// The cached list is already on screen. The server result replaces it only when the
			// refresh succeeds.
			if(ck.isConnectingToInternet())
			{
				//connessa
				caricaGallerie();
			}
		}
	}
	
	//carica le gallerie
	public void caricaGallerie() 
	{
		// A new task is needed each time, because an AsyncTask can be executed only once.
		load_task= new CaricaGallerie();
		load_task.execute("");
	}

	/** metodo con il quale parso le gallerie dal file all'interno della cache */
	public void gallerieLocalParsing() {
        // This path must match the one in init and the one in onPostExecute's writeToFile.
        galleries_json = fm.readFromFile(new File(context.getApplicationContext().getFilesDir()+"/"+getResources().getString(R.string.app_name)+"/gallery_cache/galleries.json"));


        // try parse the JSON string and check if it is not null
        if(galleries_json != null && !galleries_json.equalsIgnoreCase("lista_vuota")){
            try {
                // Content that is not a JSON array throws JSONException, and the list is left as
                // it was.
                ris = new JSONArray(galleries_json);
                if (ris != null) {
                	galleriesList.clear();
                	for (int i = 0; i < ris.length(); i++) {
                		JSONObject nw = ris.getJSONObject(i);
                		
        				// Every key is required. A missing one throws JSONException, which ends
        				// the loop, and entries added before it stay in the list.
        				id= nw.getString(TAG_ID);
                    	cover_preview_url= nw.getString(TAG_COVER_PREVIEW_URL);
                		name= nw.getString(TAG_NAME);
        				size= nw.getString(TAG_SIZE);
        				date= nw.getString(TAG_DATE);
                    	
        				galleria = new Gallery();
        				
        				galleria.setId(id);
        				galleria.setCoverUrl("http://www.gallery-host.example"+cover_preview_url);
        				galleria.setName(name);
        				galleria.setSize(size);
        				galleria.setDate(date);
        				galleria.setUniqueAlbumCode(id, name, size);
        				
        				//la aggiungo in lista
        				galleriesList.add(i, galleria);
					}
                }
                else
                	Log.d("gallery_list : ", "null");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //segnalo che la lista è vuota in sezione
        else
        {
			//no_remote textview visibile
			no_elem.setVisibility(View.VISIBLE);
		} 
	}

	/** metodo con il quale parso le gallerie dal server */
	public void gallerieServerParsing() {
		// Clears the parser's state from the previous request before the new one.
		jsonParser.resetParser();
        List<NameValuePair> params = new ArrayList<NameValuePair>();

		// getting JSON string from URL
        galleries_json = jsonParser.makeHttpRequest("http://www.gallery-host.example/api/v1/YOUR_APP_KEY/image_galleries", "GET", params);

        // try parse the JSON string and check if it is not null
        if(galleries_json != null && !galleries_json.equalsIgnoreCase("errore")){
        	// A response of 3 characters or fewer counts as an empty list, for example "[]" with 2
        	// characters or "[ ]" with 3.
        	if(galleries_json.length()>3){
	            Log.d("gallerie_list JSON: ", "> " + galleries_json);
	            try {
	                ris = new JSONArray(galleries_json);
	                // A fresh list is built, and onPostExecute copies it over the cached entries, so
	                // server data replaces them instead of being appended to them.
	                if (ris != null) {
	                	//nuova lista di gallerie
	                	serverList = new ArrayList<Gallery>();

	                	for (int i = 0; i < ris.length(); i++) {
                    		JSONObject nw = ris.getJSONObject(i);
                    		
	        				id= nw.getString(TAG_ID);
	                    	cover_preview_url= nw.getString(TAG_COVER_PREVIEW_URL);
							name= nw.getString(TAG_NAME);
	        				size= nw.getString(TAG_SIZE);
	        				date= nw.getString(TAG_DATE);
	                    	
	        				galleria = new Gallery();
	        				
	        				galleria.setId(id);
	        				galleria.setCoverUrl("http://www.gallery-host.example"+cover_preview_url);
	        				galleria.setName(name);
	        				galleria.setSize(size);
	        				galleria.setDate(date);
	        				galleria.setUniqueAlbumCode(id, name, size);
		        			
	        				//la aggiungo in lista
	        				serverList.add(i, galleria);
						}
	                }
	                else
	                {
	                	Log.d("gallery_LIST : ", "null");
	                	galleries_json="errore";
	                }
	            }
	            catch (JSONException e){
	                e.printStackTrace();
	                // On a parse failure the cache file is not rewritten and the shown list is
	                // left as it was.
	                galleries_json="errore";
	            }
        	}
        	else
        	{
        		// onPostExecute writes this marker to the cache file in place of JSON.
        		galleries_json="lista_vuota";
        		serverList = new ArrayList<Gallery>();
        	}
        }
        else
        	//segnalo l'errore
        	galleries_json="errore";
    }


	/** classe che extende l'asynctask e si occupa di caricare tutte le gallerie
	 */
    class CaricaGallerie extends AsyncTask<String, String, String> {
    	/** attivo la progress bar */
        protected void onPreExecute() {
    		super.onPreExecute();
    		// During a refresh the cached list stays visible, and no spinner is drawn over it.
    		if(adp.isEmpty())
	        	pb.setVisibility(View.VISIBLE);
        }

        /** metodo che verrà eseguito in background e carica le gallerie da remoto */
        protected String doInBackground(String... args) {
        	//carico le gallerie da remoto
        	gallerieServerParsing();
            // The result travels through galleries_json, not through this return value.
            return null;
        }
        
        /** metodo che viene eseguito dopo il caricamento in background delle gallerie */
        protected void onPostExecute(String file_url) {
        	//controllo che l'activity sia addata
        	if(isAdded())
        	{
	        	//disattivo la progress bar
		        if(pb.getVisibility()==View.VISIBLE)
	        		pb.setVisibility(View.GONE);

	        	//stampo il risultato e salvo una copia in locale del json
		        if(galleries_json.equalsIgnoreCase("errore"))
				{
	        		// On error the cache file is left untouched, so the last good list is still
	        		// loaded next time.
	        		lw.onRefreshComplete();
		        	Toast.makeText(context.getApplicationContext(), "Impossibile contattare il server", Toast.LENGTH_SHORT).show();
				}
		        else if(galleries_json.equalsIgnoreCase("lista_vuota"))
				{
		        	//aggiorno l'adapter
		        	galleriesList.clear();
		        	galleriesList.addAll(serverList);
		        	adp.notifyDataSetChanged();
		        	//se è chiuso
		        	if(no_elem.isShown()==false)
						//faccio visibile la textview che dice che non ci sono gallerie disponibili
		        		no_elem.setVisibility(View.VISIBLE);
					//definisco il gestore delle date localizzato
					SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE d MMM , yyyy HH:mm:ss a");
		    		dateFormatter.setLenient(false);
		    		// The timestamp in the refresh header uses the device's local time zone.
		    		dateFormatter.setTimeZone(TimeZone.getDefault());
			    	//stampo nella textview la data corrente
			    	sub_header.setText(dateFormatter.format(new Date()));
					//dico che ho finito il pull to refresh
		        	lw.onRefreshComplete();
					//scrivo su file il marcatore di lista vuota
					fm.writeToFile("lista_vuota",context.getApplicationContext().getFilesDir()+"/"+getResources().getString(R.string.app_name)+"/gallery_cache/", "galleries.json");
				}
				else if (!galleries_json.equalsIgnoreCase("errore")&&(!galleries_json.equalsIgnoreCase("lista_vuota")))
				{
	        		//CONTROLLARE SE SERVE ANCORA IL NO ELEM 
	        		//se è aperto
		        	if(no_elem.isShown()==true)
		        		no_elem.setVisibility(View.GONE);
	
		        	//aggiorno l'adapter
		        	galleriesList.clear();
		        	galleriesList.addAll(serverList);
		        	adp.notifyDataSetChanged();
		
		        	//definisco il gestore delle date localizzato
					SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE d MMM , yyyy HH:mm:ss a");
		    		dateFormatter.setLenient(false);
		    		dateFormatter.setTimeZone(TimeZone.getDefault());
			    	//stampo nella textview la data corrente
			    	sub_header.setText(dateFormatter.format(new Date()));
					//dico che ho finito il pull to refresh
		        	lw.onRefreshComplete();
					//scrivo su file
					fm.writeToFile(galleries_json,context.getApplicationContext().getFilesDir()+"/"+getResources().getString(R.string.app_name)+"/gallery_cache/", "galleries.json");
				}
        	}
        }
    }
}
