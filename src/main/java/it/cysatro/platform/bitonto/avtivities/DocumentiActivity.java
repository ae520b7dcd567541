/*
 * Shows a catalog of PDF documents as rows of cover tiles, reading the catalog as a JSON array
 * from a local cache file and refreshing it from a server. init shows the cached copy first, then
 * CaricaNewsletter runs serverParsing on a worker thread; its onPostExecute rebuilds the tiles
 * with fillUI, rewrites the cache and starts RemoveInvalidPdf to delete downloaded PDFs that are
 * no longer listed. Tapping a tile opens the local PDF in MuPDFActivity, or starts DownloadDoc,
 * which writes into DocsTemp and moves the file to Docs only when its length matches the server's
 * Content-Length. The methods share newsList, the newsletter_json field (raw JSON or one of the
 * markers "errore" and "lista_vuota") and the static stiamo_scaricando flag, which allows one
 * download at a time. The two-argument constructor must be used, because onCreateView needs ctx
 * and actionBar.
 */
package it.cysatro.platform.bitonto.avtivities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.cysatro.platform.bitonto.R;
import it.cysatro.platform.bitonto.models.Document;
import it.cysatro.platform.bitonto.utils.ConnectionChecker;
import it.cysatro.platform.bitonto.utils.FileManager;
import it.cysatro.platform.bitonto.utils.JSONParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentiActivity extends Fragment {

	/**
	 * Action bar whose custom view holds the download area, title, progress bar and cancel button;
	 * onCreateView and every tile click look these views up through it.
	 */
	ActionBar actionBar;

	/**
	 * Leaves ctx and actionBar unset, while onCreateView and init use both of them; only the
	 * two-argument constructor below sets them.
	 */
	public DocumentiActivity() {
	}

	/**
	 * Stores the context used for files, resources, inflation and toasts, and the action bar used
	 * for the download indicator.
	 */
	public DocumentiActivity(Context pContext, ActionBar pAbs) {
		ctx = pContext;
		actionBar = pAbs;
	}

	/**
	 * Documents in the same order as the JSON array; filled by localParsing or serverParsing, read
	 * by fillUI to build tiles and by RemoveInvalidPdf to decide which downloaded files to keep.
	 */
	private List<Document> newsList = new ArrayList<Document>();
	private Context ctx;

	// RemoveInvalidPdf task
	RemoveInvalidPdf caching_pdf_task;

	// Caricamento newsletter da server
	CaricaNewsletter load_task;

	// Parser JSON
	JSONParser jsonParser = new JSONParser();

	// JSON node names
	public static final String TAG_ID = "id";
	/**
	 * Every key must be present in each catalog entry: getString throws JSONException on a missing
	 * key, which ends the whole parse loop and leaves newsList holding only the entries read so
	 * far.
	 */
	public static final String TAG_NAME = "name";
	public static final String TAG_PDF = "pdf_url";
	public static final String TAG_COVER = "cover_url";
	public static final String TAG_SIZE = "pdf_file_size";

	// newsletter JSONArray
	JSONArray newsletterArray = null;

	// Testo di Eventuali errori
	TextView error, sub_header, title_download;

	// ScrollView per il display dei documenti
	LinearLayout row;

	// Layout per l'indicatore di download del pdf
	LinearLayout download_area;

	// PullToRefreshScrollView
	PullToRefreshScrollView scroll;

	// Elementi Documento
	String id;
	/**
	 * Scratch fields overwritten for each array entry during parsing; only the Document built from
	 * them is kept.
	 */
	String name;
	String pdf_url;
	String cover_url;
	String size;

	// Json String Rappresentante la lista delle newsletter
	String newsletter_json;

	// File Manager
	FileManager fileManager;

	// ConnectionChecker
	ConnectionChecker connectionChecker;

	// Immagine Loader
	DisplayImageOptions options;
	boolean pauseOnScroll = true;
	boolean pauseOnFling = true;

	// Preolde Progress Bar
	ProgressBar pb;

	// Current Download Document
	Document currentDocument;

	// Progess Bar Download
	ProgressBar downloadProgressBar;

	// Download task
	DownloadDoc download_doc_task;
	ImageView cancel;
	RelativeLayout download_form;

	/**
	 * Static, so it is shared by every instance of this fragment. It is set just before a
	 * DownloadDoc starts and cleared on completion or cancel; while it is true, tapping a missing
	 * document does nothing.
	 */
	public static boolean stiamo_scaricando = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inizializzazione
		fileManager = new FileManager();
		// Used at startup, on pull-to-refresh and on every tile click to choose between network
		// and cached behaviour.
		connectionChecker = new ConnectionChecker(ctx);
		// Covers are cached in memory and on disk, so tiles rebuilt after a refresh show at once.
		// RGB_565 stores 2 bytes per pixel instead of 4, EXACTLY scales to the target view size,
		// and each image fades in over 600 ms.
		options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new FadeInBitmapDisplayer(600)).build();

		// Download Progres Bar
		download_area = (LinearLayout) actionBar
				.getCustomView()
				.findViewById(R.id.download_area);

		// Carico il layout
		View v = inflater.inflate(R.layout.activity_documenti, container,
				false);

		// INIZIO
		// Inizializzazione SWIPE TO REFRESH
		scroll = (PullToRefreshScrollView) v
				.findViewById(R.id.ScrollView1);

		// Settiamo l'heder per il caricamento

		sub_header = ((TextView) scroll
				.findViewById(R.id.pull_to_refresh_sub_text));
		// Secondary line of the pull-to-refresh header; CaricaNewsletter writes the time of the
		// last successful load into it.
		sub_header.setTypeface(Splash.HELVETICA_BOLD);

		// Riferimento alla linear layout che conterna gli oggetti relativi alle
		// sezioni
		row = (LinearLayout) v.findViewById(R.id.scrollable_area);

		// Pre Load PB
		pb = (ProgressBar) v.findViewById(R.id.pb);
		// The spinner starts hidden; CaricaNewsletter shows it only when no tile rows exist yet.
		pb.setIndeterminate(true);
		pb.setVisibility(View.GONE);

		// onRefresh per il Swipe
		scroll.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// A refresh while offline only stops the pull indicator, so the current tiles and
				// the cache file are kept.
				if (connectionChecker.isConnectingToInternet()) {
					// Starts a new background load; the indicator is stopped in
					// CaricaNewsletter.onPostExecute on every outcome.
					caricaNewsletter();
				} else {
					scroll.onRefreshComplete();
				}
			}
		});

		// Inizializzazione Textview di Errore
		error = (TextView) v.findViewById(R.id.textView1);
		error.setTypeface(Splash.HELVETICA_BOLD);
		// Hidden until localParsing finds no usable cache or the server reports an empty list.
		error.setVisibility(View.GONE);

		// FINE

		// Carico i dati relativi alle newsletter
		init();
		// init may already have added tile rows into row from the cache before the view is
		// returned.
		return v;
	}

	/**
	 * Called after every successful server load, so the cleanup compares the Docs folder against
	 * the newly parsed newsList.
	 */
	public void cachingPdf() {
		caching_pdf_task = new RemoveInvalidPdf();
		// A new task instance is needed on each call because an AsyncTask can be executed only
		// once; the empty string argument is ignored.
		caching_pdf_task.execute("");
	}

	/* FRAGMENT LIFE cycle */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These lifecycle overrides only delegate to super; nothing is saved, so each new view is
		// rebuilt from the cache file in onCreateView.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/* CYCLE :: FINE */

	/* PARSING */
	public void init() {
		// Controllo se ci sono dati salvati in memoria .....
		File f = new File(ctx
				.getApplicationContext()
				.getFilesDir()
				+ "/"
				+ getResources().getString(R.string.app_name)
				+ "/newsletter_cache/newsletter.json");

		// Se non ci sono dati salvati in local e sono connesso allora stampo i
		// dati
		if (!f.exists() && connectionChecker.isConnectingToInternet()) {
			// No cache file but online: the server is the only source, and the spinner shows
			// because row is still empty. With no cache and no connection, nothing is loaded and
			// the error text stays hidden.
			caricaNewsletter();
		} else if (f.exists()) {
			// A cache exists: its tiles are shown at once, and when online a server load follows
			// that replaces them on success.
			localParsing();
			// Caricamento asincrono per visualizzare solo dopo aver scaricato
			// dati dal json
			if (connectionChecker.isConnectingToInternet())
				caricaNewsletter();
		}

	}

	/** CARICAMENTO ASINCRONO ***/
	public void caricaNewsletter() {
		// Starts the background load; the result comes back through the newsletter_json and
		// newsList fields, not through the task's return value.
		load_task = new CaricaNewsletter();
		load_task.execute("");

	}

	/**
	 * Parsing json locale :: utilizzato per estrarre i dati dal file json
	 * newsletter
	 * */
	public void localParsing() {
		// Reads the cache file written by CaricaNewsletter, which holds either the raw server JSON
		// or the empty-list marker.
		newsletter_json = fileManager.readFromFile(new File(ctx
				.getApplicationContext()
				.getFilesDir()
				+ "/"
				+ getResources().getString(R.string.app_name)
				+ "/newsletter_cache/newsletter.json"));
		// "lista_vuota" is the marker CaricaNewsletter writes when the server returned an empty
		// list; both it and a missing file lead to the error text.
		if (newsletter_json != null
				&& !newsletter_json.equalsIgnoreCase("lista_vuota")) {

			// Parsing dei dati che sono salvati in memoria ...
			try {
				// A malformed cache throws JSONException before newsList is cleared, so the
				// previous list is kept and no tiles are built.
				newsletterArray = new JSONArray(newsletter_json);
				if (newsletterArray != null) {
					// The list is emptied first, so add(i, …) puts entry i at position i and the
					// order of the JSON array is kept.
					newsList.clear();

					for (int i = 0; i < newsletterArray.length(); i++) {
						JSONObject nw = newsletterArray.getJSONObject(i);

						id = nw.getString(TAG_ID);
						name = nw.getString(TAG_NAME);
						pdf_url = nw.getString(TAG_PDF);
						cover_url = nw.getString(TAG_COVER);
						size = nw.getString(TAG_SIZE);

						// Creaiamo il Documento
						currentDocument = new Document();
						currentDocument.setId(id);
						currentDocument.setTitle(name);
						// pdf_url is a server-relative path; the host prefix turns it into the
						// absolute URL that DownloadDoc opens.
						currentDocument
								.setPdfUrl("http://www.docs-portal.example"
										+ pdf_url);
						// The local file name is the id, an underscore and the last path segment;
						// for id "7" and pdf_url "/files/guide.pdf" this gives "7_guide.pdf", so
						// two documents with the same file name get different local files.
						String[] pdfFileName = pdf_url.split("/");
						currentDocument.setPdfFileName(new StringBuilder().
								append(currentDocument.getId()).append("_").
								append(pdfFileName[pdfFileName.length - 1]).toString());
						currentDocument.setCoverUrl("http://www.docs-portal.example"
								+ cover_url);
						// The size string is parsed as a number; fillUI divides it by 1024 for
						// display.
						currentDocument.setPdfSize(Double.valueOf(size));

						// Lo aggiungiamo alla lista
						newsList.add(i, currentDocument);

					}
					// Layout errors in fillUI are logged and kept from propagating out of init.
					try {
						fillUI();

					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					Log.d("NEWSLETTER_LIST : ", "null");
				}

			} catch (JSONException e) {
				e.printStackTrace();

			}
		} else {
			// Shown both when the cache file can't be read and when it holds the empty-list
			// marker.
			error.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Parsing dei dati direttamente da server e quindi da parete Payload list
	 * JSON
	 */
	public void serverParsing() {
		// Resets the shared parser before each request; the catalog is fetched with GET and no
		// parameters. Runs on CaricaNewsletter's worker thread.
		jsonParser.resetParser();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		newsletter_json = jsonParser
				.makeHttpRequest(
						"http://www.docs-portal.example/api/v1/YOUR_API_KEY/catalogs",
						"GET", params);

		// After this method, newsletter_json is either the raw catalog JSON, "errore" (no
		// response, parse failure) or "lista_vuota" (empty catalog);
		// CaricaNewsletter.onPostExecute branches on these three cases.
		if (newsletter_json == null || newsletter_json.equalsIgnoreCase("errore")) {
			newsletter_json = "errore";
		} else {
			// Responses of three characters or fewer count as an empty catalog; "[]" has length 2
			// and ends up as "lista_vuota".
			if (newsletter_json.length() > 3) {
				Log.d("NEWSLETTER_LIST JSON: ", "> " + newsletter_json);
				try {
					// Same conversion as localParsing, so cached and server data produce identical
					// Document objects and file names.
					newsletterArray = new JSONArray(newsletter_json);
					if (newsletterArray != null) {
						// newsList is cleared and refilled here on the worker thread; fillUI reads
						// it only afterwards, in onPostExecute.
						newsList.clear();

						for (int i = 0; i < newsletterArray.length(); i++) {
							JSONObject nw = newsletterArray.getJSONObject(i);

							id = nw.getString(TAG_ID);
							name = nw.getString(TAG_NAME);
							pdf_url = nw.getString(TAG_PDF);
							cover_url = nw.getString(TAG_COVER);
							size = nw.getString(TAG_SIZE);

							// Creaiamo il Documento
							currentDocument = new Document();
							currentDocument.setId(id);
							currentDocument.setTitle(name);
							// Absolute download URL built from the server-relative path.
							currentDocument.setPdfUrl("http://www.docs-portal.example" + pdf_url);
							String[] pdfFileName = pdf_url.split("/");
							// Same id + "_" + last segment rule as localParsing, so files
							// downloaded under one source are recognised under the other.
							currentDocument.setPdfFileName(new StringBuilder().
									append(currentDocument.getId()).append("_").
									append(pdfFileName[pdfFileName.length - 1]).toString());
							currentDocument.setCoverUrl("http://www.docs-portal.example" + cover_url);
							currentDocument.setPdfSize(Double.valueOf(size));

							// Lo aggiungiamo alla lista
							newsList.add(i, currentDocument);

						}
					} else {
						Log.d("NEWSLETTER_JSON : ", "null");
						newsletter_json = "errore";
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse failure marks the load as failed; newsList may already be cleared or
					// partly refilled at this point.
					newsletter_json = "errore";
				}
			} else {
				// The empty marker is later written to the cache, so the next start also shows the
				// error text.
				newsletter_json = "lista_vuota";
				// With newsList empty, the RemoveInvalidPdf run that follows finds no match for
				// any file and deletes every downloaded PDF.
				newsList.clear();
			}

		}

	}

	/** UI */
	public void fillUI() {
		// Controllo le dimensioni dello schermo
		String screen = getResources().getString(R.string.screen_type);
		// The screen_type resource picks the grid: "default" places two tiles per row, any other
		// value three; both use the documenti_item layout.
		if (screen.equalsIgnoreCase("default")) {
			// Layout a 2 riquadri: chop in sotto liste da 2
			List<List<Document>> parts = chopped(newsList, 2);
			// Each chunk becomes one inflated row appended to row. fillUI never clears row itself,
			// so callers must remove old rows first or tiles are duplicated.
			for (int c = 0; c < parts.size(); c++) {

				LayoutInflater inflater = (LayoutInflater) ctx
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// The row is inflated without a parent and attached later by row.addView.
				final View v = inflater.inflate(R.layout.documenti_item, null);

				final RelativeLayout doc1 = ((RelativeLayout) v
						.findViewById(R.id.doc1));
				final RelativeLayout doc2 = ((RelativeLayout) v
						.findViewById(R.id.doc2));

				TextView doc1_title = ((TextView) v.findViewById(R.id.TextView04));
				doc1_title.setTypeface(Splash.HELVETICA_BOLD);
				TextView doc2_title = ((TextView) v
						.findViewById(R.id.newsletter_title_doc));
				doc2_title.setTypeface(Splash.HELVETICA_BOLD);

				ImageView doc_1_preview = ((ImageView) v
						.findViewById(R.id.ImageView05));
				ImageView doc_2_preview = ((ImageView) v
						.findViewById(R.id.newsletter_img_preview));

				// Check per gli elementi scaricati
				final ImageView doc_1_ceck = ((ImageView) v
						.findViewById(R.id.ImageView06));
				final ImageView doc_2_ceck = ((ImageView) v
						.findViewById(R.id.news_letter_check_icon));

				TextView doc1_size = ((TextView) v.findViewById(R.id.TextView03));
				doc1_size.setTypeface(Splash.HELVETICA_REGULAR);
				TextView doc2_size = ((TextView) v
						.findViewById(R.id.newsletter_size_txt));
				doc2_size.setTypeface(Splash.HELVETICA_REGULAR);

				// Only the last chunk can be short; with 5 documents and 2 per row the chunks have
				// sizes 2, 2, 1, so the last row hides its second tile.
				if (parts.get(c).size() > 0) {

					// FILE 1
					final Document pdf1 = parts.get(c).get(0);
					doc1_title.setText(parts.get(c).get(0).getTitle());
					ImageLoader.getInstance().displayImage(
							parts.get(c).get(0).getCover(), doc_1_preview,
							options);

					// Divides the stored size by 1024 and truncates to two decimals instead of
					// rounding: a quotient of 1.4648 becomes floor(146.48)/100 = 1.46, shown as
					// "1.46Mb".
					Double sizeMB = (Double.valueOf(parts.get(c).get(0)
							.getSize() / 1024));
					sizeMB = (Math.floor(sizeMB * 100)) / 100;
					doc1_size.setText(sizeMB.toString() + "Mb");

					// Only the final Docs folder is checked; a partial file left in DocsTemp never
					// shows the check icon.
					File savedPdf = new File(ctx
							.getApplicationContext().getFilesDir()
							+ "/"
							+ getResources().getString(R.string.app_name)
							+ "/newsletter_cache/Docs/"
							+ parts.get(c).get(0).getPdfFileName());
					// Se File è presente in memoria rendi visibile il check
					if (savedPdf.exists()) {
						doc_1_ceck.setVisibility(View.VISIBLE);
					} else {
						doc_1_ceck.setVisibility(View.GONE);
					}

					// The click has three outcomes: a file that exists opens in the viewer; a
					// missing file while online and not downloading starts a download; a missing
					// file while offline shows a toast. A missing file during another download
					// does nothing.
					doc1.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// 1) Se il file esiste apri l'activity che lo
							// aprirà 2) Altrimenti avvia il download
							File pdf = new File(ctx
									.getApplicationContext()
									.getFilesDir()
									+ "/"
									+ getResources().getString(
											R.string.app_name)
									+ "/newsletter_cache/Docs/"
									+ pdf1.getPdfFileName());

							// Opens the local file with an explicit intent to MuPDFActivity,
							// passing the file Uri as the data of an ACTION_VIEW intent.
							if (pdf.exists()) {

								// I/ METODO CHIAMATA VEE INTENT
								Uri u = Uri.fromFile(pdf);
								if (u != null) {
									Intent intent = new Intent(ctx,
											MuPDFActivity.class);
									intent.setAction(Intent.ACTION_VIEW);
									intent.setData(u);
									ctx.startActivity(intent);
								}

							} else if (!pdf.exists()
									&& connectionChecker
											.isConnectingToInternet()
									&& !stiamo_scaricando) {

								// I/ metodo mediante Async
								// Task : Mostrare Progress Bar che valuta
								// quanto viene scaricato mano a mano
								// 1) Scarica il file in una cartella Temp
								// 2) Controlla se size corrisponde alla size
								// indicata dalla risposta HTTP (file.length)
								// 3) Se ok sposta il file in Docs

								// Rendi visibile il download_area per scaricare
								download_area.setVisibility(View.VISIBLE);
								// The action-bar views are stored in fields that the running
								// DownloadDoc and the cancel listener use later.
								title_download = (TextView) actionBar
										.getCustomView().findViewById(
												R.id.download_title);
								title_download.setText("Download di "
										+ pdf1.getTitle().toUpperCase()
										+ ".pdf");
								downloadProgressBar = (ProgressBar) actionBar
										.getCustomView().findViewById(
												R.id.download_progress_bar);
								cancel = (ImageView) actionBar.getCustomView()
										.findViewById(R.id.cancel_download_btn);
								// The listener is replaced on every download start, so it always
								// cancels the task created just below.
								cancel.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Effettuare la cancellazione del
										// Asyncktask
										download_doc_task.cancel(true);
										// The flag is cleared at once instead of waiting for the
										// task, so another tile can start a download right away.
										stiamo_scaricando = false;
										downloadProgressBar.setProgress(0);
										download_area.setVisibility(View.GONE);
									}
								});

								// The tile's check icon goes to the task, so only this tile shows
								// the icon after a successful move into Docs.
								download_doc_task = new DownloadDoc(pdf1,
										doc_1_ceck);
								// Set before execute so a second tap during the same download is
								// ignored.
								stiamo_scaricando = true;
								download_doc_task
										.execute(pdf1.getPdfUrl());
							} else if (!pdf.exists()
									&& !connectionChecker
											.isConnectingToInternet()) {
								Toast.makeText(
										ctx.getApplicationContext(),
										"Connessione internet non disponibile...riprovare più tardi!!!",
										Toast.LENGTH_SHORT).show();
							}

						}
					});

				} else {
					// INVISIBLE keeps the empty slot's space, so a lone tile in the last row keeps
					// its position.
					doc1.setVisibility(View.INVISIBLE);
				}

				if (parts.get(c).size() > 1) {

					// FILE 2
					final Document pdf2 = parts.get(c).get(1);
					doc2_title.setText(parts.get(c).get(1).getTitle());
					ImageLoader.getInstance().displayImage(
							parts.get(c).get(1).getCover(), doc_2_preview,
							options);

					Double sizeMB = (Double.valueOf(parts.get(c).get(1)
							.getSize() / 1024));
					sizeMB = (Math.floor(sizeMB * 100)) / 100;
					// Same two-decimal truncation as the first tile.
					doc2_size.setText(sizeMB.toString() + "Mb");

					File savedPdf = new File(ctx
							.getApplicationContext().getFilesDir()
							+ "/"
							+ getResources().getString(R.string.app_name)
							+ "/newsletter_cache/Docs/"
							+ parts.get(c).get(1).getPdfFileName());
					// Se File è presente in memoria rendi visibile il check
					if (savedPdf.exists()) {
						doc_2_ceck.setVisibility(View.VISIBLE);
					} else {
						doc_2_ceck.setVisibility(View.GONE);
					}

					// Same open, download or offline-toast flow as the first tile, bound to the
					// second document of the chunk.
					doc2.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// 1) Se il file esiste apri l'activity che lo
							// aprirà 2) Altrimenti avvia il download
							File pdf = new File(ctx
									.getApplicationContext()
									.getFilesDir()
									+ "/"
									+ getResources().getString(
											R.string.app_name)
									+ "/newsletter_cache/Docs/"
									+ pdf2.getPdfFileName());

							if (pdf.exists()) {

								// I/ METODO CHIAMATA VEE INTENT
								Uri u = Uri.fromFile(pdf);
								if (u != null) {
									Intent intent = new Intent(ctx,
											MuPDFActivity.class);
									intent.setAction(Intent.ACTION_VIEW);
									intent.setData(u);
									ctx.startActivity(intent);
								}

							} else if (!pdf.exists()
									&& connectionChecker
											.isConnectingToInternet()
									&& !stiamo_scaricando) {

								// I/ metodo mediante Async
								// Task : Mostrare Progress Bar che valuta
								// quanto viene scaricato mano a mano
								// 1) Scarica il file in una cartella Temp
								// 2) Controlla se size corrisponde alla size
								// indicata dalla risposta HTTP (file.length)
								// 3) Se ok sposta il file in Docs

								// Rendi visibile il download_area per scaricare
								download_area.setVisibility(View.VISIBLE);
								title_download = (TextView) actionBar
										.getCustomView().findViewById(
												R.id.download_title);
								title_download.setText("Download di "
										+ pdf2.getTitle().toUpperCase()
										+ ".pdf");
								downloadProgressBar = (ProgressBar) actionBar
										.getCustomView().findViewById(
												R.id.download_progress_bar);
								cancel = (ImageView) actionBar.getCustomView()
										.findViewById(R.id.cancel_download_btn);
								cancel.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Effettuare la cancellazione del
										// Asyncktask
										download_doc_task.cancel(true);
										stiamo_scaricando = false;
										downloadProgressBar.setProgress(0);
										download_area.setVisibility(View.GONE);
									}
								});

								download_doc_task = new DownloadDoc(pdf2,
										doc_2_ceck);
								// The flag is shared by all tiles and all rows, so any tile's
								// download blocks the others.
								stiamo_scaricando = true;
								download_doc_task
										.execute(pdf2.getPdfUrl());
							} else if (!pdf.exists()
									&& !connectionChecker
											.isConnectingToInternet()) {
								Toast.makeText(
										ctx.getApplicationContext(),
										"Connessione internet non disponibile...riprovare più tardi!!!",
										Toast.LENGTH_SHORT).show();
							}

						}
					});

				} else {
					// Hides the second slot when the last chunk holds a single document.
					doc2.setVisibility(View.INVISIBLE);
				}

				// The row is appended after every row built before it, in list order.
				row.addView(v);

			}

		} else {

			// Useremo la view a 3 documenti quindi chop in sotto liste da 3
			List<List<Document>> parts = chopped(newsList, 3);
			// Three per row: 7 documents give chunks of 3, 3 and 1, so the last row hides its
			// second and third slots.
			for (int c = 0; c < parts.size(); c++) {

				LayoutInflater inflater = (LayoutInflater) ctx
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Same item layout as the two-tile branch; it must contain the doc3 views used
				// only here.
				final View v = inflater.inflate(R.layout.documenti_item, null);

				final RelativeLayout doc1 = (RelativeLayout) v
						.findViewById(R.id.doc1);
				final RelativeLayout doc2 = (RelativeLayout) v
						.findViewById(R.id.doc2);
				final RelativeLayout doc3 = (RelativeLayout) v
						.findViewById(R.id.doc3);

				TextView doc1_title = (TextView) v.findViewById(R.id.TextView04);
				doc1_title.setTypeface(Splash.HELVETICA_BOLD);
				TextView doc2_title = (TextView) v
						.findViewById(R.id.newsletter_title_doc);
				doc2_title.setTypeface(Splash.HELVETICA_BOLD);
				TextView doc3_title = (TextView) v
						.findViewById(R.id.TextView01);
				doc3_title.setTypeface(Splash.HELVETICA_BOLD);

				ImageView doc_1_preview = (ImageView) v
						.findViewById(R.id.ImageView05);
				ImageView doc_2_preview = (ImageView) v
						.findViewById(R.id.newsletter_img_preview);
				ImageView doc_3_preview = (ImageView) v
						.findViewById(R.id.ImageView02);

				// Check per gli elementi scaricati
				final ImageView doc_1_ceck = (ImageView) v
						.findViewById(R.id.ImageView06);
				final ImageView doc_2_ceck = (ImageView) v
						.findViewById(R.id.news_letter_check_icon);
				final ImageView doc_3_ceck = (ImageView) v
						.findViewById(R.id.ImageView03);

				TextView doc1_size = (TextView) v.findViewById(R.id.TextView03);
				doc1_size.setTypeface(Splash.HELVETICA_REGULAR);
				TextView doc2_size = (TextView) v
						.findViewById(R.id.newsletter_size_txt);
				doc2_size.setTypeface(Splash.HELVETICA_REGULAR);
				TextView doc3_size = (TextView) v.findViewById(R.id.TextView02);
				doc3_size.setTypeface(Splash.HELVETICA_REGULAR);

				if (parts.get(c).size() > 0) {

					// FILE 1
					final Document pdf1 = parts.get(c).get(0);
					doc1_title.setText(parts.get(c).get(0).getTitle());
					ImageLoader.getInstance().displayImage(
							parts.get(c).get(0).getCover(), doc_1_preview,
							options);

					// Modifica a KB Significa che bisogna dividere per 1024 il
					// risultato!!!!
					Double sizeMB = (Double.valueOf(parts.get(c).get(0)
							.getSize() / 1024));
					// Truncated to two decimals as in the two-tile branch.
					sizeMB = (Math.floor(sizeMB * 100)) / 100;
					doc1_size.setText(sizeMB.toString() + "Mb");

					File savedPdf = new File(ctx
							.getApplicationContext().getFilesDir()
							+ "/"
							+ getResources().getString(R.string.app_name)
							+ "/newsletter_cache/Docs/"
							+ parts.get(c).get(0).getPdfFileName());
					// Se File è presente in memoria rendi visibile il check
					if (savedPdf.exists()) {
						doc_1_ceck.setVisibility(View.VISIBLE);
					} else {
						doc_1_ceck.setVisibility(View.GONE);
					}

					// Same three-way click handling as in the two-tile layout.
					doc1.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// 1) Se il file esiste apri l'activity che lo
							// aprirà 2) Altrimenti avvia il download
							File pdf = new File(ctx
									.getApplicationContext()
									.getFilesDir()
									+ "/"
									+ getResources().getString(
											R.string.app_name)
									+ "/newsletter_cache/Docs/"
									+ pdf1.getPdfFileName());

							if (pdf.exists()) {

								// I/ METODO CHIAMATA VEE INTENT
								Uri u = Uri.fromFile(pdf);
								if (u != null) {
									Intent intent = new Intent(ctx,
											MuPDFActivity.class);
									intent.setAction(Intent.ACTION_VIEW);
									intent.setData(u);
									ctx.startActivity(intent);
								}

							} else if (!pdf.exists()
									&& connectionChecker
											.isConnectingToInternet()
									&& !stiamo_scaricando) {

								// I/ metodo mediante Async
								// Task : Mostrare Progress Bar che valuta
								// quanto viene scaricato mano a mano
								// 1) Scarica il file in una cartella Temp
								// 2) Controlla se size corrisponde alla size
								// indicata dalla risposta HTTP (file.length)
								// 3) Se ok sposta il file in Docs

								// Rendi visibile il download_area per scaricare
								download_area.setVisibility(View.VISIBLE);
								title_download = (TextView) actionBar
										.getCustomView().findViewById(
												R.id.download_title);
								title_download.setText("Download di "
										+ pdf1.getTitle().toUpperCase()
										+ ".pdf");
								downloadProgressBar = (ProgressBar) actionBar
										.getCustomView().findViewById(
												R.id.download_progress_bar);
								cancel = (ImageView) actionBar.getCustomView()
										.findViewById(R.id.cancel_download_btn);
								cancel.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Effettuare la cancellazione del
										// Asyncktask
										download_doc_task.cancel(true);
										stiamo_scaricando = false;
										downloadProgressBar.setProgress(0);
										download_area.setVisibility(View.GONE);
									}
								});

								download_doc_task = new DownloadDoc(pdf1,
										doc_1_ceck);
								// Set before execute, as in the other tiles.
								stiamo_scaricando = true;
								download_doc_task
										.execute(pdf1.getPdfUrl());
							} else if (!pdf.exists()
									&& !connectionChecker
											.isConnectingToInternet()) {
								Toast.makeText(
										ctx.getApplicationContext(),
										"Connessione internet non disponibile...riprovare più tardi!!!",
										Toast.LENGTH_SHORT).show();
							}

						}

					});

				} else {
					// Keeps the slot's space so the remaining tiles stay aligned.
					doc1.setVisibility(View.INVISIBLE);
				}

				if (parts.get(c).size() > 1) {

					// FILE 2
					final Document pdf2 = parts.get(c).get(1);
					doc2_title.setText(parts.get(c).get(1).getTitle());
					ImageLoader.getInstance().displayImage(
							parts.get(c).get(1).getCover(), doc_2_preview,
							options);

					Double sizeMB = (Double.valueOf(parts.get(c).get(1)
							.getSize() / 1024));
					sizeMB = (Math.floor(sizeMB * 100)) / 100;
					doc2_size.setText(sizeMB.toString() + "Mb");

					File savedPdf = new File(ctx
							.getApplicationContext().getFilesDir()
							+ "/"
							+ getResources().getString(R.string.app_name)
							+ "/newsletter_cache/Docs/"
							+ parts.get(c).get(1).getPdfFileName());
					// Se File è presente in memoria rendi visibile il check
					if (savedPdf.exists()) {
						doc_2_ceck.setVisibility(View.VISIBLE);
					} else {
						doc_2_ceck.setVisibility(View.GONE);
					}

					// The second slot's listener captures pdf2 and its own check icon.
					doc2.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// 1) Se il file esiste apri l'activity che lo
							// aprirà 2) Altrimenti avvia il download
							File pdf = new File(ctx
									.getApplicationContext()
									.getFilesDir()
									+ "/"
									+ getResources().getString(
											R.string.app_name)
									+ "/newsletter_cache/Docs/"
									+ pdf2.getPdfFileName());

							if (pdf.exists()) {

								// I/ METODO CHIAMATA VEE INTENT
								Uri u = Uri.fromFile(pdf);
								if (u != null) {
									Intent intent = new Intent(ctx,
											MuPDFActivity.class);
									intent.setAction(Intent.ACTION_VIEW);
									intent.setData(u);
									ctx.startActivity(intent);
								}

							} else if (!pdf.exists()
									&& connectionChecker
											.isConnectingToInternet()
									&& !stiamo_scaricando) {

								// I/ metodo mediante Async
								// Task : Mostrare Progress Bar che valuta
								// quanto viene scaricato mano a mano
								// 1) Scarica il file in una cartella Temp
								// 2) Controlla se size corrisponde alla size
								// indicata dalla risposta HTTP (file.length)
								// 3) Se ok sposta il file in Docs

								// Rendi visibile il download_area per scaricare
								download_area.setVisibility(View.VISIBLE);
								title_download = (TextView) actionBar
										.getCustomView().findViewById(
												R.id.download_title);
								title_download.setText("Download di "
										+ pdf2.getTitle().toUpperCase()
										+ ".pdf");
								downloadProgressBar = (ProgressBar) actionBar
										.getCustomView().findViewById(
												R.id.download_progress_bar);
								cancel = (ImageView) actionBar.getCustomView()
										.findViewById(R.id.cancel_download_btn);
								cancel.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Effettuare la cancellazione del
										// Asyncktask
										download_doc_task.cancel(true);
										stiamo_scaricando = false;
										downloadProgressBar.setProgress(0);
										download_area.setVisibility(View.GONE);
									}
								});

								download_doc_task = new DownloadDoc(pdf2,
										doc_2_ceck);
								stiamo_scaricando = true;
								download_doc_task
										.execute(pdf2.getPdfUrl());
							} else if (!pdf.exists()
									&& !connectionChecker
											.isConnectingToInternet()) {
								Toast.makeText(
										ctx.getApplicationContext(),
										"Connessione internet non disponibile...riprovare più tardi!!!",
										Toast.LENGTH_SHORT).show();
							}

						}
					});

				} else {
					doc2.setVisibility(View.INVISIBLE);
				}

				// The third slot exists only in this layout and is filled only for full chunks.
				if (parts.get(c).size() > 2) {

					// FILE 3
					final Document pdf3 = parts.get(c).get(2);
					doc3_title.setText(parts.get(c).get(2).getTitle());
					ImageLoader.getInstance().displayImage(
							parts.get(c).get(2).getCover(), doc_3_preview,
							options);

					// A quotient of 0.999 becomes 0.99, never rounded up to 1.0.
					Double sizeMB = (Double.valueOf(parts.get(c).get(2)
							.getSize() / 1024));
					sizeMB = (Math.floor(sizeMB * 100)) / 100;
					doc3_size.setText(sizeMB.toString() + "Mb");

					File savedPdf = new File(ctx
							.getApplicationContext().getFilesDir()
							+ "/"
							+ getResources().getString(R.string.app_name)
							+ "/newsletter_cache/Docs/"
							+ parts.get(c).get(2).getPdfFileName());
					// Se File è presente in memoria rendi visibile il check
					if (savedPdf.exists()) {
						doc_3_ceck.setVisibility(View.VISIBLE);
					} else {
						doc_3_ceck.setVisibility(View.GONE);
					}

					// Same flow for the third document of the chunk.
					doc3.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// 1) Se il file esiste apri l'activity che lo
							// aprirà 2) Altrimenti avvia il download
							File pdf = new File(ctx
									.getApplicationContext()
									.getFilesDir()
									+ "/"
									+ getResources().getString(
											R.string.app_name)
									+ "/newsletter_cache/Docs/"
									+ pdf3.getPdfFileName());

							if (pdf.exists()) {

								// I/ METODO CHIAMATA VEE INTENT
								Uri u = Uri.fromFile(pdf);
								if (u != null) {
									Intent intent = new Intent(ctx,
											MuPDFActivity.class);
									intent.setAction(Intent.ACTION_VIEW);
									intent.setData(u);
									ctx.startActivity(intent);
								}

							} else if (!pdf.exists()
									&& connectionChecker
											.isConnectingToInternet()
									&& !stiamo_scaricando) {

								// I/ metodo mediante Async
								// Task : Mostrare Progress Bar che valuta
								// quanto viene scaricato mano a mano
								// 1) Scarica il file in una cartella Temp
								// 2) Controlla se size corrisponde alla size
								// indicata dalla risposta HTTP (file.length)
								// 3) Se ok sposta il file in Docs

								// Rendi visibile il download_area per scaricare
								download_area.setVisibility(View.VISIBLE);
								title_download = (TextView) actionBar
										.getCustomView().findViewById(
												R.id.download_title);
								title_download.setText("Download di "
										+ pdf3.getTitle().toUpperCase()
										+ ".pdf");
								downloadProgressBar = (ProgressBar) actionBar
										.getCustomView().findViewById(
												R.id.download_progress_bar);
								cancel = (ImageView) actionBar.getCustomView()
										.findViewById(R.id.cancel_download_btn);
								cancel.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Effettuare la cancellazione del
										// Asyncktask
										download_doc_task.cancel(true);
										stiamo_scaricando = false;
										downloadProgressBar.setProgress(0);
										download_area.setVisibility(View.GONE);
									}
								});

								download_doc_task = new DownloadDoc(pdf3,
										doc_3_ceck);
								// Set before execute, as in the other tiles.
								stiamo_scaricando = true;
								download_doc_task
										.execute(pdf3.getPdfUrl());
							} else if (!pdf.exists()
									&& !connectionChecker
											.isConnectingToInternet()) {
								Toast.makeText(
										ctx.getApplicationContext(),
										"Connessione internet non disponibile...riprovare più tardi",
										Toast.LENGTH_SHORT).show();
							}

						}
					});

				} else {
					// Hides the third slot when the last chunk holds one or two documents.
					doc3.setVisibility(View.INVISIBLE);
				}

				row.addView(v);

			}

		}
	}

	/* UTILS METHOD */

	// Taglia in pezzi la lista di newsletter da mostrare nelle sezioni necessaria se i numero di elementi
	//relativi alle newsletter aumentano.
	static <T> List<List<T>> chopped(List<T> list, final int L) {
		// For 5 items and L = 2 the loop takes the ranges [0,2), [2,4) and [4,5). An empty list
		// gives no chunks, and L must be positive, or i never advances.
		List<List<T>> parts = new ArrayList<List<T>>();
		final int N = list.size();
		for (int i = 0; i < N; i += L) {
			// Each subList is copied, so a chunk no longer depends on the source list that
			// serverParsing later clears and refills.
			parts.add(new ArrayList<T>(list.subList(i, Math.min(N, i + L))));
		}
		return parts;
	}

	// --------------------------- ASYNCTASK : CARICAMENTO NEWSLETTRE DA
	// SERVER---------//
	class CaricaNewsletter extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Bar
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner appears only on a first load; a refresh over existing tiles relies on
			// the pull-to-refresh indicator.
			if (row.getChildCount() == 0)
				pb.setVisibility(View.VISIBLE);

		}

		/**
		 * getting All feed from payload
		 * */
		@Override
		protected String doInBackground(String... args) {
			// chiama al parsing..
			serverParsing();
			// The result reaches onPostExecute through the newsletter_json field, so the return
			// value is always null.
			return null;
		}

		/**
		 * After completing background task aggiorna la UI e salva i dati
		 * **/
		@Override
		protected void onPostExecute(String file_url) {

			// Controllo Se il fragment è ancora presente altrimento escie siamo andati in altro posto !!
			if (isAdded()) {
				// isAdded guards against a fragment that was detached while the request ran, since
				// getResources and the views are used below.
				if (pb.getVisibility() == View.VISIBLE) {
					pb.setVisibility(View.GONE);
				}

				// On a failed load the current tiles and the cache file stay as they were; only
				// the pull indicator stops and a toast appears.
				if (newsletter_json.equalsIgnoreCase("errore")) {
					scroll.onRefreshComplete();
					Toast.makeText(ctx.getApplicationContext(), "Impossibile contattare il server", Toast.LENGTH_SHORT)
							.show();
				} else if (newsletter_json.equalsIgnoreCase("lista_vuota")) {

					// 1) Nascondi la scroll
					// 2) Fai apparire la textview con errore
					row.removeAllViews();

					// Empty catalog: all rows are removed and the error text is shown in their
					// place.
					if (!error.isShown())
						error.setVisibility(View.VISIBLE);
					// The refresh time is formatted with the default locale and time zone for the
					// pull header.
					SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE d MMM , yyyy HH:mm:ss a");
					dateFormatter.setLenient(false);
					dateFormatter.setTimeZone(TimeZone.getDefault());
					sub_header.setText(dateFormatter.format(new Date()));
					// Task completo , è ora di nascondere la progress bar!!!
					scroll.onRefreshComplete();

					// / SALVIAMO I DATI IN MEMORIA >> SEZIONI JSON
					if (newsletter_json != null && !newsletter_json.equalsIgnoreCase("errore")) {
						// Writes the marker as the cache content, which localParsing recognises on
						// the next start and answers by showing the error text.
						fileManager.writeToFile("lista_vuota", ctx
								.getApplicationContext().getFilesDir()
								+ "/"
								+ getResources().getString(R.string.app_name)
								+ "/newsletter_cache/", "newsletter.json");
					}
					// With newsList empty, this deletes every previously downloaded PDF.
					cachingPdf();
				} else {
					// Both markers were handled above, so this branch is the successfully parsed
					// catalog.
					if (!newsletter_json.equalsIgnoreCase("errore") && !newsletter_json.equalsIgnoreCase("lista_vuota")) {
						if (error.isShown())
							error.setVisibility(View.GONE);
						// Old rows are removed first because fillUI only appends.
						row.removeAllViews();

						try {
							fillUI();
						} catch (Exception e) {
							e.printStackTrace();
						}

						// The pull header shows when this successful load completed.
						SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE d MMM , yyyy HH:mm:ss a");
						dateFormatter.setLenient(false);
						dateFormatter.setTimeZone(TimeZone.getDefault());
						sub_header.setText(dateFormatter.format(new Date()));

						// Task completo , è ora di nascondere la progress bar!!!
						scroll.onRefreshComplete();

						// / SALVIAMO I DATI IN MEMORIA >> SEZIONI JSON
						if (newsletter_json != null && !newsletter_json.equalsIgnoreCase("errore")) {
							// The raw server JSON is cached verbatim, so the next start parses
							// exactly the same catalog locally.
							fileManager.writeToFile(newsletter_json, ctx
									.getApplicationContext().getFilesDir()
									+ "/"
									+ getResources().getString(R.string.app_name)
									+ "/newsletter_cache/", "newsletter.json");
						}
						// Runs after newsList holds the new catalog, so PDFs of removed documents
						// are deleted.
						cachingPdf();
					}
				}
			}

		}
	}

	//------------------------------------TASK PER IL DOWNLOAD DEL FILE ------------------------//
	class DownloadDoc extends AsyncTask<String, Integer, String[]> {
		/**
		 * Kept as fields so the catch block in doInBackground can close whichever stream was
		 * already opened.
		 */
		FileOutputStream fos;
		InputStream is;
		private long total = 0;
		/**
		 * Expected byte count from the Content-Length header; HttpURLConnection reports -1 when
		 * the header is missing, and then no file length can match in onPostExecute.
		 */
		int lenghtOfFile = 0;
		int progress = 0;

		Document document;
		ImageView ck_icon;

		/**
		 * Receives the document to fetch and the tile's check icon, which is shown when the file
		 * reaches Docs.
		 */
		public DownloadDoc(Document pDoc, ImageView check) {
			this.document = pDoc;
			this.ck_icon = check;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected String[] doInBackground(String... f_url) {
			// Holds the file name and the expected length as a string; both entries stay null when
			// an exception occurs before they are set.
			String[] downloadedFileInfo = new String[2];
			try {

				URL url = new URL(f_url[0]);
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				c.setRequestMethod("GET");
				c.setDoOutput(false);
				c.connect();
				// Downloads go to DocsTemp first, so Docs, which fillUI checks, only ever holds
				// files that passed the length check.
				String PATH = ctx
						.getApplicationContext()
						.getFilesDir()
						+ "/"
						+ ctx.getResources().getString(R.string.app_name)
						+ "/newsletter_cache/DocsTemp/";
				File file = new File(PATH);
				// mkdirs creates the missing folders and leaves existing ones untouched.
				file.mkdirs();

				// TEMP DOC FILE.PDF
				File outputFile = new File(file, document.getPdfFileName());
				System.out.println("STO SALVANDO : " + document.getPdfFileName());
				// Opening the stream truncates any leftover file of the same name from an earlier
				// attempt.
				fos = new FileOutputStream(outputFile);

				is = c.getInputStream();

				byte[] buffer = new byte[1024];
				int len1 = 0;
				long total = 0;
				lenghtOfFile = c.getContentLength();

				// PER SALVARE LE INFORMAZIONI DEL FILE ...
				downloadedFileInfo[0] = document.getPdfFileName();
				downloadedFileInfo[1] = Integer.toString(lenghtOfFile);

				// Stops at end of stream, when read returns -1, or as soon as the task is
				// cancelled.
				while ((len1 = is.read(buffer)) > 0
						&& !isCancelled()) {
					total += len1;
					// total * 100 is computed as a long, so large files don't overflow; 512000 of
					// 1024000 bytes gives 50.
					int progress = (int) ((total * 100) / lenghtOfFile);
					// Progress goes to onProgressUpdate on the UI thread.
					publishProgress(progress);
					fos.write(buffer, 0, len1);
				}

				fos.flush();
				fos.close();
				is.close();

				// After a cancel, AsyncTask skips onPostExecute, so the partial file stays in
				// DocsTemp and the check icon is never shown.
				return downloadedFileInfo;
			} catch (Exception e) {
				// On any failure the streams are closed and the array is returned with whatever
				// entries were set.
				Log.e("Error Download PDF: ", e.toString());
				try {
					if (fos != null) fos.close();
					if (is != null) is.close();
				} catch (IOException ioe) {
				}
			}
			return downloadedFileInfo;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Drives the action-bar progress bar that the tile click looked up.
			downloadProgressBar.setProgress(progress[0]);

		}

		@Override
		protected void onPostExecute(String[] downloadedFileInfo) {
			// The file is looked up in DocsTemp under the name recorded by doInBackground.
			File fileScaricato = new File(ctx
					.getApplicationContext()
					.getFilesDir()
					+ "/"
					+ ctx.getResources().getString(R.string.app_name)
					+ "/newsletter_cache/DocsTemp/"
					+ downloadedFileInfo[0]);

			// FILE CORRETTAMENTE SCARICATO ?
			try {
				// Only a byte-exact match moves the file: a 1048576-byte header needs a
				// 1048576-byte file. On a mismatch the file stays in DocsTemp with no message; if
				// the info entries are null, parseInt throws and the error toast appears.
				if (fileScaricato.length() == Integer.parseInt(downloadedFileInfo[1])) {
					String PATH = ctx
							.getApplicationContext()
							.getFilesDir()
							+ "/"
							+ ctx.getResources().getString(R.string.app_name)
							+ "/newsletter_cache/Docs/";
					File file = new File(PATH);
					file.mkdirs();

					// Moves the verified file into Docs, where fillUI and the click handlers look
					// for it.
					fileScaricato.renameTo(new File(file, downloadedFileInfo[0]));
					fileScaricato.delete();

					// Rendi visbile il check del file scaricato
					ck_icon.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				Toast.makeText(ctx
						.getApplicationContext(), "Errore durante il download del documento...riprovare.",
						Toast.LENGTH_SHORT).show();
			}

			// Inizializza la progress Bar e setta stiamo_scaricando
			// a false
			downloadProgressBar.setProgress(0);
			// Cleared on every outcome, so a failed download doesn't block later ones.
			stiamo_scaricando = false;

			// Rendi invisibile la progress bar una volta scaricato il file .

			download_area.setVisibility(View.INVISIBLE);

		}

	}

	//---------------------ASYNCTASK : RIMUOVI I FILE PDF GIÀ PRESENTI IN LOCALE CHE NON SONO PIù VALIDI----------//
	public class RemoveInvalidPdf extends AsyncTask<String, String, String> {

		/**
		 * Deletes each file in Docs whose name matches no pdfFileName in newsList. With 3_a.pdf
		 * and 9_b.pdf on disk and only id 3 listed, 9_b.pdf is removed.
		 */
		@Override
		protected String doInBackground(String... params) {

			try {
				if (newsList != null) {

					// Get the files in the directory
					File dir = new File(ctx
							.getApplicationContext().getFilesDir()
							+ "/"
							+ getResources().getString(R.string.app_name)
							+ "/newsletter_cache/Docs/");
					// listFiles returns null when Docs doesn't exist yet, as before any download,
					// and then nothing is deleted.
					File[] pdfDownloaded = dir.listFiles();

					if (pdfDownloaded != null) {
						for (int i = 0; i < pdfDownloaded.length; i++) {
							System.out.println(pdfDownloaded[i].getAbsolutePath());
							File pdf = pdfDownloaded[i];
							String fileName = pdf.getName();
							Document doc = null;
							boolean isValidPdf = false;

							for (int j = 0; j < newsList.size(); j++) {
								doc = newsList.get(j);
								// The name match ignores case, and the names follow the id + "_" +
								// segment rule of the parsers.
								if (fileName.equalsIgnoreCase(doc.getPdfFileName())) {
									System.out.println("File Presente in memoria interna...");
									isValidPdf = true;
									break;
								}
							}
							if (!isValidPdf) {
								// A PDF of a document no longer in the catalog is removed; the
								// result of delete is not checked.
								pdf.delete();
							}
						}
					}

				} else {
					System.out.println(" TEMP IS NULL ...");
				}
			} catch (Exception e) {
				// Marks the task cancelled, so AsyncTask skips onPostExecute and the completion
				// message is not printed.
				caching_pdf_task.cancel(true);
				System.out.println("NESSUN DATO PRESENTE...");
			}
			return null;
		}

		/**
		 * After completing background task ** *
		 */
		@Override
		protected void onPostExecute(String string) {
			// Printed only when the scan finished without an exception.
			System.out.println("PULIZIA AVVENUTA CON SUCCESSO .....");
		}
	}

}
