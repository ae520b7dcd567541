/*
 * Shows a scrollable grid of YouTube video thumbnails and opens PlayerActivity with the id of the
 * tapped one. A CaricaPlaylist task first asks the portal server for author names and video links,
 * reducing each link to a bare id in channels and video_urls. It then queries YouTube's JSON feeds
 * for every channel and every id and collects VideoEntry objects in a list of its own. Back on the
 * UI thread the task copies that list into playlist, which outlives the view, and inflateUI splits
 * it into rows of two or three. A load starts when the view is created while connected with
 * nothing held, and on each pull to refresh while connected.
 */
package it.cysatro.platform.bitonto.avtivities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.cysatro.platform.bitonto.R;
import it.cysatro.platform.bitonto.models.VideoEntry;
import it.cysatro.platform.bitonto.utils.ConnectionChecker;
import it.cysatro.platform.bitonto.utils.FileManager;
import it.cysatro.platform.bitonto.utils.JSONParser;
import it.cysatro.platform.bitonto.widgets.AutoScrollingTextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoActivity extends Fragment {


	LinearLayout top_bar;
	ImageButton close_button;
	
	/**
	 * Entries currently shown, kept on the fragment so a recreated view can rebuild its grid
	 * without loading again. It is written only on the UI thread, by the refresh listener and
	 * onPostExecute.
	 */
	ArrayList<VideoEntry> playlist=new ArrayList<VideoEntry>();
	/** The running load's own list, which youTubeParsing fills off the UI thread. */
	ArrayList<VideoEntry> serverList=new ArrayList<VideoEntry>();
	
	JSONParser jsonParser = new JSONParser();	
	String  playlist_json;
	JSONArray ris=null;
	/**
	 * Keys of the two arrays read from each object of the server's top-level JSON array.
	 */
	public static final String TAG_ARRAY_CHANNEL= "youtube_channels";
	public static final String TAG_ARRAY_VIDEO_URLS= "video_urls";
	
	/**
	 * Author names and bare video ids gathered by playlistServerParsing and consumed by
	 * youTubeParsing in the same background run.
	 */
	ArrayList<String> channels=new ArrayList<String>();
	ArrayList<String> video_urls=new ArrayList<String>();
	VideoEntry video;
	
	LinearLayout scrollable_area;
	PullToRefreshScrollView sc;
	TextView sub_header;
	ProgressBar pb;
	
	
	ConnectionChecker ck;
	CaricaPlaylist load_task;
	
	FileManager fm;
	
	DisplayImageOptions options;
	LinearLayout video_box;
	
	Animation fade_in;
	Animation fade_out;
	
	public VideoActivity(){}
	
	/**
	 * Only this constructor sets context, which onCreateView, inflateUI and setIntentAndStart all
	 * dereference.
	 */
	public VideoActivity(Context context) {
		  this.context = context;
	}
	Context context;

    @Override
    public View onCreateView(LayoutInflater inflater
    		, ViewGroup container, Bundle savedInstanceState) {
        
        View v = inflater.inflate(R.layout.activity_video, container, false);
       
        ck=new ConnectionChecker(context.getApplicationContext());
        fm=new FileManager();
    

		 // Thumbnail options: clear the view before each load, cache in memory and on disk, decode
		 // as RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888), scale exactly to the view
		 // and fade in over 600 ms.
		 options = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.displayer(new FadeInBitmapDisplayer(600))  
		 	.build();
		
		 
		 sc=(PullToRefreshScrollView)v.findViewById(R.id.scrollView1);
		 scrollable_area=(LinearLayout)v.findViewById(R.id.video_grid);
		 // The sub text belongs to the pull-to-refresh header, so it is looked up inside sc;
		 // onPostExecute writes the last refresh time there.
		 sub_header=(TextView)sc.findViewById(R.id.pull_to_refresh_sub_text);
		 
		 pb=(ProgressBar)v.findViewById(R.id.progressBar1);
		 // Hidden until onPreExecute finds an empty grid; a refresh over rows already shown relies
		 // on the pull-to-refresh indicator instead.
		 pb.setIndeterminate(true);
		 pb.setVisibility(View.GONE); 
		 
		 // Loads only when connected and no entries are held yet. Entries already held are shown
		 // in the new grid. Without either the grid stays empty until a pull to refresh.
		 if (ck.isConnectingToInternet() && playlist.size()<=0) {
			 load_task=new CaricaPlaylist();
			 load_task.execute("");	
		  
		 } else if (playlist.size()>0) {
			 inflateUI(playlist);
		 }
        
        
		 
	 	sc.setOnRefreshListener( new PullToRefreshBase.OnRefreshListener<ScrollView>() 

			{

			@Override
				public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {

					
			    	if (ck.isConnectingToInternet()) {
				        // playlistServerParsing and youTubeParsing only append, so the new task clears
				        // channels and video_urls on its own thread and fills a list of its own.
				        playlist.clear();
				     
				        load_task=new CaricaPlaylist();
				        load_task.execute("");	    
			    	} else {
			    		// Offline, no task will call onRefreshComplete, so the pull gesture is
			    		// ended here at once.
			    		sc.onRefreshComplete();
			    	}
					

				}

	        });
	 	
	 	
       return v;
    }
    
    /**
     * Splits list into consecutive pieces of L entries, the last one shorter if needed, each
     * copied into its own ArrayList. For 5 entries and L=2 the pieces are [0,1], [2,3], [4]; an
     * empty list gives no pieces. L must be positive, since with 0 the index never advances.
     */
    static <T> ArrayList<ArrayList<T>> chopped(ArrayList<T> list, final int L) {
        ArrayList<ArrayList<T>> parts = new ArrayList<ArrayList<T>>();
        final int N = list.size();
        for (int i = 0; i < N; i += L) {
            parts.add(new ArrayList<T>(
                list.subList(i, Math.min(N, i + L)))
            );
        }
        return parts;
    }
    
    /**
     * Fetches the portal's video configuration and appends to channels and video_urls. Each object
     * of the array adds its youtube_channels as they are and its video_urls reduced to ids. A null
     * reply, a reply equal to errore ignoring case, or a JSONException leaves errore in
     * playlist_json; anything appended before an exception stays in the lists.
     */
    public void playlistServerParsing() {
    	jsonParser.resetParser();
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
       
		playlist_json = jsonParser.makeHttpRequest("http://www.sample-portal.example/api/v1/APP_ID/videos", "GET", params);
		
		if (playlist_json != null && !playlist_json.equalsIgnoreCase("errore")) {
		     Log.d("video_info JSON: ", "> " + playlist_json);

		    		     
		     try {
		    	
		    	 // The body must be a JSON array; an object or malformed text throws here and
		    	 // takes the error path.
		    	 ris = new JSONArray(playlist_json);
		        
		    	 if (ris != null) {
		        	
		        	  for (int i = 0; i < ris.length(); i++) {
					        	
					        	
					        	JSONObject nw = ris.getJSONObject(i);
					        	
					        	// getJSONArray throws when the key is missing, which ends parsing
					        	// at that object.
					        	JSONArray info_channels = nw.getJSONArray(TAG_ARRAY_CHANNEL);
					            if (info_channels.length()>0) {
					            	for (int y = 0; y<info_channels.length(); y++) {
					            		channels.add(info_channels.getString(y));
					            	}
					            }
					            
					            JSONArray info_video_urls = nw.getJSONArray(TAG_ARRAY_VIDEO_URLS);
					        	if (info_video_urls.length()>0) {
					        	  	for (int z = 0; z<info_video_urls.length(); z++) {
					        		
					        	  		// A link holding '=' is taken as a watch?v=ID form. For
					        	  		// watch?v=abc&t=10, splitting on '=' gives three pieces
					        	  		// and the second, abc&t, is cut at '&' to abc. For
					        	  		// watch?v=abc there are two pieces and the last, abc, is
					        	  		// the id.
					        	  		if (info_video_urls.getString(z).contains("=")) {
						        			//http://www.youtube.com/watch?v=VIDEO_ID
					        	  			String[] video=info_video_urls.getString(z).split("=");
	
					        	  			if (video.length>2) { // extra query parameters after the id
								        			String[] subbed_id=video[1].split("&");
								        			video_urls.add(subbed_id[0]);
								        		} else {
								        			video_urls.add(video[video.length-1]);
								        		}                                                     
					        	  		} else { 
						        			//http://youtu.be/VIDEO_ID
					        	  			String[] video=info_video_urls.getString(z).split("/");
	
					        	  			// Other links give their last path segment, so
					        	  			// youtu.be/abc yields abc.
					        	  			video_urls.add(video[video.length-1]);
					        	  		}
					        	  				
					        	  		
					        	  	}
					        	 }
		        	   	} // FINE 'for' per oggetti json collection data
		         } else {
			        	Log.d("video : ", "null");
			        	playlist_json="errore";
			     }
		     } catch (JSONException e) {
		        e.printStackTrace();
		        playlist_json="errore";
		     }
		} else {
			playlist_json="errore";
		}
    }
    
    /**
     * Performs a blocking GET and returns the body with its lines joined without separators. A
     * status other than 200, or a protocol or I/O error, returns an empty string, which makes the
     * later JSONObject construction throw so that request is skipped. It is reached only from the
     * background task because it blocks on the network.
     */
    public static String getJsonString(String url) {
    	
    	Log.e("Request URL", url);
		StringBuilder buffer = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);
		HttpEntity entity = null;

		try {
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {

				entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));

				String line;
				while ((line = br.readLine()) != null) {
					buffer.append(line);
				}
				br.close();

			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {

			try {
				// entity is still null unless the status was 200, and the catch below absorbs that
				// case as well. Shutting the client down releases the connection in every case.
				entity.consumeContent();
			} catch (Exception e) {
				Log.e("TAG", "Exception = " + e.toString());
			}
			client.getConnectionManager().shutdown();
		}

		return buffer.toString();
	}
    
    /**
     * Appends VideoEntry objects to serverList, channel videos first and then the single ids, each
     * in input order. Each channel gives up to 50 of its newest uploads, read from the feed's
     * entry array: title.$t, the first media$thumbnail url, and an id cut from id.$t. A
     * JSONException drops the rest of that channel or that single video, while entries added
     * before it stay.
     */
    public void youTubeParsing(ArrayList<String> pChannels, ArrayList<String> pSingleVideoId) {
    	
    	for (int i = 0; i < pChannels.size(); i++) {
    		ArrayList<String> paginate=new ArrayList<String>();
    	
    		// A failed reply or a feed without an entry array throws inside the try below and only
    		// this channel is skipped.
    		String channel_feed = getJsonString("http://gdata.youtube.com/feeds/api/videos?author="+pChannels.get(i)+"&fields=entry&orderby=published&alt=json&max-results=50&start-index=1");

    		
    		    	
    		if (channel_feed != null && !channel_feed.equalsIgnoreCase("errore")) {
    		     Log.d("yuotube_channel_response JSON: ", "> " + channel_feed);
    		     try {
    		    	JSONObject yt = new JSONObject(channel_feed);
    		       
    		      
    		        if (yt != null) {
    		        	JSONObject feed = yt.getJSONObject("feed");
    		        	JSONArray entry = feed.getJSONArray("entry");
    		        	
    		               for (int z = 0; z < entry.length(); z++) {
    		            	   String id="";
    		            	   String title="";
    		            	   String img_url="";
    		            	   String perma="";
    		            	   
    		                           JSONObject vid = entry.getJSONObject(z);
    		                           JSONObject id_container = vid.getJSONObject("id");
    		                           id=id_container.getString("$t");
    		                           JSONObject title_container = vid.getJSONObject("title");
    		                           title=title_container.getString("$t");
    		                          
    		                           JSONArray link = vid.getJSONArray("link");
    		                           JSONObject v = link.getJSONObject(0);
    		                           perma=v.getString("href");
    		                           
    		                           
    		                           JSONObject media = vid.getJSONObject("media$group");
    		                           JSONArray thumbnail = media.getJSONArray("media$thumbnail");
    		                           JSONObject th=thumbnail.getJSONObject(0);
    		                           img_url=th.getString("url");
    	
    		            	   VideoEntry video=new VideoEntry();
    		            	   
    		            	   // For a feed id ending in /videos/abc this keeps abc, the last '/'
    		            	   // segment.
    		            	   String[] num_id=id.split("/");
    		            	   video.setVideoID(num_id[num_id.length-1]);
    		            	   
    		            	   video.setVideoTitle(title);
    		            	   video.setThumbnail(img_url);
    		            	   serverList.add(video);
    		            	   
    		            	    
    		                   }
    		               }
    		           } catch (JSONException e) {
   		        	e.printStackTrace();
   		        }
    		    } 
    		   
		
    	}
    	
    	if (pSingleVideoId.size()>0) {
    		for (int p = 0; p < pSingleVideoId.size(); p++) {
    			ArrayList<String> single_video_id=new ArrayList<String>();
    	    	
    			// Single videos keep the id from the server as it is, so only title and thumbnail
    			// are read from the reply.
    			String single_video_info = getJsonString("http://gdata.youtube.com/feeds/api/videos/" + pSingleVideoId.get(p)+ "?alt=json");
    		    	
    			if (single_video_info != null && !single_video_info.equalsIgnoreCase("errore")) {
    			     Log.d("yuotube_channel_response JSON: ", "> " + single_video_info);
    			     try {
    			    	JSONObject yt_single = new JSONObject(single_video_info);
    			      
    			        if (yt_single != null) {
    			        	JSONObject entry = yt_single.getJSONObject("entry");
    			        	
    			            	   String title="";
    			            	   String img_url="";
    			            	   
    			                           JSONObject ttl=entry.getJSONObject("title");
    			                           title=ttl.getString("$t");
    			                           
    			                           
    			                           JSONObject media_group = entry.getJSONObject("media$group");
    			                           JSONArray thumbnail = media_group.getJSONArray("media$thumbnail");
    			                           JSONObject th=thumbnail.getJSONObject(0);
    			                           img_url=th.getString("url");
    		            	   
    		            	   VideoEntry video=new VideoEntry();
    		            	   
    		            	   video.setVideoID(pSingleVideoId.get(p));
    		            	   video.setVideoTitle(title);
    		            	   video.setThumbnail(img_url);
    		            	   
    		            	   serverList.add(video);
    		            	   
    		            	
    			               }
    			        
    			        } catch (JSONException e) {
    			        e.printStackTrace();
    			       }
    			    }
    		}
    	}
    }
    
    /**
     * PlayerActivity receives the id under the extra key video_id.
     */
    public void setIntentAndStart(String id_video) {
    	Intent i = new Intent(context.getApplicationContext(),PlayerActivity.class);
		i.putExtra("video_id", id_video);
		startActivity(i);
    }
    
    /**
     * Appends one inflated video_row_item per group to scrollable_area without clearing it, so
     * callers start from an empty grid. The screen_type resource picks two entries per row when it
     * equals default and three otherwise. Slots past the end of the last group are made invisible
     * rather than removed, keeping the row's spacing: 5 entries at two per row give three rows,
     * with box2 of the last hidden.
     */
    public void inflateUI(ArrayList<VideoEntry> pPlaylist) {
    	
    if (getResources().getString(R.string.screen_type).equalsIgnoreCase("default")) {	
    	// two videos per row
	    ArrayList<ArrayList<VideoEntry>> parts = chopped(pPlaylist,2);
	      for (int c = 0; c<parts.size(); c++) {
	      	
	    	  LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	  
	    	  View v = inflater.inflate(R.layout.video_row_item, null);
	    	  
	    	  RelativeLayout box1=(RelativeLayout) v.findViewById(R.id.box1);
	    	  RelativeLayout box2=(RelativeLayout) v.findViewById(R.id.box2);
	    	  
	    	  ImageView preview1=(ImageView) v.findViewById(R.id.imageView1);
	    	  ImageView preview2=(ImageView) v.findViewById(R.id.imageView2);
	    	  
	    	  AutoScrollingTextView titolo1=(AutoScrollingTextView)v.findViewById(R.id.titolo_1);
	    	  AutoScrollingTextView titolo2=(AutoScrollingTextView)v.findViewById(R.id.titolo_2);
	    	  
	    	
	    	  if (parts.get(c).size()>0) {	  
		    	   ImageLoader.getInstance().displayImage(parts.get(c).get(0).getThumbnail(), preview1, options);
		    	   titolo1.setText(parts.get(c).get(0).getTitle());
		    	   // Copied to a final local so the anonymous click listener can capture this
		    	   // row's entry.
		    	   final VideoEntry f=parts.get(c).get(0);
		    	   box1.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						setIntentAndStart(f.getVideoId());						
					}
				});
		    	  
	    	  } else {
		    	  box1.setVisibility(View.INVISIBLE);
		     }
	    	  
	    	  if (parts.get(c).size()>1) {
	    		   ImageLoader.getInstance().displayImage(parts.get(c).get(1).getThumbnail(), preview2, options);
		    	    titolo2.setText(parts.get(c).get(1).getTitle());
		    	    final VideoEntry f=parts.get(c).get(1);
		    	    box2.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							setIntentAndStart(f.getVideoId());						
						}
					});
		    	    
	    	  } else {
	    		 box2.setVisibility(View.INVISIBLE);
	    	  }
	    	 
	    	  // Each row joins the grid in list order, so the first entries appear at the top.
	    	  scrollable_area.addView(v); 
	      }
    } else {
    	  	// three videos per row

    	  ArrayList<ArrayList<VideoEntry>> parts = chopped(pPlaylist,3);
	      for (int c = 0; c<parts.size(); c++) {
	      	
	    	  LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	  
	    	  View v = inflater.inflate(R.layout.video_row_item, null);
	    	  
	    	  RelativeLayout box1=(RelativeLayout) v.findViewById(R.id.box1);
	    	  RelativeLayout box2=(RelativeLayout) v.findViewById(R.id.box2);
	    	  RelativeLayout box3=(RelativeLayout) v.findViewById(R.id.box3);
	    	  
	    	  ImageView preview1=(ImageView) v.findViewById(R.id.imageView1);
	    	  ImageView preview2=(ImageView) v.findViewById(R.id.imageView2);
	    	  ImageView preview3=(ImageView) v.findViewById(R.id.imageView3);
	    	  
	    	  AutoScrollingTextView titolo1=(AutoScrollingTextView)v.findViewById(R.id.titolo_1);
	    	  AutoScrollingTextView titolo2=(AutoScrollingTextView)v.findViewById(R.id.titolo_2);
	    	  AutoScrollingTextView titolo3=(AutoScrollingTextView)v.findViewById(R.id.titolo_3);
	    	  
	    	  
	    	  if (parts.get(c).size()>0) {	  
		    	   ImageLoader.getInstance().displayImage(parts.get(c).get(0).getThumbnail(), preview1, options);
		    	   titolo1.setText(parts.get(c).get(0).getTitle());
		    	   final VideoEntry f=parts.get(c).get(0);
		    	   box1.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						setIntentAndStart(f.getVideoId());						
					}
				});
		    	  
	    	  } else {
		    	  box1.setVisibility(View.INVISIBLE);
		     }
	    	  
	    	  if (parts.get(c).size()>1) {
	    		   ImageLoader.getInstance().displayImage(parts.get(c).get(1).getThumbnail(), preview2, options);
		    	    titolo2.setText(parts.get(c).get(1).getTitle());
		    	    final VideoEntry f=parts.get(c).get(1);
		    	    box2.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							setIntentAndStart(f.getVideoId());						
						}
					});
		    	    
	    	  } else {
	    		 box2.setVisibility(View.INVISIBLE);
	    	  }
	    	  
	    	  if (parts.get(c).size()>2) {
	    		   ImageLoader.getInstance().displayImage(parts.get(c).get(2).getThumbnail(), preview3, options);
		    	    titolo3.setText(parts.get(c).get(2).getTitle());
		    	    final VideoEntry f=parts.get(c).get(2);
		    	    box3.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							setIntentAndStart(f.getVideoId());						
						}
					});
		    	    
	    	  } else {
	    		 box3.setVisibility(View.INVISIBLE);
	    	  }
	    	 
	    	  scrollable_area.addView(v); 
	      }
    }
    }
    
          /**
           * Runs one full load: server parsing and YouTube queries on the background thread, then
           * the grid rebuild on the UI thread. Results collect in loaded, which serverList points
           * to during the YouTube part.
           */
          class CaricaPlaylist extends AsyncTask<String, String, String> {
    	  
	    	    /** The entries of this load, shown by its onPostExecute. */
	    	    ArrayList<VideoEntry> loaded=new ArrayList<VideoEntry>();
    	  
	         /**
	        * Shows the progress bar if nothing is displayed yet
	        * */
	    	    @Override
	    	    protected void onPreExecute() {
	    	        super.onPreExecute();
	    	        // An empty grid means nothing is shown yet; with rows present the refresh
	    	        // header already signals progress.
	    	        if (scrollable_area.getChildCount()==0) {
	    	    	 pb.setVisibility(View.VISIBLE); 	
	    	        }
	    	        
	    	    }
	    	 
	    	    /**
	    	     * Loads the video list from the server and the video data from YouTube
	    	     * */
	    	    protected String doInBackground(String... args) {
	    	    	
	    	    	//Server Part
	    	    	channels.clear();
	    	    	video_urls.clear();
	    	    	playlistServerParsing();
	    	    	
	    	    	//YouTube Part
	    	    	serverList=loaded;
	    	    	// serverList was pointed at this task's loaded list just before, so every
	    	    	// entry youTubeParsing adds lands in loaded.
	    	    	youTubeParsing(channels, video_urls);
	    	    	
	    	    	return null;
	    	    }
	    	 
	    	 
	    	    /**
	    	     * Hides the progress bar and rebuilds the video grid
	    	     * **/
	    	    protected void onPostExecute(String file_url) {
	    	    
	    	    	// The task may finish after the fragment is detached; inflateUI calls
	    	    	// getResources, which needs an attached fragment, so nothing is touched then.
	    	    	if (isAdded()) {
	    	    		if (pb.isShown()) {
	    	        		pb.setVisibility(View.GONE);
	    	        	}
	    	    		
	    	    		// Old rows go and playlist is replaced wholesale by this load's entries,
	    	    		// so a refresh never stacks rows; a load that found nothing leaves an
	    	    		// empty grid.
	    	    		scrollable_area.removeAllViews();
	    	    		playlist.clear();
	    	    		playlist.addAll(loaded);
	    	        	
		    	    	// A failure while building rows is swallowed so the time stamp and
		    	    	// onRefreshComplete below still run.
		    	    	try {
		    	    		inflateUI(playlist);
		    	    	}catch (Exception e) {}
	    	    		
	    	        	//aggiornato sottotitolo
	    				SimpleDateFormat dateFormatter = new SimpleDateFormat(
				                      "EEE d MMM , yyyy HH:mm:ss a");
						         // The pattern gives weekday, day, month, year and clock time,
						         // formatted in the default locale and time zone.
						         dateFormatter .setLenient(false);
						        Date today = new Date();
						        dateFormatter.setTimeZone(TimeZone.getDefault());
				         
						   sub_header.setText(dateFormatter.format(today));
				       
				      
				        // Ends the pull gesture started by the refresh listener, or does nothing
				        // visible after a first load.
				        sc.onRefreshComplete();              
				     	     
	    	    	}
	    	    }
    	  
      }

    
}
