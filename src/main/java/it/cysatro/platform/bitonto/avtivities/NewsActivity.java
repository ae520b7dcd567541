/*
 * Shows a pull-to-refresh list of news items. The list is filled first from a cached JSON file and
 * then from a server request run in an AsyncTask. init picks the order: with no cache it fetches
 * only when online; with a cache it parses and shows the cached items first, then fetches when
 * online. newsServerParsing runs on the worker thread and leaves its outcome in the shared fields
 * news_json and serverList: raw JSON, "lista_vuota" or "errore". onPostExecute reads those fields
 * on the UI thread to refresh newsList, the header timestamp and the cache file, and a tapped item
 * opens NewsDetailActivity.
 */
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
import it.cysatro.platform.bitonto.adapters.NewsAdapter;
import it.cysatro.platform.bitonto.models.News;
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

public class NewsActivity extends Fragment{

	/**
	 * adp is built on this list, so both parsing paths clear and refill it in place and then call
	 * notifyDataSetChanged instead of replacing it.
	 */
	List<News> newsList = new ArrayList<News>();
	/** News read from the server on the worker thread; onPostExecute copies them into newsList. */
	List<News> serverList = new ArrayList<News>();
	NewsAdapter adp;
	PullToRefreshListView lw;
	ConnectionChecker ck;
	/**
	 * JSON keys read from every element of the news array, in the cache and in the server reply
	 * alike.
	 */
	public static final String TAG_ID = "id";
	public static final String TAG_TITLE = "title";
	public static final String TAG_DESCRIPTION = "description";
	public static final String TAG_COVER_URL = "cover_url";
	public static final String TAG_COVER_PREVIEW_URL = "cover_preview_url";
	public static final String TAG_DATE = "date";

	ProgressBar pb;
	TextView sub_header;
	TextView no_elem;


	/**
	 * Scratch fields shared by both parsing methods and overwritten for each array element.
	 */
	String id;
	String title;
	String description;
	String cover_url;
	String cover_preview_url;
	String date;

	JSONArray ris = null;
	News news;

	FileManager fm;
	JSONParser jsonParser = new JSONParser();
	CaricaNews load_task;
	/**
	 * Holds either raw JSON text or one of the markers "errore" and "lista_vuota";
	 * newsServerParsing writes it on the worker thread and onPostExecute reads it after the task
	 * ends.
	 */
	String news_json;

	boolean pauseOnScroll = true;
	boolean pauseOnFling = true;

	Context context;

	public NewsActivity()
	{

	}

