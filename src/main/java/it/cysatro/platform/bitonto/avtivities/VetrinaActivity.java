/*
 * Shows the showcase products in a pull-to-refresh grid and lets the user filter them by category
 * through a popup in the action bar. At start init reads the cached JSON at
 * filesDir/app_name/vetrina_cache/vetrina.json through prodottiLocalParsing. When online it also
 * starts a CaricaProdotti task, which fetches the product list in prodottiServerParsing off the UI
 * thread and applies the result in onPostExecute, rewriting the cache. Both parsers fill the same
 * scratch fields, dynamic_cat and the popup. product_json carries either the raw reply or a status
 * marker ("errore", "lista_vuota") from background to UI thread. onCreateView reads context, abs
 * and pp, so the three-argument constructor must be the one used.
 */
package it.cysatro.platform.bitonto.avtivities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.cysatro.platform.bitonto.R;
import it.cysatro.platform.bitonto.adapters.ProductAdapter;
import it.cysatro.platform.bitonto.models.Product;
import it.cysatro.platform.bitonto.utils.ConnectionChecker;
import it.cysatro.platform.bitonto.utils.FileManager;
import it.cysatro.platform.bitonto.utils.JSONParser;
import it.cysatro.platform.bitonto.widgets.AutoScrollingTextView;
import it.cysatro.platform.bitonto.widgets.OnPopupItemClickListener;
import it.cysatro.platform.bitonto.widgets.Popup;
import it.cysatro.platform.bitonto.widgets.PopupItem;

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
 * Attività relativa al Fragment per la sezione Vetrina.
 */
public class VetrinaActivity extends Fragment {
	
	/*JsonNodes*/
	final static public String TAG_ID = "id";
	/**
	 * Keys read from each product object with getString, which throws JSONException when a key is
	 * absent, so one incomplete object stops that whole parse at that point.
	 */
	final static public String TAG_NAME = "name";
	final static public String TAG_DESCRIPTION = "description";
	final static public String TAG_PRICE = "price";
	final static public String TAG_COVER_PREVIEW_URL = "cover_preview_url";
	final static public String TAG_COVER_URL = "cover_url";
	final static public String TAG_CATEGORY = "category";

	/**Tab Listing il cui contenuto è stato acquisito dal server*/
	PullToRefreshGridView grid;
	/**Riferimento al textview di supporto in capo a grid*/
	TextView sub_header_grid;
	/**
	 * Adapter built over productList itself, so every change to that list must be followed by
	 * notifyDataSetChanged on this adapter.
	 */
	ProductAdapter adp;
	/**ArrayList di Product utilizzati da adp per costruire la lista*/
	private List<Product> productList = new ArrayList<>();
	/**Product letti dal server sul thread di background, copiati in productList in onPostExecute*/
	List<Product> serverList = new ArrayList<>();
	/**
	 * Distinct non-empty category names in first-seen order; the name at index k becomes popup
	 * item id k+1, because id 0 is the "Tutti" item.
	 */
	private ArrayList<String> dynamic_cat = new ArrayList<>();
	/**Riferimento all'oggetto {@link JSONParser} creato per acquisire gli oggetti da visualizzare*/
	JSONParser jsonParser = new JSONParser();
	/**Contiene i dati esportati in formato JSON dal sito web*/
	String product_json;
	/**Istanza che rappresenta l'oggetto scaricato ed acquisito dal server (stringa JSON)*/
	Product d;
	/**
	 * Scratch fields overwritten for each JSON element in both parsers, on the UI thread for the
	 * cache and on the background thread for the server reply.
	 */
	String id,name,description,price,cover_preview_url,cover_url,category;
	
	/**ImageButton posto in alto a destra per attivare il {@link Popup}*/
	ImageButton show_pop_up;
	/**
	 * {@link AutoScrollingTextView} utilizzato per mostrare
	 * l'item selezionato dal {@link Popup}
	 */
	AutoScrollingTextView filter_selected;
	
