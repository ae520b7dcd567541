/*
 * A fragment that shows a staff directory: a paged panel of service names, four per page, and a
 * list of lawyer rows that each open StaffDetailActivity when tapped. On creation, init first
 * shows the JSON cached under staff_cache/staff.json if it exists. If the device is online, it
 * then starts CaricaStaff, whose background step fetches and parses the server reply into
 * serverServices and serverLawyers. Its result travels through the shared staff_json field as raw
 * JSON or one of the markers "errore" and "lista_vuota". onPostExecute then copies the new lists
 * into the shown ones, rebuilds the UI and rewrites the cache. Every path that builds views or
 * files relies on ctx, which only the one-argument constructor sets.
 */
package it.cysatro.platform.bitonto.avtivities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import it.cysatro.platform.bitonto.R;
import it.cysatro.platform.bitonto.adapters.DynamicPagerAdapter;
import it.cysatro.platform.bitonto.adapters.LawyerAdapter;
import it.cysatro.platform.bitonto.models.Lawyer;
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

public class StaffActivity extends Fragment {

	/**
	 * One parser instance serves every server request; staffServerParsing calls resetParser before
	 * each use.
	 */
	JSONParser jsonParser = new JSONParser();
	JSONObject ris = null;
	JSONArray lawyer_collaborators = null;
	
	/**
	 * JSON keys shared by the cache file and the server reply: the root holds "services" and
	 * "lawyer_collaborators" arrays, and each collaborator object carries the remaining keys.
	 */
	public static final String TAG_NAME = "name";
	public static final String TAG_ROLE = "role";
	public static final String TAG_ARRAY_EMAILS = "emails";
	public static final String TAG_ARRAY_PHONES = "phones";
	public static final String TAG_ARRAY_SERVICES = "services";
	public static final String TAG_ARRAY_LAWYER_COLLABORATORS = "lawyer_collaborators";
	public static final String TAG_DESCRIPTION = "description";
	public static final String TAG_CURRICULUM_URL = "curriculum_url";
	public static final String TAG_CURRICULUM_FILE_SIZE = "curriculum_file_size";
	public static final String TAG_PHOTO_URL = "photo_url";
	public static final String TAG_PHOTO_PREVIEW_URL = "photo_preview_url";

	/**
	 * staff_services and staff_lawyer are the shown lists; adp wraps staff_lawyer itself, so they
	 * are always cleared and refilled in place rather than replaced.
	 */
	ArrayList<String> staff_services = new ArrayList<String>();

	String description,cv_url,cv_size,photo_url,photo_preview_url;
	String name,role;

	ArrayList<Lawyer> staff_lawyer = new ArrayList<Lawyer>();
	/**
	 * Filled only by staffServerParsing on the background thread; each successful or empty reply
	 * swaps in new lists.
	 */
	ArrayList<String> serverServices = new ArrayList<String>();
	ArrayList<Lawyer> serverLawyers = new ArrayList<Lawyer>();
	LawyerAdapter adp;
	
	LinearLayout lista_dipendenti;
	Context ctx;

	ConnectionChecker ck;
	CaricaStaff load_task;
	FileManager fm;
	/**
	 * Carries the raw reply or a marker from the background parse to onPostExecute, and is the
	 * exact text written to the cache.
	 */
	String staff_json;

	TextView sub_header;
	TextView error;

	PullToRefreshScrollView sc;
	
	FragmentManager fragMan;

	DynamicPagerAdapter pagerAdapter;
	RelativeLayout services_pager_area;

	public StaffActivity() {}
	