	/**
	 * Every view setup, file path and intent below dereferences context, so the fragment must be
	 * built through this constructor before onCreateView runs.
	 */
	public NewsActivity(Context ctx)
	{
		this.context = ctx;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v;
		v = inflater.inflate(R.layout.activity_news, container, false);  

		ck = new ConnectionChecker(context.getApplicationContext());
		fm = new FileManager();
		
		lw = (PullToRefreshListView)v.findViewById(R.id.pullToRefresh_list);
		adp = new NewsAdapter(newsList,context.getApplicationContext());


		lw.setAdapter(adp);
		// The sub-text lives inside the list's pull-to-refresh header and shows when the last
		// successful fetch ended.
		sub_header = (TextView)lw.findViewById(R.id.pull_to_refresh_sub_text);

		no_elem = (TextView)v.findViewById(R.id.no_elem);
		no_elem.setVisibility(View.GONE);


		pb = (ProgressBar)v.findViewById(R.id.progressBar1);
		pb.setIndeterminate(true);
		pb.setVisibility(View.GONE);

		// Pauses ImageLoader while the list scrolls or flings, according to the two flags.
		lw.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling));

		lw.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// When offline, the refresh animation is ended at once and no request is made.
				if(ck.isConnectingToInternet())
				{
					caricaNews();	
				}
				else
				{
					lw.onRefreshComplete();
				}

			}
		});

		lw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// the pull-to-refresh header occupies position 0
				News e = adp.getItem(position-1);
				setIntentAndStart(e);
			}
		});

		// Runs after the adapter, no_elem and pb exist, because init may notify the adapter, show
		// no_elem or start the task that toggles pb.
		init();
		
		return v;
	}


	private void setIntentAndStart(News pNews)
	{
		Intent intent = new Intent(context.getApplicationContext(), NewsDetailActivity.class);
		// Passed as a Serializable extra; NewsDetailActivity reads it back with
		// getSerializableExtra under the same key.
		intent.putExtra("news_item", pNews);
		startActivity(intent);
	}
	


	public void init()
	{
		// Cache path is filesDir/<app_name>/news_cache/news.json, the same place onPostExecute
		// writes to.
		File f = new File(context.getApplicationContext().getFilesDir() + "/" + getResources().getString(R.string.app_name) + "/news_cache/news.json");	
		if(! (f.exists()))
		{
			if(ck.isConnectingToInternet())
			{
				caricaNews();
			}
		}
		else if(f.exists())
		{
			// Cached items appear immediately, and the server copy replaces them later if the
			// fetch succeeds.
			newsLocalParsing();
			adp.notifyDataSetChanged();
			if(ck.isConnectingToInternet())
			{
				caricaNews();
			}
		}


	}

	public void caricaNews()
	{
		load_task = new CaricaNews();
		// A new task is created on every call because an AsyncTask instance can be executed only
		// once; the string argument is not read.
		load_task.execute("");
	}

	public void newsLocalParsing()
	{
		news_json = fm.readFromFile(new File(context.getApplicationContext().getFilesDir() + "/"+ getResources().getString(R.string.app_name)+"/news_cache/news.json"));
		
		// A null read or the "lista_vuota" marker written by onPostExecute shows the no-elements text instead of parsing.
		if(news_json != null && !news_json.equalsIgnoreCase("lista_vuota"))
		{
			try {
				// A JSONException here is only printed, so newsList keeps the items added before
				// the bad element.
				ris = new JSONArray(news_json);
				if (ris != null)
				{
					newsList.clear();
					for (int i = 0; i < ris.length(); i++) {
						JSONObject nw = ris.getJSONObject(i);


						id = nw.getString(TAG_ID);
						title = nw.getString(TAG_TITLE);
						description = nw.getString(TAG_DESCRIPTION);
						cover_url = nw.getString(TAG_COVER_URL);
						cover_preview_url = nw.getString(TAG_COVER_PREVIEW_URL);
						date = nw.getString(TAG_DATE);
						
						news = new News();
						news.setId(id);
						news.setFullImage("http://www.portal.example"+cover_url);
						news.setThumbnail("http://www.portal.example"+cover_preview_url);
						news.setTitle(title);
						news.setDescription(description);
						news.setData(date);
						
						// i always equals the current list size here, so add(i, …) appends in
						// array order.
						newsList.add(i, news);
					}

				}
				else {
					Log.d("gallery_list : ", "null");
				}
			} catch (JSONException e)  {
				e.printStackTrace();
			}
		}
		else
		{
			no_elem.setVisibility(View.VISIBLE);
		}

	}

	public void newsServerParsing(){

		jsonParser.resetParser();
		List<NameValuePair> params = new ArrayList<NameValuePair>();


		// Plain GET with no parameters; the parser is reset first.
		news_json = jsonParser.makeHttpRequest("http://www.portal.example/api/v1/YOUR_API_KEY/infos", "GET", params);

		if(news_json != null && !news_json.equalsIgnoreCase("errore"))
		{
			// Replies of three characters or fewer count as an empty list: "[]" has length 2 and
			// leads to "lista_vuota".
			if(news_json.length() > 3)
			{
				Log.d("gallerie_list JSON: ", "> " + news_json);
				try {
					ris = new JSONArray(news_json);
					if (ris != null){

						// The items go to a fresh list that onPostExecute copies into newsList, so a
						// failed request or parse keeps the current items.
						serverList = new ArrayList<News>();

						for (int i = 0; i < ris.length(); i++) {
							JSONObject nw = ris.getJSONObject(i);
							id = nw.getString(TAG_ID);
							title = nw.getString(TAG_TITLE);
							description = nw.getString(TAG_DESCRIPTION);
							cover_url = nw.getString(TAG_COVER_URL);
							cover_preview_url = nw.getString(TAG_COVER_PREVIEW_URL);
							date = nw.getString(TAG_DATE);
							
							news = new News();
							news.setId(id);
							news.setFullImage("http://www.portal.example"+cover_url);
							news.setThumbnail("http://www.portal.example"+cover_preview_url);
							news.setTitle(title);
							news.setDescription(description);
							news.setData(date);

							serverList.add(i, news);
						}
					}
					else {
						Log.d("gallery_LIST : ", "null");
						news_json = "errore";
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Reporting a mapping failure as "errore" keeps the shown list and the cache
					// file from being overwritten.
					news_json = "errore";
				}
			}
			else
			{
				news_json = "lista_vuota";
				// An empty serverList makes onPostExecute clear the shown items for this case.
				serverList = new ArrayList<News>();
			}
		}
		else
		{
			news_json = "errore";
		}
	}

	/**
	 * onPreExecute shows the spinner only when the adapter is empty, which is the first load.
	 * doInBackground does the network work, and onPostExecute applies the result on the UI thread.
	 */
	class CaricaNews extends AsyncTask<String, String, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(adp.isEmpty())
				pb.setVisibility(View.VISIBLE);

		}

		@Override
		protected String doInBackground(String... args) {
			newsServerParsing();
			// The result travels through news_json rather than the return value.
			return null;

		}

		@Override
		protected void onPostExecute(String file_url) {

			// Skips all UI and file work when the fragment is no longer attached, since
			// getResources and the views need an attached fragment.
			if(isAdded())
			{
				if (pb.getVisibility() == View.VISIBLE)
					pb.setVisibility(View.GONE);

				if(news_json.equalsIgnoreCase("errore"))
				{
					lw.onRefreshComplete();
					Toast.makeText(context.getApplicationContext(), "Impossibile contattare il server", Toast.LENGTH_SHORT).show();
				}
				else if(news_json.equalsIgnoreCase("lista_vuota"))
				{
					newsList.clear();
					newsList.addAll(serverList);
					adp.notifyDataSetChanged();

					if(!(no_elem.isShown()))
						no_elem.setVisibility(View.VISIBLE);

					// Formats the current time in the default zone as day name, day, month, year
					// and time with an AM/PM marker, and shows it as the last-update text.
					SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE d MMM , yyyy HH:mm:ss a");
					dateFormatter.setLenient(false);
					TimeZone timeZone = TimeZone.getDefault();
					dateFormatter.setTimeZone(timeZone);
					Date today = new Date();
					sub_header.setText(dateFormatter.format(today));

					lw.onRefreshComplete();

					// Storing the marker makes the next newsLocalParsing show no_elem instead of
					// parsing.
					fm.writeToFile("lista_vuota", context.getApplicationContext().getFilesDir() + "/" + getResources().getString(R.string.app_name)+"/news_cache/", "news.json");
				}
				
				else if(!news_json.equalsIgnoreCase("errore") && !news_json.equalsIgnoreCase("lista_vuota"))
				{
					if(no_elem.isShown())
						no_elem.setVisibility(View.GONE);

					newsList.clear();
					newsList.addAll(serverList);
					adp.notifyDataSetChanged();

					SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE d MMM , yyyy HH:mm:ss a");
					dateFormatter.setLenient(false);
					TimeZone timeZone = TimeZone.getDefault();
					dateFormatter.setTimeZone(timeZone);
					Date today = new Date();
					sub_header.setText(dateFormatter.format(today));

					lw.onRefreshComplete();

					// Caches the raw server JSON so the next init can show these items before, or
					// without, a connection.
					fm.writeToFile(news_json, context.getApplicationContext().getFilesDir() + "/" + getResources().getString(R.string.app_name)+"/news_cache/", "news.json");
				}
			}
		}
	}
	

	@Override
	public void onDestroy() {
		// Runs before super.onDestroy and passes the app name to FileManager.
		fm.RemoveSharingDir(getResources().getString(R.string.app_name));
		super.onDestroy();
	} 

}