	/**
	 * Tipo {@link Popup} rappresentante il menù 
	 * per l'applicazione del filtro ai prodotti
	 */
	Popup pp;
	PopupItem all,cat;
	
	/**ProgressBar che nasconde il tab quando è in corso la comunicazione col server*/
	ProgressBar pb1,cat_pb_vetrina;
	TextView no_elem;
	
	FileManager fm;
	ConnectionChecker ck;
	
    /**
     * Passed to PauseOnScrollListener so the shared ImageLoader holds image loads while the grid
     * scrolls or flings.
     */
    boolean pauseOnScroll = true;
    boolean pauseOnFling = true;
    
    /**
     * Holds the latest task; caricaProdotti replaces it on each call.
     */
    CaricaProdotti product_task;
    
    DisplayImageOptions options;
    JSONArray ris = null;
    
	/**{@link ActionBar} usata*/
	ActionBar abs;
	/**{@link Context} utilizzato per recuperare le risorse dell'applicazione*/
	Context context;
	
	/**
	 * Leaves context, abs and pp null, so onCreateView cannot run on an instance built this way.
	 */
	public VetrinaActivity(){
        // Required empty public constructor
    }

	/**Costruttore che riceve il contesto, l'ActionBar e il menù popup dei filtri*/
	public VetrinaActivity(Context ctx,ActionBar pAbs,Popup pMenu) {
		abs = pAbs;
		context = ctx;
		pp = pMenu;
	}
	
	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment returns the view and the container adds it
		// itself.
		View v = inflater.inflate(R.layout.activity_vetrina, container, false);