	/**
	 * ctx backs the connection checker, file paths, inflater, toasts and intents used throughout.
	 */
	public StaffActivity(Context pContext) { 
		ctx=pContext;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ck = new ConnectionChecker(ctx);
		fm = new FileManager();
		View v = inflater.inflate(R.layout.activity_staff, container, false);
		pagerAdapter = new DynamicPagerAdapter();
		mPager = (ViewPager) v.findViewById(R.id.pager);
		
		// Keep the parent scroll view from intercepting swipes on the pager
		mPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	// Every event except ACTION_DOWN asks the parent not to intercept; returning false
            	// still lets the pager process the touch itself.
            	if(event.getAction() != MotionEvent.ACTION_DOWN) {
                    mPager.getParent().requestDisallowInterceptTouchEvent(true);
            	}
                return false;
            }
        });
		
		
		mPager.setAdapter(pagerAdapter);
		indicator = (CirclePageIndicator) v.findViewById(R.id.indicator);
		mIndicator = indicator;
		indicator.setViewPager(mPager);
		
		adp = new LawyerAdapter(staff_lawyer, ctx);
		lista_dipendenti=(LinearLayout)v.findViewById(R.id.lista_dipendenti);
		
		sc = (PullToRefreshScrollView)v.findViewById(R.id.ScrollView1);
		sc.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// When offline no task runs to close the refresh spinner, so it is closed here at
				// once.
				if(ck.isConnectingToInternet()){
					caricaStaff();
				}
				else{
					sc.onRefreshComplete();
				}
			}
		});


		// The pull-to-refresh subtitle, which onPostExecute sets to the time of the last completed
		// reload.
		sub_header =(TextView)sc.findViewById(R.id.pull_to_refresh_sub_text);
		sub_header.setTypeface(Splash.HELVETICA_BOLD);
		
		error=(TextView)v.findViewById(R.id.textView1);
		error.setTypeface(Splash.HELVETICA_BOLD);
		// Hidden at start; shown when the cache or the server reports an empty staff list.
		error.setVisibility(View.GONE);
		
		services_pager_area=(RelativeLayout)v.findViewById(R.id.service_pager_area);
		
		// init must come after all view lookups because fillUI and the task write to those views.
		init();
		return v;
	}

	public void addView(View newPage) {
		pagerAdapter.addView(newPage);
		pagerAdapter.notifyDataSetChanged();
	}

	public void removeView(View defunctPage) {
		// If the removed page was the last one, the returned index equals the new count, so step
		// back one: with 3 pages, removing index 2 leaves count 2 and selects page 1.
		int pageIndex = pagerAdapter.removeView(mPager, defunctPage);
		if (pageIndex == pagerAdapter.getCount()) {
			pageIndex--;
		}
		mPager.setCurrentItem(pageIndex);
	}

	public View getCurrentPage() {
		return pagerAdapter.getView(mPager.getCurrentItem());
	}

	public void setCurrentPage(View pageToShow) {
		mPager.setCurrentItem(pagerAdapter.getItemPosition(pageToShow), true);
	}

	public void init() {
		// This path matches the one onPostExecute writes: the same directory plus "staff.json".
		File f = new File (ctx.getApplicationContext().getFilesDir()+"/"+getResources().getString(R.string.app_name)+"/staff_cache/staff.json");
		if(!f.exists()){
			if(ck.isConnectingToInternet()){
				caricaStaff();
			}
		}
		else if(f.exists()){
			// Cached data is shown immediately, then a network reload replaces it when online.
			staffLocalParsing();
			if(ck.isConnectingToInternet()){
				caricaStaff();
			}
		}
	}
	  private void setIntentAndStart(Lawyer e) {
	        Intent intent = new Intent(ctx, StaffDetailActivity.class);
	        // The detail screen receives the whole Lawyer object under the "lawyer_item" extra.
	        intent.putExtra("lawyer_item", e);
	        startActivity(intent);
	    }


	public void caricaStaff(){
		// A fresh task is made on each call because an AsyncTask instance can run only once;
		// doInBackground ignores its argument.
		load_task=new  CaricaStaff();
		load_task.execute(new String[]{""});
	}


	/**
	 * Parses the cache on the UI thread and fills the UI directly, unlike the server path, which
	 * goes through the server lists.
	 */
	public void staffLocalParsing(){
		staff_json=fm.readFromFile(new File (ctx.getApplicationContext().getFilesDir()+"/"+getResources().getString(R.string.app_name)+"/staff_cache/staff.json"));
		// A missing file or the "lista_vuota" marker written after an empty server reply both show
		// the error text instead of parsing.
		if((staff_json != null) && (!staff_json.equalsIgnoreCase("lista_vuota"))){
			try {
				ris = new JSONObject(staff_json);
				if (ris != null) {
					staff_services.clear();
					staff_lawyer.clear();
					JSONArray services = ris.getJSONArray(TAG_ARRAY_SERVICES);
					if(services.length() !=0){
						for (int i = 0; i < services.length(); i++) {
							staff_services.add(services.get(i).toString());
						}
					}
					

					JSONArray lawyer_collaborators = ris.getJSONArray(TAG_ARRAY_LAWYER_COLLABORATORS);
					if(lawyer_collaborators.length() !=0){
						for (int z = 0; z < lawyer_collaborators.length(); z++) {
							JSONObject dip = lawyer_collaborators.getJSONObject(z);

							name = dip.getString(TAG_NAME);
							role = dip.getString(TAG_ROLE);

							// EMAILS  PARSING

							JSONArray emails = dip.getJSONArray(TAG_ARRAY_EMAILS);

							ArrayList<String> em = new ArrayList<String>();
							if(emails.length()!=0){
								for(int x = 0; x < emails.length(); x++) {
									em.add(emails.get(x).toString());
								}
							}
							// PHONES PARSING

							JSONArray phones = dip.getJSONArray(TAG_ARRAY_PHONES);

							ArrayList<String> ph = new ArrayList<String>();
							if(phones.length() !=0){
								for(int y = 0; y < phones.length(); y++) {
									ph.add(phones.get(y).toString());
								}
							}


							// OTHERS PARSING
							description = dip.getString(TAG_DESCRIPTION);
							cv_url=dip.getString(TAG_CURRICULUM_URL);
							cv_size=dip.getString(TAG_CURRICULUM_FILE_SIZE);
							photo_url=dip.getString(TAG_PHOTO_URL);
							photo_preview_url=dip.getString(TAG_PHOTO_PREVIEW_URL);


							Lawyer lw = new Lawyer();
							lw.setName(name);
							lw.setRole(role);
							lw.setEmails(em);
							lw.setPhones(ph);
							lw.setCVurl("http://www.staffdirectory.example"+cv_url);

							// The file name is the last path segment of the relative URL, so
							// "/a/b/cv.pdf" yields "cv.pdf".
							String[] file_name=cv_url.split("/");
							lw.setCVFileName(file_name[file_name.length -1]);

							lw.setCVsize(cv_size);
							lw.setDescription(description);
							lw.setPhotoUrl("http://www.staffdirectory.example"+photo_url);
							lw.setPhotoPreviewUrl("http://www.staffdirectory.example"+photo_preview_url);

							// staff_lawyer was cleared above, so index z equals its size and this
							// appends in file order.
							staff_lawyer.add(z, lw);
						}
					}
						
					// TUTTUO CORRETTAMENTE CARICATO IN MEMORIA
					// RIEMPIO LA SCROLLVIEW

					try {
						// Any exception from fillUI is swallowed, so a UI failure leaves the
						// parsed lists intact.
						fillUI();
						return;
					} catch (Exception e) {}
				} else {
					Log.d("STAFF : ","null");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else{
			error.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs on the background thread from doInBackground and touches no views; it reports only
	 * through staff_json and the two server lists.
	 */
	public void staffServerParsing(){

		jsonParser.resetParser();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		staff_json = jsonParser.makeHttpRequest("http://www.staffdirectory.example/api/v1/YOUR_APP_ID/lawyer", "GET", params);

		// Outcomes: null reply becomes "errore"; a server "errore" reply stays as is; short
		// replies become "lista_vuota" with empty lists; a JSON error becomes "errore"; success
		// leaves the raw JSON in staff_json.
		if(staff_json != null){
			if(!staff_json.equalsIgnoreCase("errore")){
				// Replies of three characters or fewer count as empty; "{}" has length 2 and takes
				// the else branch.
				if(staff_json.length() > 3){
					Log.d("STAFF JSON: ","> "+staff_json);

					try {
						ris = new JSONObject(staff_json);	
						if (ris != null) {

							// Both lists are filled fresh here and copied into the shown ones by
							// onPostExecute, so earlier data survives a reply that fails to parse.
							serverLawyers = new ArrayList<Lawyer>();
							serverServices = new ArrayList<String>();
							JSONArray services = ris.getJSONArray(TAG_ARRAY_SERVICES);
							if(services.length() !=0){
								for (int i = 0; i < services.length(); i++) {
									serverServices.add(services.get(i).toString());
								}
							}
							

							JSONArray lawyer_collaborators = ris.getJSONArray(TAG_ARRAY_LAWYER_COLLABORATORS);
							if(lawyer_collaborators.length() !=0){
								for (int z = 0; z < lawyer_collaborators.length(); z++) {
									JSONObject dip = lawyer_collaborators.getJSONObject(z);

									name = dip.getString(TAG_NAME);
									role = dip.getString(TAG_ROLE);

									// EMAILS  PARSING

									JSONArray emails = dip.getJSONArray(TAG_ARRAY_EMAILS);

									ArrayList<String> em = new ArrayList<String>();
									if(emails.length()!=0){
										for(int x = 0; x < emails.length(); x++) {
											em.add(emails.get(x).toString());
										}
									}
									// PHONES PARSING

									JSONArray phones = dip.getJSONArray(TAG_ARRAY_PHONES);

									ArrayList<String> ph = new ArrayList<String>();
									if(phones.length() !=0){
										for(int y = 0; y < phones.length(); y++) {
											ph.add(phones.get(y).toString());
										}
									}


									// OTHERS PARSING
									description = dip.getString(TAG_DESCRIPTION);
									cv_url=dip.getString(TAG_CURRICULUM_URL);
									cv_size=dip.getString(TAG_CURRICULUM_FILE_SIZE);
									photo_url=dip.getString(TAG_PHOTO_URL);
									photo_preview_url=dip.getString(TAG_PHOTO_PREVIEW_URL);


									Lawyer lw = new Lawyer();
									lw.setName(name);
									lw.setRole(role);
									lw.setEmails(em);
									lw.setPhones(ph);
									lw.setCVurl("http://www.staffdirectory.example"+cv_url);

									String[] file_name=cv_url.split("/");
									lw.setCVFileName(file_name[file_name.length -1]);

									lw.setCVsize(cv_size);
									lw.setDescription(description);
									lw.setPhotoUrl("http://www.staffdirectory.example"+photo_url);
									lw.setPhotoPreviewUrl("http://www.staffdirectory.example"+photo_preview_url);

									// The list is new above, so index z always equals the
									// current size and this appends in server order.
									serverLawyers.add(z, lw);
								}
								// Returns only when collaborators exist; an empty collaborator
								// array falls through with staff_json still holding the raw JSON,
								// so a services-only reply counts as success.
								return;
							}


						} else {
							Log.d("STAFF : ","null");
							staff_json="errore";

						}
					} catch (JSONException e) {
						e.printStackTrace();
						staff_json="errore";
					}




				}
				else{
					staff_json="lista_vuota";
					serverLawyers = new ArrayList<Lawyer>();
					serverServices = new ArrayList<String>();
				}
			}
		}
		else{
			staff_json="errore";
		}
	}	  
	
	/**
	 * Splits a list into consecutive copied chunks of at most L items: 10 items with L = 4 give
	 * chunks of 4, 4 and 2; an empty list gives none. L must be positive, since with 0 the index
	 * never advances.
	 */
	static <T> List<List<T>> chopped(List<T> list, final int L) {
	    List<List<T>> parts = new ArrayList<List<T>>();
	    final int N = list.size();
	    for (int i = 0; i < N; i += L) {
	        parts.add(new ArrayList<T>(
	            list.subList(i, Math.min(N, i + L)))
	        );
	    }
	    return parts;
	}
	
	
	ViewPager mPager;
	PageIndicator mIndicator;
	CirclePageIndicator indicator;
	
	/**
	 * Builds one pager page per chunk of services and one clickable row per lawyer; it only
	 * appends pages, so the pager must be empty beforehand.
	 */
	public void fillUI(){
		if(staff_services.size()>0){
			if(services_pager_area.getVisibility()==View.GONE){
				services_pager_area.setVisibility(View.VISIBLE);
			}
			// Chunks of four match the four slots serv1 to serv4 in each page layout.
			List<List<String>> parts = chopped(staff_services, 4);

			for(int c=0;c<parts.size();c++){

				LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = inflater.inflate(R.layout.staff_services_pager, null);

				//SERVICE 1
				TextView n1 =(TextView)v.findViewById(R.id.serv1);
				ImageView ck1=(ImageView)v.findViewById(R.id.ck_1);

				n1.setTypeface(Splash.HELVETICA_REGULAR);

				// Slots beyond a chunk's size keep their layout defaults, so the last page may
				// show fewer than four services.
				if(parts.get(c).size()>0){
					n1.setText(parts.get(c).get(0).toString());
					ck1.setVisibility(View.VISIBLE);
				}

				//SERVICE 2
				TextView n2 =(TextView)v.findViewById(R.id.serv2);
				ImageView ck2=(ImageView)v.findViewById(R.id.ck_2);

				n2.setTypeface(Splash.HELVETICA_REGULAR);

				if(parts.get(c).size()>1){
					n2.setText(parts.get(c).get(1).toString());
					ck2.setVisibility(View.VISIBLE);
				}

				//SERVICE 3
				TextView n3 =(TextView)v.findViewById(R.id.serv3);
				ImageView ck3=(ImageView)v.findViewById(R.id.ck_3);
				
				n3.setTypeface(Splash.HELVETICA_REGULAR);
				
				if(parts.get(c).size()>2){
					n3.setText(parts.get(c).get(2).toString());
					ck3.setVisibility(View.VISIBLE);
				}
				
				//SERVICE 4
				TextView n4 =(TextView)v.findViewById(R.id.serv4);
				ImageView ck4=(ImageView)v.findViewById(R.id.ck_4);
			
				n4.setTypeface(Splash.HELVETICA_REGULAR);
				
				if(parts.get(c).size()>3){
					n4.setText(parts.get(c).get(3).toString());
					ck4.setVisibility(View.VISIBLE);
				}

				addView(v);

			}
			// Refreshed once after all pages are added, so the dot count matches the page count.
			indicator.notifyDataSetChanged();
			
		}
		else{
			services_pager_area.setVisibility(View.GONE);
		}


		// Rows are rebuilt from scratch on every call, each taken from the adapter with no
		// recycled view.
		lista_dipendenti.removeAllViews();
		if(staff_lawyer.size()!=0){
			for(int h=0;h<adp.getCount();h++){
				View item = adp.getView(h, null, null);
				// The loop index is copied to a final local so each click handler opens its own
				// lawyer.
				final int position =h;
				item.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		                Lawyer law = adp.getItem(position);
		                setIntentAndStart(law);
		            }
		        });
				lista_dipendenti.addView(item);
			}
		}

	}

	class CaricaStaff extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			staffServerParsing();
			// The result is not returned here; onPostExecute reads staff_json instead.
			return null;
		}
		@Override
		protected void onPostExecute(String file_url) {
			// Skips all UI work if the fragment was detached while the request ran, since
			// getResources and the views need an attached fragment.
			if(isAdded()){
				// On "errore" the shown data and cache are left untouched; only the spinner closes
				// and a toast appears.
				if(staff_json.equalsIgnoreCase("errore")){
					sc.onRefreshComplete();
					Toast.makeText(ctx.getApplicationContext(), "Impossibile contattare il server", Toast.LENGTH_SHORT).show();
				}
				else{
					// An empty reply clears the pager, indicator, lists and rows, stamps the
					// refresh time and caches the marker, so the next start shows the error
					// without a network call.
					if(staff_json.equalsIgnoreCase("lista_vuota")){
						if(!error.isShown()){
							error.setVisibility(View.VISIBLE);
						}
						staff_services.clear();
						pagerAdapter.removeAll(mPager);
						indicator.notifyDataSetChanged();
						staff_lawyer.clear();
						adp.notifyDataSetChanged();
						lista_dipendenti.removeAllViews();
						SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE d MMM , yyyy HH:mm:ss a");
						dateFormatter.setLenient(false);
						dateFormatter.setTimeZone(TimeZone.getDefault());
						sub_header.setText(dateFormatter.format(new Date()));
						sc.onRefreshComplete();
						
						if((staff_json != null) && (!staff_json.equalsIgnoreCase("errore"))){
							fm.writeToFile("lista_vuota", ctx.getApplicationContext().getFilesDir()+"/"+getResources().getString(R.string.app_name)+"/staff_cache/", "staff.json");
						}
					}
					
					// Success branch: staff_json holds parsed JSON, and the server lists are
					// copied into the shown lists that adp wraps.
					if((!staff_json.equalsIgnoreCase("errore")) && (!staff_json.equalsIgnoreCase("lista_vuota"))){

						if(error.isShown()){
							error.setVisibility(View.GONE);
						}
						// The pager is emptied first because fillUI only appends pages.
						pagerAdapter.removeAll(mPager);
						staff_services.clear();
						staff_services.addAll(serverServices);
						staff_lawyer.clear();
						staff_lawyer.addAll(serverLawyers);
						try {
							fillUI();
						} catch (Exception e) {}
						SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE d MMM , yyyy HH:mm:ss a");
						dateFormatter.setLenient(false);
						dateFormatter.setTimeZone(TimeZone.getDefault());
						sub_header.setText(dateFormatter.format(new Date()));
						sc.onRefreshComplete();
						// The cache is rewritten only when the reply produced at least one service
						// or lawyer, so an empty parse keeps the previous file.
						if((staff_lawyer.size() != 0) || (staff_services.size() !=0)){
							if((staff_json != null) && (!staff_json.equalsIgnoreCase("errore"))){
								fm.writeToFile(staff_json, ctx.getApplicationContext().getFilesDir()+"/"+getResources().getString(R.string.app_name)+"/staff_cache/", "staff.json");
							}
						}
					}
				}
			}
		}
	}
}
