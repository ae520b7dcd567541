/*
 * Shows one gallery album as a header plus a grid of preview thumbnails, first from a cached JSON
 * file and then refreshed from the server in the background. onCreate reads the Gallery passed in
 * the intent, and init chooses between parsing the cache file and starting the CaricaAlbum task,
 * or both in that order. Both paths fill the shared fields album and album_json, and inflateUI
 * turns album into views added to scrollable_area. The background task leaves album_json holding
 * either the server text or the marker "errore"; onPostExecute checks it before rebuilding the
 * rows and rewriting the cache file. Tapping a thumbnail opens FullScreenViewerActivity with the
 * whole album and that photo's index.
 */
package it.cysatro.platform.bitonto.avtivities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.cysatro.platform.bitonto.R;
import it.cysatro.platform.bitonto.models.Gallery;
import it.cysatro.platform.bitonto.models.Photo;
import it.cysatro.platform.bitonto.models.PhotoCollection;
import it.cysatro.platform.bitonto.utils.ConnectionChecker;
import it.cysatro.platform.bitonto.utils.FileManager;
import it.cysatro.platform.bitonto.utils.JSONParser;
import it.cysatro.platform.bitonto.widgets.AutoScrollingTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotosActivity extends ActionBarActivity {
	
	// Assets JSON Nodes
    public static final String TAG_ID = "id";
    /**
     * Top-level keys of the album JSON; all three are read with getString, so a missing key raises
     * JSONException and the whole album is dropped.
     */
    public static final String TAG_NAME = "name";
    public static final String TAG_SIZE = "size";
    // assets JSONArray
    public static final String TAG_ARRAY_IMAGE = "image_assets_paths";
    
    // asset JSONObject
    public static final String TAG_PREVIEW = "preview";
    /**
     * Keys inside each element of the image array, holding paths that get prefixed with the host
     * written in the parsing code.
     */
    public static final String TAG_FULLSIZE = "fullsize";

    //variabili di servizio
	LinearLayout scrollable_area;
	/**
	 * Scratch fields overwritten on every parse; only album and album_json are read afterwards.
	 */
	String id;
	String name;
	String size;
	String preview_url;
	String fullsize_url;
	/**
	 * Raw album JSON text; after a server fetch it also acts as the status flag, set to "errore"
	 * on any failure.
	 */
	String album_json;
	ScrollView sc;
	/**
	 * Gallery from the launching intent: its unique album code names the cache file, its id forms
	 * the request URL and its date fills the header.
	 */
	Gallery g;
	/**
	 * Rebuilt on each successful parse; inflateUI and the click handlers read this field rather
	 * than their argument, so it must be set before inflateUI runs.
	 */
	PhotoCollection album;
	Photo foto;
	
	//task
	CaricaAlbum load_task;
	
	//Oggetti UI
	ProgressBar pb;
	
	DisplayImageOptions options;
	
	boolean pauseOnScroll = true;
	boolean pauseOnFling = true;
	
	JSONParser jsonParser = new JSONParser();
	JSONObject ris = null;
	
	//servizi
	FileManager fm;
	ConnectionChecker ck;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, and those views must exist
		// before init, because both parse paths end in inflateUI.
		setContentView(R.layout.photos_activity);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		//istanzia servizi
		fm = new FileManager();
		ck = new ConnectionChecker(this);
		
		//setta le opzioni di visualizzazione per le immagini
		options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.displayer(new FadeInBitmapDisplayer(600))
		.build();
		
		scrollable_area = (LinearLayout) findViewById(R.id.scrollable_area);
		sc = (ScrollView) findViewById(R.id.scroll);
		pb = (ProgressBar) findViewById(R.id.progressBar1);
		pb.setIndeterminate(true);
		// Hidden by default; CaricaAlbum shows it only when nothing is on screen yet.
		pb.setVisibility(View.GONE);
		
		//preleva l'oggetto dall'intent
		g = (Gallery) getIntent().getSerializableExtra("album");
		
		//controlla se esiste una cache dell' album, preleva il JSON di quest'ultima e fa il parsing, oppure
		//richiede il JSON al server e ne fa il parsing
		init();	
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}
	
	/**
	 * Cases: no cache and offline shows nothing; no cache and online fetches; cache present shows
	 * it at once and, if online, also fetches so the server copy replaces it.
	 */
	public void init(){
		
		// Same path that albumLocalParsing reads and onPostExecute writes:
		// filesDir/app_name/gallery_cache/album<code>.json.
		File f = new File(getApplicationContext().getFilesDir()+"/"+getResources().getString(R.string.app_name)+"/gallery_cache/album"+g.getUniqueAlbumCode()+".json");
		//controlla se il file JSON esiste
		if(!f.exists() && ck.isConnectingToInternet()){

			caricaAlbum();
		}
		else if(f.exists()){
			
			albumLocalParsing();
			if(ck.isConnectingToInternet()){
				
				caricaAlbum();
			}	
		}	
	}
	
	public void caricaAlbum(){

		// A new task is created per call because an AsyncTask instance can execute only once; the
		// string argument is ignored by doInBackground.
		load_task = new CaricaAlbum();
		load_task.execute("");
		
	}
	
	//Tenta di fare il parsing sul JSON salvato in cache
	public void albumLocalParsing(){
		
		//legge il file e lo trasforma in stringa
		album_json = fm.readFromFile(new File(getApplicationContext().getFilesDir()+"/"+ getResources().getString(R.string.app_name)+"/gallery_cache/album"+g.getUniqueAlbumCode()+".json"));
		
		//Crea l'oggetto album con i dati ricevuti
		if(album_json != null){
			
			// A null read result skips everything, leaving the screen empty; malformed JSON is
			// only logged by the catch below.
			try{
				
				ris = new JSONObject(album_json);
				
				//traduce il JSON in un oggetto PhotoCollection
				
				if(ris != null){
					
					id = ris.getString(TAG_ID);
					name = ris.getString(TAG_NAME);
					size = ris.getString(TAG_SIZE);
					
					JSONArray immagini = ris.getJSONArray(TAG_ARRAY_IMAGE);
					
					ArrayList<Photo> assetts = new ArrayList<Photo>();
					
					// Each array element becomes one Photo whose preview and fullsize URLs are the
					// fixed host string plus the relative paths from the JSON.
					for(int i = 0; i<immagini.length(); i++){
						
						JSONObject nw = immagini.getJSONObject(i);
						preview_url = nw.getString(TAG_PREVIEW);
						fullsize_url = nw.getString(TAG_FULLSIZE);
						
						foto = new Photo();
						foto.setPreviewUrl("http://www.photoplatform.example"+preview_url);
						foto.setFullsizeUrl("http://www.photoplatform.example"+fullsize_url);
						
						// Inserting at index i equals appending, since the list size is always i
						// at that point.
						assetts.add(i, foto);
						
					}
					
					album = new PhotoCollection();
					album.setId(id);
					album.setName(name);
					album.setSize(size);
					album.setAssets(assetts);
					
					//popola la UI
					try{
						
						// Any exception while building views is swallowed, so a bad cached album
						// leaves a partial or empty screen without a crash.
						inflateUI(album);
						
					}
					catch(Exception e){}
						
				}
				else{
					
					Log.d("gallery_list : ", "null");
				}
				
			}
			catch(JSONException e){
				
				e.printStackTrace();
			}

		}
		
	}
	
	/**
	 * Runs on the background thread from doInBackground, so it touches no views; it only sets
	 * album and album_json for onPostExecute to use.
	 */
	public void albumServerParsing(){
		
		jsonParser.resetParser();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// A null result or the text "errore" from the parser is treated as failure, as is any JSON
		// error below; on failure album keeps whatever the cache parse stored.
		album_json = jsonParser.makeHttpRequest("http://www.photoplatform.example/api/v1/YOUR_API_KEY/image_galleries/"+g.getId(), "GET", params);
		
		//Crea l'oggetto album con i dati ricevuti
		if(album_json != null && !album_json.equalsIgnoreCase("errore")){
			
			Log.d("album JSON: ", "> " + album_json);
			try{
				
				ris = new JSONObject(album_json);
				
				//traduce il JSON in un oggetto PhotoCollection
				
				if(ris != null){
					
					id = ris.getString(TAG_ID);
					name = ris.getString(TAG_NAME);
					size = ris.getString(TAG_SIZE);
					
					JSONArray immagini = ris.getJSONArray(TAG_ARRAY_IMAGE);
					ArrayList<Photo> assetts = new ArrayList<Photo>();
					
					for(int i = 0; i<immagini.length(); i++){
						
						JSONObject nw = immagini.getJSONObject(i);
						preview_url = nw.getString(TAG_PREVIEW);
						fullsize_url = nw.getString(TAG_FULLSIZE);
						
						foto = new Photo();
						foto.setPreviewUrl("http://www.photoplatform.example"+preview_url);
						foto.setFullsizeUrl("http://www.photoplatform.example"+fullsize_url);
						
						assetts.add(i, foto);
					}
					
					album = new PhotoCollection();
					album.setId(id);
					album.setName(name);
					album.setSize(size);
					album.setAssets(assetts);
					
				}
				else{
					
					Log.d("album : ", "null");
					album_json = "errore";
				}
				
			}
			catch(JSONException e){
				
				e.printStackTrace();
				album_json = "errore";
			}

		}
		else{
			album_json = "errore";
		}
	}
	
	/**
	 * Adds a header view and then one grid row per chunk of photos to scrollable_area, without
	 * clearing it first; callers clear it when rebuilding.
	 */
	public void inflateUI(PhotoCollection pAlbum){
		
		//costruisce l' header
		LayoutInflater header_inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View header = header_inflater.inflate(R.layout.album_header_row, null);
		AutoScrollingTextView title = (AutoScrollingTextView) header.findViewById(R.id.txt_title);
		TextView description = (TextView) header.findViewById(R.id.txt_description);
		TextView data = (TextView) header.findViewById(R.id.textView1);
		// An empty name hides the title, a size of "" or "0" shows the no-photos text, and an
		// empty Gallery date hides the date field.
		if(!album.getName().equalsIgnoreCase("")){title.setText(album.getName());} else{title.setVisibility(View.INVISIBLE);}
		if(album.getSize().equalsIgnoreCase("") || album.getSize().equalsIgnoreCase("0")){description.setText("L'album non contiene foto");}else{description.setText("L'album contiene " +album.getSize()+ " foto");}
		if(!g.getDate().equalsIgnoreCase("")){data.setText(setDate(g.getDate()));}else{data.setVisibility(View.INVISIBLE);}
		scrollable_area.addView(header);
		
		ArrayList<ArrayList<Photo>> parts;
		// The screen_type resource picks the column count: exactly "default" (ignoring case) gives
		// rows of 3, any other value rows of 4, both from the same row layout.
		String screen = getResources().getString(R.string.screen_type);
		
		if(screen.equalsIgnoreCase("default")){
			
			// For example 7 photos give chunks of 3, 3 and 1, so the last row shows one thumbnail
			// and hides boxes 2 and 3.
			parts = chopped(album.getAssets(),3);
			
			for(int c = 0; c<parts.size();c++){

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = inflater.inflate(R.layout.photo_grid_item, null);

				RelativeLayout box1 = (RelativeLayout) v.findViewById(R.id.photo_box1);
				RelativeLayout box2 = (RelativeLayout) v.findViewById(R.id.photo_box2);
				RelativeLayout box3 = (RelativeLayout) v.findViewById(R.id.photo_box3);
				ImageView preview1 = (ImageView) v.findViewById(R.id.photo_1);
				ImageView preview2 = (ImageView) v.findViewById(R.id.photo_2);
				ImageView preview3 = (ImageView) v.findViewById(R.id.photo_3);

				//il primo riquadro e l' oggetto associato ... se c'e' almeno una foto
				if(parts.get(c).size()>0){

					// The image loader fetches the preview asynchronously into the ImageView using
					// the options built in onCreate.
					ImageLoader.getInstance().displayImage(parts.get(c).get(0).getPreviewUrl(),preview1,options);
					// The photo is captured for the click handler, which finds its position with
					// indexOf over the full asset list when clicked.
					final Photo f = parts.get(c).get(0);

					box1.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							setIntentAndStart(album,album.getAssets().indexOf(f));
						}
					});
				}
				else{

					// INVISIBLE rather than GONE keeps the empty box's space, so a short last row
					// stays aligned with the full rows.
					box1.setVisibility(View.INVISIBLE);
				}

				//il secondo riquadro e l' oggetto associato ... se ci sono almeno 2 foto
				if(parts.get(c).size()>1){

					ImageLoader.getInstance().displayImage(parts.get(c).get(1).getPreviewUrl(),preview2,options);
					final Photo f = parts.get(c).get(1);
					box2.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							setIntentAndStart(album,album.getAssets().indexOf(f));
						}
					});
				}
				else{

					box2.setVisibility(View.INVISIBLE);
				}

				//il terzo riquadro e l' oggetto associato ... se ci sono 3 foto
				if(parts.get(c).size()>2){

					ImageLoader.getInstance().displayImage(parts.get(c).get(2).getPreviewUrl(),preview3,options);
					final Photo f = parts.get(c).get(2);
					box3.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							setIntentAndStart(album,album.getAssets().indexOf(f));
						}
					});
				}
				else{

					box3.setVisibility(View.INVISIBLE);
				}
				scrollable_area.addView(v);
			}
		}
		else{
			
			// Same per-box logic as the three-column branch, with a fourth box; 7 photos here give
			// chunks of 4 and 3.
			parts = chopped(album.getAssets(),4);
			
			for(int c = 0; c < parts.size(); c++){

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = inflater.inflate(R.layout.photo_grid_item, null);

				RelativeLayout box1 = (RelativeLayout) v.findViewById(R.id.photo_box1);
				RelativeLayout box2 = (RelativeLayout) v.findViewById(R.id.photo_box2);
				RelativeLayout box3 = (RelativeLayout) v.findViewById(R.id.photo_box3);
				RelativeLayout box4 = (RelativeLayout) v.findViewById(R.id.photo_box4);
				ImageView preview1 = (ImageView) v.findViewById(R.id.photo_1);
				ImageView preview2 = (ImageView) v.findViewById(R.id.photo_2);
				ImageView preview3 = (ImageView) v.findViewById(R.id.photo_3);
				ImageView preview4 = (ImageView) v.findViewById(R.id.photo_4);

				//il primo riquadro e l' oggetto associato ... se c'e' almeno una foto
				if(parts.get(c).size()>0){

					ImageLoader.getInstance().displayImage(parts.get(c).get(0).getPreviewUrl(),preview1,options);
					final Photo f = parts.get(c).get(0);
					box1.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							setIntentAndStart(album,album.getAssets().indexOf(f));
						}
					});
				}
				else{

					box1.setVisibility(View.INVISIBLE);
				}

				//il secondo riquadro e l' oggetto associato ... se ci sono almeno 2 foto
				if(parts.get(c).size()>1){

					ImageLoader.getInstance().displayImage(parts.get(c).get(1).getPreviewUrl(),preview2,options);
					final Photo f = parts.get(c).get(1);
					box2.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							setIntentAndStart(album,album.getAssets().indexOf(f));
						}
					});
				}
				else{

					box2.setVisibility(View.INVISIBLE);
				}

				//il terzo riquadro e l' oggetto associato ... se ci sono almeno 3 foto
				if(parts.get(c).size()>2){
					ImageLoader.getInstance().displayImage(parts.get(c).get(2).getPreviewUrl(),preview3,options);
					final Photo f = parts.get(c).get(2);
					box3.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							setIntentAndStart(album,album.getAssets().indexOf(f));
						}
					});
				}
				else{

					box3.setVisibility(View.INVISIBLE);
				}
				
				//il quarto riquadro e l' oggetto associato ... se e' presente.
				if(parts.get(c).size()>3){

					ImageLoader.getInstance().displayImage(parts.get(c).get(3).getPreviewUrl(),preview4,options);
					final Photo f = parts.get(c).get(3);
					box4.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							setIntentAndStart(album,album.getAssets().indexOf(f));
						}
					});
				}
				else{
					box4.setVisibility(View.INVISIBLE);
				}
				
				scrollable_area.addView(v);
			}
		}
	}
	
	/**
	 * Hands the whole collection and the tapped index to the full-screen viewer under the keys
	 * "foto" and "position".
	 */
	private void setIntentAndStart(PhotoCollection pAlbum, int pPosition){
		
		Intent intent = new Intent(this, FullScreenViewerActivity.class);
		intent.putExtra("foto", pAlbum);
		intent.putExtra("position",pPosition);
		startActivity(intent);
	}
	
	/**
	 * Splits a list into consecutive chunks of at most L items, copying each subList into its own
	 * ArrayList; an empty list gives no chunks, and L must be positive or the loop never advances.
	 */
	static <T> ArrayList<ArrayList<T>> chopped(ArrayList<T> list, final int L) {
		
		ArrayList<ArrayList<T>> parts = new ArrayList<ArrayList<T>>();
		
		final int N = list.size();
		
		// With N=7 and L=3, i takes 0, 3 and 6, giving ranges [0,3), [3,6) and [6,7); Math.min
		// keeps the last range inside the list.
		for (int i = 0; i < N; i += L) {
			
			parts.add(new ArrayList<T>(
					
					list.subList(i, Math.min(N, i + L)))
					);
		}
		
		return parts;
	}
	
	/**
	 * Splits on "-" and uses the first part plus an Italian month abbreviation on a new line, so
	 * "A-05-B" becomes "A\nMag"; a month outside 01 to 12 returns the input unchanged.
	 */
	public String setDate(String pData){
		
		String[] data_divisa;
		// Input with no "-" leaves a single part, and reading index 1 then throws
		// ArrayIndexOutOfBoundsException.
		data_divisa = pData.split("-");
		
		if(data_divisa[1].equalsIgnoreCase("01")){
			
			pData = data_divisa[0]+"\nGen";
		}
		else if(data_divisa[1].equalsIgnoreCase("02")){
			
			pData = data_divisa[0]+"\nFeb";		
		}
		else if(data_divisa[1].equalsIgnoreCase("03")){
			
			pData = data_divisa[0]+"\nMar";
		}
		else if(data_divisa[1].equalsIgnoreCase("04")){
			
			pData = data_divisa[0]+"\nApr";
		}
		else if(data_divisa[1].equalsIgnoreCase("05")){
			
			pData = data_divisa[0]+"\nMag";
		}
		else if(data_divisa[1].equalsIgnoreCase("06")){
			
			pData = data_divisa[0]+"\nGiu";
		}
		else if(data_divisa[1].equalsIgnoreCase("07")){
			
			pData = data_divisa[0]+"\nLug";
		}
		else if(data_divisa[1].equalsIgnoreCase("08")){
			
			pData = data_divisa[0]+"\nAgo";
		}
		else if(data_divisa[1].equalsIgnoreCase("09")){
			
			pData = data_divisa[0]+"\nSet";
		}
		else if(data_divisa[1].equalsIgnoreCase("10")){
			
			pData = data_divisa[0]+"\nOtt";
		}
		else if(data_divisa[1].equalsIgnoreCase("11")){
			
			pData = data_divisa[0]+"\nNov";
		}
		else if(data_divisa[1].equalsIgnoreCase("12")){
			
			pData = data_divisa[0]+"\nDic";
		}
		
		return pData;

	}
	
	 @Override
	    public boolean onOptionsItemSelected(MenuItem menuItem) {
	        // The action bar up arrow, enabled in onCreate, closes this screen; every item still
	        // goes on to the superclass.
	        switch (menuItem.getItemId()) {
	            case android.R.id.home:	            	
	                finish();              
	                break;

	            default:
	                break;
	        }
			return super.onOptionsItemSelected(menuItem);
	 }
	
	/**
	 * Fetches and parses the album off the UI thread, then on the UI thread either reports failure
	 * or redraws the screen and refreshes the cache file.
	 */
	class CaricaAlbum extends AsyncTask<String, String, String>{
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			// The spinner appears only when no cached header or rows are showing, so cached
			// content stays visible during the refresh.
			if(scrollable_area.getChildCount()==0){
				
				pb.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected String doInBackground(String... args) {
			
			// The result travels through the shared fields album and album_json, not through the
			// return value.
			albumServerParsing();
			return null;
		}
		
		@Override
		protected void onPostExecute(String file_url) {
			
			// Skips all view work and the cache write if the activity is closing before the fetch
			// ends.
			if(!isFinishing()){
				
				if(pb.getVisibility()==View.VISIBLE){
					
					pb.setVisibility(View.GONE);
				}
				
				//scrive la stringa nel file cache se richiede il json al server e riceve la risposta o mostra un messaggio di errore
				if(album_json.equalsIgnoreCase("errore")){
				
					// On failure only a toast appears; any cached album already displayed stays on
					// screen and the cache file is not touched.
					Toast.makeText(getApplicationContext(), "Impossibile contattare il server", Toast.LENGTH_SHORT).show();
				}
				else{
					
					//ripulisce la scrollable area e ricostruisce la lista con i dati arrivati dal server
					scrollable_area.removeAllViews();
					
					// The area was cleared just above so the cached header and rows are not
					// duplicated; an inflation error is swallowed and the cache is still written
					// with the fresh JSON.
					try{
						
						inflateUI(album);					
					}
					catch(Exception e){}
					
					//Scrive il file JSON dell'album per aggiornare la cache
					fm.writeToFile(album_json, getApplicationContext().getFilesDir()+"/"+getResources().getString(R.string.app_name)+"/gallery_cache/", "album"+g.getUniqueAlbumCode()+".json");
				}
			}
		}
	}
}