		ck = new ConnectionChecker(context.getApplicationContext());
		fm = new FileManager();
		
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.NONE)
				.displayer(new FadeInBitmapDisplayer(600))
				.build();
		
		pb1 = (ProgressBar) v.findViewById(R.id.progressBar1);
		pb1.setIndeterminate(true);
		// Stays hidden until a task starts while the adapter is empty.
		pb1.setVisibility(View.GONE);
		
		no_elem = (TextView) v.findViewById(R.id.no_elem);
		no_elem.setVisibility(View.GONE);
		
		/*ACTION*/
		show_pop_up = (ImageButton) abs.getCustomView().findViewById(R.id.img_btn_filter);
		show_pop_up.setSelected(false);
		// Hidden until a parse has built the category items, so the popup is never opened empty.
		show_pop_up.setVisibility(View.INVISIBLE);
		
		cat_pb_vetrina = (ProgressBar) abs.getCustomView().findViewById(R.id.cat_pb_vetrina);
		cat_pb_vetrina.setIndeterminate(true);
		cat_pb_vetrina.setVisibility(View.INVISIBLE);

		filter_selected = (AutoScrollingTextView) abs.getCustomView().findViewById(R.id.txt_filter_selected);
	
		/*GRID*/
		grid = (PullToRefreshGridView) v.findViewById(R.id.grid_event);
		adp = new ProductAdapter(productList, context.getApplicationContext());
		grid.setAdapter(adp);
		
		// Subtext under the pull-to-refresh header, later set to the time of the last successful
		// fetch.
		sub_header_grid = (TextView) grid.findViewById(R.id.pull_to_refresh_sub_text);
		
		grid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling));
		grid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
        		// A refresh clears the filter label, closes the popup and empties dynamic_cat so
        		// the next server parse rebuilds the categories; offline, onRefreshComplete only
        		// stops the pull indicator, which would otherwise keep spinning.
        		if(ck.isConnectingToInternet())
                {
        			adp.resetData();
                    filter_selected.setText("");
        			show_pop_up.setSelected(false);
                    pp.noShow();     
                    dynamic_cat.clear();
        		    /*REFRESH*/
        		    caricaProdotti();
                }else{
                	grid.onRefreshComplete();
                }
            }
        });
		
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
									long arg3) {
				Product e = adp.getItem(position);
			    setIntentAndStart(e);
			}
			});
		
		/*FILTRA EVENTI PER CATEGORIE DINAMICHE*/
		show_pop_up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's selected state records whether the popup is open, so each click
				// toggles between showing and hiding it.
				if(show_pop_up.isSelected()){
					show_pop_up.setSelected(false);
					pp.noShow();
				}else{
					show_pop_up.setSelected(true);
					pp.show(show_pop_up);
				}
			}
		});
		pp.setOnItemClickListener(new OnPopupItemClickListener() {	
			@Override
			public void onItemClick(int itemId) {
				// Item 0 clears the filter with an empty string; any other id filters by that
				// item's title. Example: dynamic_cat ["Vini","Olio"] gives items 1 "Vini" and 2
				// "Olio", so itemId 2 filters "Olio" and the label shows "OLIO".
				adp.resetData();
				switch(itemId){
					case 0: adp.getFilter().filter("");
							pp.noShow();
							show_pop_up.setSelected(false);
							filter_selected.setText("TUTTI");
							break;
							
					default: adp.getFilter().filter(pp.getItem(itemId).getTitleText());
							 pp.noShow();
							 show_pop_up.setSelected(false);
							 filter_selected.setText(pp.getItem(itemId).getTitleText().toUpperCase());
							 break;
				}
			}
		});
		
		/*AVVIA IL CARICAMENTO DEI PRODOTTI*/
		init();
		return v;
	}
	
	private void setIntentAndStart(Product pProduct){
		// The whole Product goes to the detail screen as an extra under "product_item".
		Intent intent = new Intent(context.getApplicationContext(), VetrinaDetailActivity.class);
		intent.putExtra("product_item", pProduct);
		startActivity(intent);
	}

    /*--INIT--*/
    public void init(){
		 // With no cache and no connection nothing is loaded, and the grid stays empty without the
		 // no_elem message.
		 File f =new File(context.getApplicationContext().getFilesDir() + "/" +  getResources().getString(R.string.app_name) + "/vetrina_cache/vetrina.json");
  		 if(!f.exists()){
  			 if(ck.isConnectingToInternet()){
  				caricaProdotti();
  			 }
  		 }else if(f.exists()){
  			 // The cached list is shown at once and, when online, the server fetch then replaces
  			 // it.
  			 prodottiLocalParsing();
  			 adp.notifyDataSetChanged();
  			 if(ck.isConnectingToInternet()){
  				 caricaProdotti();
  			 }
  		 }
    }
    /*CARICHIAMO L'ASYNCTASK*/
    public void caricaProdotti(){
  	  // A new task is created each time because an AsyncTask instance can be executed only once;
  	  // the "" argument is ignored by doInBackground.
  	  product_task = new CaricaProdotti();
		product_task.execute("");
    }
    
    public void prodottiLocalParsing(){
    	cat_pb_vetrina.setVisibility(View.VISIBLE);
  		product_json = fm.readFromFile(new File(context.getApplicationContext().getFilesDir() + "/" +  getResources().getString(R.string.app_name) + "/vetrina_cache/vetrina.json"));
 		// "lista_vuota" is the marker that onPostExecute writes to the cache after an empty server
 		// reply; that marker or a null read shows the empty-list message instead.
 		if(product_json != null && !product_json.equalsIgnoreCase("lista_vuota")){
 			try {
 	   			 /*TRASFORMIAMO LA LISTA IN JSONARRAY*/
 					ris = new JSONArray(product_json);
 					if(ris != null){
 						 // The list is cleared first, so add(i, d) always appends and products
 						 // keep file order.
 						 productList.clear();
 						 for(int i = 0; i < ris.length(); i++){
 							 JSONObject nw = ris.getJSONObject(i);
 								id = nw.getString(TAG_ID);
 								name = nw.getString(TAG_NAME);
 								description = nw.getString(TAG_DESCRIPTION);
 								price = nw.getString(TAG_PRICE);
 								cover_preview_url = nw.getString(TAG_COVER_PREVIEW_URL);
 								cover_url = nw.getString(TAG_COVER_URL);
 								category = nw.getString(TAG_CATEGORY);
 								
 				             /*AGGIORNAMENTO DELLA LISTA DA VISUALIZZARE*/
 								d = new Product();
 								// Products with an empty category are listed but add no popup
 								// entry; repeated names are added once.
 								if(!category.equalsIgnoreCase("")){
	 				                String new_cat = category;
	 				                if(!dynamic_cat.contains(new_cat)){
	 				                	dynamic_cat.add(new_cat);
	 				                }
 								}
	 				               /*AGGIORNAMENTO DELLA LISTA DA VISUALIZZARE*/
	 								d.setId(id);
	 								d.setName(name);
	 								d.setDescription(description);
	 								d.setPrice(price);
	 								// The JSON holds paths only; the site host is prefixed to form
	 								// the full image URLs.
	 								d.setCoverImage("http://www.shop.example" + cover_url);
	 								d.setCoverPreview("http://www.shop.example" + cover_preview_url);
	 								d.setCategory(category);
	 								
 				                productList.add(i, d);
 						}
 						 
 						 // "Tutti" is added with id 0 and then one item per category with id
 						 // index+1, matching the switch in the popup listener.
 						 all = new PopupItem(0,"Tutti",true);
 						 pp.addItem(all);
 			               
 			             for(int xx=0;xx<dynamic_cat.size();xx++){
 			                 	PopupItem pi = new PopupItem(xx+1,dynamic_cat.get(xx),false);
 			                 	pp.addItem(pi);
 			             }
 						 
 			        	 cat_pb_vetrina.setVisibility(View.INVISIBLE);
 				         show_pop_up.setVisibility(View.VISIBLE);
 				         filter_selected.setVisibility(View.VISIBLE);
 					}else{
 						 Log.d("dish_list : ", "null");
 					}
 		 		 } catch (JSONException e) {
 		 			 e.printStackTrace(); 
 		 		 }
 		 } else {
	        		// Reached for a null read or the empty marker: the filter controls are hidden
	        		// and the label cleared, since there is nothing to filter.
	        		no_elem.setVisibility(View.VISIBLE);
	        		cat_pb_vetrina.setVisibility(View.INVISIBLE);
	        		show_pop_up.setVisibility(View.INVISIBLE);
	                filter_selected.setVisibility(View.INVISIBLE);
	                filter_selected.setText("");
		}
    }
    
    public void prodottiServerParsing(){
			// The parser is reset before each request so nothing from an earlier call remains.
			jsonParser.resetParser();
    		List<NameValuePair> params = new ArrayList<>();/*Per i parametri GET*/
    		// GET with an empty parameter list; the reply string is then checked against the
    		// parser's "errore" result.
    		product_json = jsonParser.makeHttpRequest("http://www.shop.example/api/v1/YOUR_APP_ID/products","GET", params);
    		if(product_json != null && !product_json.equalsIgnoreCase("errore")){
     	    	// A reply of three characters or fewer counts as an empty list. Example: "[]" has
     	    	// length 2, so it becomes "lista_vuota" and no JSON parse is attempted.
     	    	if(product_json.length() > 3){
     				Log.d("product_list JSON: ", "> " + product_json);
     				try{
     					 /*TRASFORMIAMO LA LISTA IN JSONARRAY*/
     					ris = new JSONArray(product_json);
     					if(ris != null){
     						// Products are gathered in a fresh list, which onPostExecute copies into
     						// the shown one. Old categories are dropped only once a non-empty reply
     						// has parsed into an array.
     						serverList = new ArrayList<>();
     						dynamic_cat.clear();
     						 for(int i = 0; i < ris.length(); i++){
     							 JSONObject nw = ris.getJSONObject(i);
     								id = nw.getString(TAG_ID);
     								name = nw.getString(TAG_NAME);
     								description = nw.getString(TAG_DESCRIPTION);
     								price = nw.getString(TAG_PRICE);
     								cover_preview_url = nw.getString(TAG_COVER_PREVIEW_URL);
     								cover_url = nw.getString(TAG_COVER_URL);
     								category = nw.getString(TAG_CATEGORY);
     								
     					             /*AGGIORNAMENTO DELLA LISTA DA VISUALIZZARE*/
     				                d = new Product();
     								if(!category.equalsIgnoreCase("")){
	 				                	String new_cat = category;
	 				                	if(!dynamic_cat.contains(new_cat)){
	 				                		dynamic_cat.add(new_cat);
	 				        			}
     								}
	 				                
	 				               /*AGGIORNAMENTO DELLA LISTA DA VISUALIZZARE*/
	 								d.setId(id);
	 								d.setName(name);
	 								d.setDescription(description);
	 								d.setPrice(price);
	 								d.setCoverImage("http://www.shop.example" + cover_url);
	 								d.setCoverPreview("http://www.shop.example" + cover_preview_url);
	 								d.setCategory(category);
	 								
	                                // add(i, d) needs i to be no larger than the list size. The
	                                // list is fresh above, so i always equals the size here and
	                                // items keep server order.
	                                serverList.add(i, d);
     						 }
     			             
       						 // These popup items are added from the background thread, before
       						 // onPostExecute runs.
       						 all = new PopupItem(0,"Tutti",true);
     			             pp.addItem(all);
     			               
     			             for(int xx=0;xx<dynamic_cat.size();xx++){
     			                 	PopupItem pi = new PopupItem(xx+1,dynamic_cat.get(xx),false);
     			                 	pp.addItem(pi);
     			             }
     			          
     					}else{
     						 Log.d("product_LIST : ", "null");
     						 product_json = "errore";
     					}
     		 		 } catch (JSONException e) {
     		 			 e.printStackTrace(); 
     		 			// On a parse failure the marker is "errore", and onPostExecute then keeps
     		 			// productList as it was, because only the other two branches copy
     		 			// serverList into it.
     		 			product_json = "errore";
     		 		 }
     	     	}else{
     	     		// An empty reply empties serverList and the categories, so onPostExecute
     	     		// clears the grid and caches the marker.
     	     		product_json = "lista_vuota";
     	     		serverList = new ArrayList<>();
     	     		dynamic_cat.clear();
     	     	}
     		}else{
     			// A null reply or the parser's error string both end in the "errore" branch of
     			// onPostExecute.
     			product_json = "errore";
     		}
    }
    
    /*ASYNCTASK*/
	class CaricaProdotti extends AsyncTask<String, String, String> {
	@Override
	protected void onPreExecute() {
	     super.onPreExecute();
	     // The full progress bar appears only on an empty grid; during a refresh the current
	     // products stay visible.
	     if(adp.isEmpty()){
	        	 pb1.setVisibility(View.VISIBLE);
	     	}
	     
	     // While loading, the filter button gives way to the small spinner in the action bar.
	     if(!cat_pb_vetrina.isShown()){
	        	 show_pop_up.setVisibility(View.INVISIBLE);
	        	 cat_pb_vetrina.setVisibility(View.VISIBLE);
	     }
	}
	
	@Override
	protected String doInBackground(String... args) {	
		// This runs off the UI thread. The shown list takes the new one and the adapter is told
		// about it only in onPostExecute.
		prodottiServerParsing();
	    // The return value is unused; the outcome reaches onPostExecute through product_json and
	    // serverList.
	    return null;	
	}

	@Override
	protected void onPostExecute(String file_url) {
		 // The task can finish after the fragment is detached; getResources would then throw, so
		 // nothing is updated at all.
		 if(isAdded()){
		     /*QUESTE OPERAZIONI VENGONO ESEGUITE DOPO CHE L'AYSNCTASK CARICA LA LISTA DEI PRODOTTI e che i dati caricati vengono registrati*/
		     if(pb1.isShown()){pb1.setVisibility(View.GONE);}
		     if(product_json.equalsIgnoreCase("errore")){
		    	 // The filter controls come back only if products from the cache are still shown;
		    	 // otherwise they stay hidden with an empty label.
		    	 if(cat_pb_vetrina.getVisibility() == View.VISIBLE){
		    		     	cat_pb_vetrina.setVisibility(View.INVISIBLE);
			    	        if(!adp.isEmpty()){
			    	        	 show_pop_up.setVisibility(View.VISIBLE);
			    	             filter_selected.setVisibility(View.VISIBLE);
				    	     }else{
				        		 show_pop_up.setVisibility(View.INVISIBLE);
				                 filter_selected.setVisibility(View.INVISIBLE);
				                 filter_selected.setText("");
				             }
		    	 }
		    	 grid.onRefreshComplete();
		    	 // The cached list, if any, stays on screen and only the toast reports the
		    	 // failure.
		    	 Toast.makeText(context.getApplicationContext(),"Impossibile contattare il server",Toast.LENGTH_SHORT).show();
		     }else if(product_json.equalsIgnoreCase("lista_vuota")){
		    	 cat_pb_vetrina.setVisibility(View.INVISIBLE);
		    	 show_pop_up.setVisibility(View.INVISIBLE);
		         filter_selected.setVisibility(View.INVISIBLE);
		         filter_selected.setText("");
		         productList.clear();
		         productList.addAll(serverList);
		         adp.notifyDataSetChanged();
		    	 if(!no_elem.isShown()){
		    		 no_elem.setVisibility(View.VISIBLE);
		    	  }
		    	 // The refresh time is formatted in the default time zone and locale.
		    	 SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE d MMM , yyyy HH:mm:ss a");
	   	    	 dateFormatter.setLenient(false);
		         dateFormatter.setTimeZone(TimeZone.getDefault());
			     sub_header_grid.setText(dateFormatter.format(new Date()));
		         grid.onRefreshComplete();
		    	 // Caching the marker makes the next init show the empty message straight from the
		    	 // file.
		    	 fm.writeToFile("lista_vuota", context.getApplicationContext().getFilesDir() + "/" +  getResources().getString(R.string.app_name) + "/vetrina_cache/", "vetrina.json");
		     }else if(!product_json.equalsIgnoreCase("errore") && !product_json.equalsIgnoreCase("lista_vuota")){
		    	 // Reached only with a raw JSON reply, since both markers were handled above.
		    	 cat_pb_vetrina.setVisibility(View.INVISIBLE);
		    	 show_pop_up.setVisibility(View.VISIBLE);
		         filter_selected.setVisibility(View.VISIBLE);
	    	     if(no_elem.isShown()){
		    		 no_elem.setVisibility(View.GONE);
		    	 }
	    	    productList.clear();
	    	    productList.addAll(serverList);
	    	    adp.notifyDataSetChanged();
	    	    SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE d MMM , yyyy HH:mm:ss a");
	    	    dateFormatter.setLenient(false);
		        dateFormatter.setTimeZone(TimeZone.getDefault());
			    sub_header_grid.setText(dateFormatter.format(new Date()));
			    grid.onRefreshComplete();
			    // The raw reply is cached unchanged so that prodottiLocalParsing can rebuild the
			    // same list at the next start.
			    fm.writeToFile(product_json, context.getApplicationContext().getFilesDir() + "/" +  getResources().getString(R.string.app_name) + "/vetrina_cache/", "vetrina.json");
		     }
		 } 
	}
	}
    /*------------*/
    
	@Override
	public void onDestroy() {
		// Asks FileManager to remove the sharing directory named after the app before the fragment
		// is destroyed.
		fm.RemoveSharingDir(getResources().getString(R.string.app_name));
		super.onDestroy();
	}
}
