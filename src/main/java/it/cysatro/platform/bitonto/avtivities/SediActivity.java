/*
 * Shows venues and their categories in two ways: as a pull-to-refresh list, and as map markers on
 * the second page of a ViewFlipper. A search bar filters the venues by text and orders them by
 * name, by category, or by distance from the device or from a geocoded address. onCreateView wires
 * the action-bar and search-bar controls, then initCategorie and initSedi fill catList and
 * sediList from JSON cache files under the app's files directory and, when online, start
 * CaricaCategorie and CaricaSedi to fetch fresh JSON. The background parsers write catList,
 * serverList and the status strings cat_json and sedi_json, and each task's onPostExecute reads
 * them on the UI thread to rebuild the category popup, copy venues into the adapter's sediList,
 * rewrite the cache and redraw markers. Venues take their pin id and icon from catList by category
 * id, so categories are parsed before venues. The map is obtained only in onResume, and marker
 * code does nothing while mMap is null.
 */
package it.cysatro.platform.bitonto.avtivities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import it.cysatro.platform.bitonto.R;
import it.cysatro.platform.bitonto.adapters.SediAdapter;
import it.cysatro.platform.bitonto.mapUtils.ManagerMyAddress;
import it.cysatro.platform.bitonto.mapUtils.MyLocationListener;
import it.cysatro.platform.bitonto.models.Sedi;
import it.cysatro.platform.bitonto.models.Sedi_Category;
import it.cysatro.platform.bitonto.utils.ConnectionChecker;
import it.cysatro.platform.bitonto.utils.FileManager;
import it.cysatro.platform.bitonto.utils.JSONParser;
import it.cysatro.platform.bitonto.widgets.OnPopupItemClickListener;
import it.cysatro.platform.bitonto.widgets.PopupSedi;
import it.cysatro.platform.bitonto.widgets.PopupSediItem;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SediActivity extends Fragment {

	/**
	 * Host supplied through the constructor; onCreateView casts it to FragmentActivity and later
	 * to Activity, so it must be one.
	 */
	Context context;

	FragmentActivity activity;

	/**
	 * Action bar whose custom view holds the map/list toggle, the search toggle, the category
	 * popup button and the category spinner that onCreateView looks up.
	 */
	ActionBar ab;

	PopupSedi pop_up_sedi;

	ImageView show_search_bar;

	ImageView list_map_btn;

	ImageView show_pop_up;

	ImageView localizzati_btn;

	ImageView filtro_tipo_btn;

	ImageView filtro_nome_btn;

	ImageView reset_text_bar;

	ImageView reset_position_bar;

	View search_bar;

	PullToRefreshListView list;

	EditText text_filter;

	EditText position_filter;

	TextView no_elem;

	ProgressBar pb;

	ProgressBar pb_cat;

	DisplayImageOptions options;

	ConnectionChecker ck;

	FileManager fm;

	private SupportMapFragment fragment;

	/**
	 * Reference point of the current distance ordering, set by geocoding or by the localize button
	 * and cleared by the name and type sorts; the map toggle shows it as the user's position.
	 */
	private Location newLocation;

	/**
	 * Formatted address matching newLocation when that point came from a typed address; null when
	 * the point came from the device fix or nothing is set.
	 */
	private String newAddress;

	private InputMethodManager imm;

	ViewFlipper vf;

	/**
	 * Keys read from each venue object of the venues JSON array.
	 */
	public static final String TAG_SEDE_VENUE_CATEGORY_ID = "venue_category_id";

	public static final String TAG_SEDE_VENUE_CATEGORY_NAME = "venue_category_name";

	public static final String TAG_SEDE_PHOTO_URL = "photo_url";

	public static final String TAG_SEDE_PHOTO_PREVIEW_URL = "photo_preview_url";

	public static final String TAG_SEDE_DESCRIPTION = "description";

	public static final String TAG_SEDE_ARRAY_PHONES = "phones";

	public static final String TAG_SEDE_ARRAY_NOTES = "notes";

	public static final String TAG_SEDE_ARRAY_EMAIL = "emails";

	public static final String TAG_SEDE_ADDRESS = "address";

	public static final String TAG_SEDE_NAME = "name";

	public static final String TAG_SEDE_ID = "id";

	public static final String TAG_SEDE_LATITUDE = "latitude";

	public static final String TAG_SEDE_LONGITUDE = "longitude";

	/**
	 * Keys read from each category object; TAG_CAT_ID and TAG_CAT_NAME hold the same text as the
	 * venue id and name keys.
	 */
	public static final String TAG_CAT_PIN_ID = "pin_id";

	public static final String TAG_CAT_ICON_URL = "icon_url";

	public static final String TAG_CAT_NAME = "name";

	public static final String TAG_CAT_ID = "id";

	TextView sub_header;

	/**
	 * Passed to PauseOnScrollListener so image loading pauses while the list scrolls and while it
	 * flings.
	 */
	boolean pauseOnScroll = true;

	boolean pauseOnFling = true;

	/**
	 * Scratch fields reused for each JSON entry, written on the worker thread by the server
	 * parsers and on the UI thread by the cache parsers. sedi_json and cat_json also carry the
	 * status strings errore and lista_vuota from doInBackground to onPostExecute.
	 */
	String sedi_json, cat_json, id, id_sede, name_sede, address, description,
			photo_preview_url, photo_url, venue_category_name;

	double lat, lng;

	Float latitude, longitude;

	int venue_category_id, pin_id;

	Sedi sede;

	/**
	 * Categories from the last parse, in JSON order; popup items 1..n map to indexes 0..n-1, and
	 * venues copy their pin id and icon from here.
	 */
	List<Sedi_Category> catList = new ArrayList<Sedi_Category>();

	/**
	 * Ids of the categories ticked in the popup, kept as strings and compared case-insensitively
	 * with each venue's category id.
	 */
	ArrayList<String> categorie_selezionate = new ArrayList<String>();

	/**
	 * The list the adapter was built on; every update copies into it instead of replacing it, so
	 * the adapter keeps seeing the current venues.
	 */
	ArrayList<Sedi> sediList = new ArrayList<Sedi>();
	/**
	 * Built on the worker thread by sediServerParsing and copied into sediList in onPostExecute.
	 */
	ArrayList<Sedi> serverList = new ArrayList<Sedi>();

	List<MarkerOptions> markers_sedi = new ArrayList<MarkerOptions>();

	CaricaCategorie cat_load_task;

	CaricaSedi sedi_load_task;

	JSONParser jsonParser_cat = new JSONParser();

	JSONArray ris_cat = null;

	JSONParser jsonParser_sedi = new JSONParser();

	JSONArray ris_sedi = null;

	/**
	 * True when there are no categories; the popup button then ignores clicks.
	 */
	boolean no_cat = false;

	/**
	 * Venues in the ticked categories, grouped in the order the categories were ticked; used for
	 * the markers when the map is shown.
	 */
	ArrayList<Sedi> filteredList = new ArrayList<Sedi>();

	SediAdapter adp_sedi;

	String name, icon_url, category_icon_url;

	PopupSediItem all;

	PopupSediItem cat;

	Sedi_Category categoria;

	private MyLocationListener mLocationListener;

	private GoogleMap mMap;

	/**
	 * Marker whose info window is open. getInfoWindow and the marker click listener set it, and
	 * the listener compares against it to toggle the window closed.
	 */
	Marker lastOpened;

	/**
	 * Leaves context, ab and pop_up_sedi null; onCreateView dereferences all three, so only the
	 * three-argument constructor gives a working fragment.
	 */
	public SediActivity() {
	}

	public SediActivity(Context ctx, ActionBar pAction, PopupSedi pPop) {

		ab = pAction;

		context = ctx;

		pop_up_sedi = pPop;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ck = new ConnectionChecker(context);

		fm = new FileManager();

		mLocationListener = new MyLocationListener(context);

		imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Info-window images are cached in memory and on disk, decoded as RGB_565 (two bytes per
		// pixel) and scaled to the exact view size. resetViewBeforeLoading clears the old picture
		// first, which matters because one info-window view is reused for every marker.
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY).build();

		View v = inflater.inflate(R.layout.activity_sedi, container, false);

		// context must be a FragmentActivity. The layout's map fragment lands in this fragment's
		// child fragment manager, so it is looked up there.
		activity = (FragmentActivity) context;
		fragment = (SupportMapFragment) getChildFragmentManager()
				.findFragmentById(R.id.full_sedi_map);

		vf = (ViewFlipper) v.findViewById(R.id.ViewFlipper1);

		search_bar = (View) v.findViewById(R.id.include1);

		// These controls live in the action bar's custom view, not in this fragment's layout, so
		// ab must already carry that view.
		list_map_btn = (ImageView) ab.getCustomView().findViewById(
				R.id.show_map_list_btn);

		list_map_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Child 0 is the list and child 1 the map. Before switching to the map, markers
				// are redrawn for the ticked categories or for all venues. The position shown is
				// newLocation; failing that, the device's last fix, which becomes newLocation and
				// clears newAddress; failing that, a new fix is requested and no position is shown
				// yet.
				if (vf.getDisplayedChild() == 0) {

					if (categorie_selezionate.isEmpty())
						setMarkers(sediList);
					else
						setMarkers(filteredList);

					if (newLocation != null) {

						setMyLocationMap(newLocation.getLatitude(),
								newLocation.getLongitude());

					} else if (mLocationListener.getLastLocation() != null) {

						newLocation = mLocationListener.getLastLocation();

						setMyLocationMap(newLocation.getLatitude(),
								newLocation.getLongitude());

						newAddress = null;

					} else
						mLocationListener.getLocation();

					vf.setDisplayedChild(1);
					list_map_btn.setImageResource(R.drawable.nav_show_list_btn);
				}

				else {

					vf.setDisplayedChild(0);
					list_map_btn.setImageResource(R.drawable.nav_show_map_btn);

				}

			}

		});

		show_search_bar = (ImageView) ab.getCustomView().findViewById(
				R.id.filtra_btn);

		show_search_bar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The icon's selected state mirrors whether the search bar is visible.
				if (!show_search_bar.isSelected()) {

					show_search_bar.setSelected(true);

					search_bar.setVisibility(View.VISIBLE);
				}

				else {

					show_search_bar.setSelected(false);

					search_bar.setVisibility(View.GONE);
				}

			}
		}

		);

		show_pop_up = (ImageButton) ab.getCustomView().findViewById(
				R.id.img_btn_filter_sedi);

		show_pop_up.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Selected state mirrors whether the popup is open; with no categories nothing
				// happens.
				if (!no_cat)

				{
					if (v.isSelected()) {

						v.setSelected(false);
						pop_up_sedi.noShow();
					}

					else {

						v.setSelected(true);
						pop_up_sedi.show(v);
					}

				}

			}
		}

		);

		list = (PullToRefreshListView) v.findViewById(R.id.pullToRefresh_list);

		// The adapter holds sediList itself, so changes to sediList followed by
		// notifyDataSetChanged appear in the list.
		adp_sedi = new SediAdapter(sediList, context);

		list.setAdapter(adp_sedi);

		// Subtitle of the pull-to-refresh header, set to the time of the last successful load.
		sub_header = (TextView) list.findViewById(R.id.pull_to_refresh_sub_text);

		no_elem = (TextView) v.findViewById(R.id.no_elem);

		no_elem.setVisibility(View.GONE);

		pb = (ProgressBar) v.findViewById(R.id.progressBar1);

		pb.setIndeterminate(true);

		pb.setVisibility(View.GONE);

		pb_cat = (ProgressBar) ab.getCustomView().findViewById(R.id.pb_cat);

		pb_cat.setIndeterminate(true);

		pb_cat.setVisibility(View.GONE);

		text_filter = (EditText) search_bar.findViewById(R.id.text_bar);

		position_filter = (EditText) search_bar.findViewById(R.id.address_bar);

		reset_text_bar = (ImageView) search_bar
				.findViewById(R.id.reset_txt_form);

		reset_text_bar.setVisibility(View.INVISIBLE);

		reset_position_bar = (ImageView) search_bar
				.findViewById(R.id.reset_address_form);

		reset_position_bar.setVisibility(View.INVISIBLE);

		filtro_tipo_btn = (ImageView) search_bar.findViewById(R.id.tipo_btn);

		filtro_nome_btn = (ImageView) search_bar.findViewById(R.id.nome_btn);

		localizzati_btn = (ImageView) search_bar
				.findViewById(R.id.localizzati_btn);

		text_filter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// Clearing focus first makes requestFocus take effect even when the field already
				// had it. The keyboard is shown from a posted Runnable so it runs after the focus
				// change is processed.
				if (v.hasFocus()) {
					v.clearFocus();
				}
				v.requestFocus();
				v.post(new Runnable() {

					@Override
					public void run() {

						InputMethodManager imm = (InputMethodManager) getActivity()
								.getSystemService(
										Context.INPUT_METHOD_SERVICE);

						imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);

					}
				});
			}
		});

		text_filter.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// When characters were removed (count < before; deleting one character gives
				// before=1, count=0), the adapter data is reset before filtering with the trimmed
				// text. Blank text resets it again afterwards.
				text_filter.setSelected(true);

				if (count < before)

					adp_sedi.resetData();

				adp_sedi.getFilter().filter(s.toString().trim());

				if (s.toString().trim().equalsIgnoreCase(""))

					adp_sedi.resetData();

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				if (text_filter.getText().toString().length() > 0)
					reset_text_bar.setVisibility(View.VISIBLE);

				else
					reset_text_bar.setVisibility(View.GONE);

			}
		});

		// Enter closes the keyboard and drops focus; false is returned, so the key event is not
		// consumed.
		text_filter.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				boolean handled = false;

				if (keyCode == KeyEvent.KEYCODE_ENTER) {

					imm.hideSoftInputFromWindow(
							((Activity) context).getCurrentFocus()
									.getWindowToken(),
							InputMethodManager.RESULT_UNCHANGED_SHOWN);

					text_filter.setSelected(false);

					text_filter.clearFocus();

				}

				return handled;

			}
		});

		// After the text is cleared, the ordering chosen before is applied again to the full
		// sediList: type or name sort, or distance from newLocation when the address field or the
		// localize button is the active choice.
		reset_text_bar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				text_filter.setText("");

				if (filtro_tipo_btn.isSelected()) {

					Collections.sort(sediList, new TypeSort());

					adp_sedi.notifyDataSetChanged();

				}

				else if (filtro_nome_btn.isSelected()) {

					Collections.sort(sediList, new NameSort());

					adp_sedi.notifyDataSetChanged();

				}

				else if (position_filter.isSelected()) {

					getListOrderByDistance(newLocation, sediList);

					adp_sedi.notifyDataSetChanged();

				}

				else if (localizzati_btn.isSelected()) {

					getListOrderByDistance(newLocation, sediList);

					adp_sedi.notifyDataSetChanged();
				}

			}
		});

		reset_position_bar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				position_filter.setText("");

			}
		});

		position_filter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				if (v.hasFocus()) {
					v.clearFocus();

				}
				v.requestFocus();
				v.post(new Runnable() {

					@Override
					public void run() {

						InputMethodManager imm = (InputMethodManager) getActivity()
								.getSystemService(
										Context.INPUT_METHOD_SERVICE);

						imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);

					}
				});
			}
		});

		position_filter
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {

						// When the address field loses focus, its text is put back. Offline it
						// shows the unavailable message; with localize active and a device fix, it
						// shows that fix's address.
						if (!hasFocus) {

							if (!ck.isConnectingToInternet())

								position_filter
										.setText("Indirizzo non disponibile");

							if (localizzati_btn.isSelected()) {

								if (!ck.isConnectingToInternet()) {

									position_filter
											.setText("Indirizzo non disponibile");
								}

								else {

									if (mLocationListener.getLastLocation() != null)
										position_filter
												.setText(mLocationListener
														.getAddressFromLocation());
									else {

										if (position_filter.isSelected()) {

											if (!ck.isConnectingToInternet())
												position_filter
														.setText("Indirizzo non disponibile");
											else if (newAddress != null)
												position_filter
														.setText(newAddress);
											else
												position_filter.setText("");

										}

									}

								}
							}

						}

					}
				});

		position_filter.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				if (position_filter.getText().length() > 0)
					reset_position_bar.setVisibility(View.VISIBLE);

				else
					reset_position_bar.setVisibility(View.INVISIBLE);

			}
		});

		// Enter geocodes the typed text and orders venues by distance from the first match. It
		// uses the adapter's filter result when a text filter is set, otherwise sediList. Back
		// only closes the keyboard; both keys return true to consume the event.
		position_filter.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				boolean handled = false;

				if (keyCode == KeyEvent.KEYCODE_ENTER) {

					handled = true;

					if (ck.isConnectingToInternet()) {

						List<Address> myAddress = ManagerMyAddress.getInstance()
								.getLocationFromAddress(
										position_filter.getText().toString(),
										context);

						// With no geocoding match, the list and fields are left unchanged and only
						// the keyboard closes.
						if (myAddress.size() > 0) {

							Location addressLocation = new Location("");

							addressLocation.setLatitude(myAddress.get(0)
									.getLatitude());
							addressLocation.setLongitude(myAddress.get(0)
									.getLongitude());
							// distanceTo needs only the latitude and longitude of this Location.
							addressLocation.setAccuracy(100F);

							if (!text_filter.getText().toString().equals(""))
								getListOrderByDistance(addressLocation,
										getFilteredSedi());
							else
								getListOrderByDistance(addressLocation, sediList);

							adp_sedi.notifyDataSetChanged();

							List<String> listStringMyAddress = ManagerMyAddress
									.getInstance().getAddresses(myAddress,
											context);

							// Only when the match formats to an address does the address field
							// become the active ordering and its point and text get stored. The
							// field then shows the formatted address instead of what was typed.
							if (listStringMyAddress.size() > 0) {
								setElementSelected(false);
								position_filter.setSelected(true);

								newLocation = addressLocation;
								newAddress = listStringMyAddress.get(0);

								position_filter.setText(listStringMyAddress
										.get(0));
							}

						}

						imm.hideSoftInputFromWindow(
								((Activity) context).getCurrentFocus()
										.getWindowToken(),
								InputMethodManager.RESULT_UNCHANGED_SHOWN);

					} else {

						// Offline, no geocoding is attempted and the field shows the unavailable
						// message.
						newAddress = null;
						position_filter.setText("Indirizzo non disponibile");

						imm.hideSoftInputFromWindow(
								((Activity) context).getCurrentFocus()
										.getWindowToken(),
								InputMethodManager.RESULT_UNCHANGED_SHOWN);

					}
				}

				else if (keyCode == KeyEvent.KEYCODE_BACK) {

					handled = true;

					imm.hideSoftInputFromWindow(
							((Activity) context).getCurrentFocus()
									.getWindowToken(),
							InputMethodManager.RESULT_UNCHANGED_SHOWN);

					position_filter.clearFocus();

				}

				return handled;

			}
		});

		// A first tap with a device fix makes localize the active ordering, stores the fix in
		// newLocation and orders by distance. Without a fix it only requests one and stays
		// unselected, so another tap is needed. A tap while already selected only refreshes the
		// address text.
		localizzati_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!localizzati_btn.isSelected()) {

					if (mLocationListener.getLastLocation() != null) {

						setElementSelected(false);
						localizzati_btn.setSelected(true);
						if (ck.isConnectingToInternet()) {

							String address = mLocationListener
									.getAddressFromLocation();

							if (address != null) {
								position_filter.setText(address);
								newAddress = null;
							}

						}

						else {

							newAddress = null;
							position_filter.setText("Indirizzo non disponibile");
						}

						newLocation = mLocationListener.getLastLocation();

						if (!text_filter.getText().toString().equals(""))

							getListOrderByDistance(newLocation,
									getFilteredSedi());

						else
							getListOrderByDistance(newLocation, sediList);

						adp_sedi.notifyDataSetChanged();

					}

					else

						mLocationListener.getLocation();

				}

				else {

					if (!ck.isConnectingToInternet())
						position_filter.setText("Indirizzo non disponibile");

					else if (mLocationListener.getLastLocation() != null)

						position_filter.setText(mLocationListener
								.getAddressFromLocation());

				}

				// If no view has focus, getCurrentFocus returns null; the exception that follows
				// is swallowed here and the two clearFocus calls are skipped.
				try {

					imm.hideSoftInputFromWindow(
							((Activity) context).getCurrentFocus()
									.getWindowToken(),
							InputMethodManager.RESULT_UNCHANGED_SHOWN);
					position_filter.clearFocus();
					text_filter.clearFocus();

				} catch (Exception e) {

				}

			}
		});

		// Zeroes every venue's distance. On first selection it then sorts by category name (the
		// filter result when text is set, else sediList) and forgets the distance reference point.
		// Tapping again while selected changes only distances and focus.
		filtro_tipo_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				resetDistanceInList(sediList);

				try {

					imm.hideSoftInputFromWindow(
							((Activity) context).getCurrentFocus()
									.getWindowToken(),
							InputMethodManager.RESULT_UNCHANGED_SHOWN);
					position_filter.clearFocus();
					text_filter.clearFocus();

				} catch (Exception e) {

				}

				if (!filtro_tipo_btn.isSelected()) {

					setElementSelected(false);
					filtro_tipo_btn.setSelected(true);

					if (!text_filter.getText().toString().equals(""))

						Collections.sort(getFilteredSedi(), new TypeSort());

					else
						Collections.sort(sediList, new TypeSort());

					adp_sedi.notifyDataSetChanged();

					position_filter.setText("");

					newLocation = null;
					newAddress = null;

				}

			}
		});

		// Same flow as the type button, sorting by venue name instead.
		filtro_nome_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				resetDistanceInList(sediList);

				try {

					imm.hideSoftInputFromWindow(
							((Activity) context).getCurrentFocus()
									.getWindowToken(),
							InputMethodManager.RESULT_UNCHANGED_SHOWN);
					position_filter.clearFocus();
					text_filter.clearFocus();
				} catch (Exception e) {

				}

				if (!filtro_nome_btn.isSelected()) {

					setElementSelected(false);
					filtro_nome_btn.setSelected(true);

					if (!text_filter.getText().toString().equals(""))

						Collections.sort(getFilteredSedi(), new NameSort());

					else
						Collections.sort(sediList, new NameSort());

					adp_sedi.notifyDataSetChanged();

					position_filter.setText("");

					newLocation = null;
					newAddress = null;

				}

			}
		});

		// Online, a refresh closes the popup, clears the ticked categories and reloads both
		// categories and venues; CaricaSedi's onPostExecute ends the refresh animation. Offline,
		// the animation stops at once.
		list.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				if (ck.isConnectingToInternet()) {

					pop_up_sedi.noShow();
					show_pop_up.setSelected(false);
					categorie_selezionate.clear();
					caricaCategorie();
					caricaSedi();
				}

				else
					list.onRefreshComplete();

			}
		});

		list.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), pauseOnScroll, pauseOnFling));

		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {

				// Position is shifted by one because the pull-to-refresh list puts its header at
				// position 0.
				Sedi selected = adp_sedi.getItem(position - 1);

				setIntentAndStartFromList(selected);

			}
		});

		pop_up_sedi.setOnItemClickListener(new OnPopupItemClickListener() {

			@Override
			public void onItemClick(int itemId) {

				// Item 0 shows every venue again. Any other item toggles its category id in
				// categorie_selezionate, then filteredList is rebuilt category by category: with
				// ticked ids ["3","7"] it holds the category-3 venues followed by the category-7
				// ones. If nothing matches, markers and list fall back to all venues.
				switch (itemId) {

				case 0:

					categorie_selezionate.clear();
					setMarkers(sediList);
					pop_up_sedi.setAllItem();

					filteredList.clear();
					adp_sedi.resetData();
					adp_sedi.notifyDataSetChanged();

					break;

				default:

					pop_up_sedi.setSelectedItem(itemId);

					if (!categorie_selezionate.contains(pop_up_sedi.getItem(
							itemId).getCatId()))
						categorie_selezionate.add(pop_up_sedi.getItem(itemId)
								.getCatId());
					else
						categorie_selezionate.remove(pop_up_sedi.getItem(
								itemId).getCatId());

					filteredList.clear();

					if (sediList.size() > 0) {

						for (int i = 0; i < categorie_selezionate.size(); i++) {

							for (Sedi p : sediList) {

								if (String
										.valueOf(p.getVenueCategoryId())
										.equalsIgnoreCase(
												categorie_selezionate.get(i)
														.toString()))

									filteredList.add(p);
							}
						}

						adp_sedi.filterFromCat(categorie_selezionate);

						if (!filteredList.isEmpty())

							setMarkers(filteredList);

						else {

							setMarkers(sediList);

							adp_sedi.resetData();
							adp_sedi.notifyDataSetChanged();

						}
					} else
						Toast.makeText(context.getApplicationContext(),
								"LISTA VUOTA", Toast.LENGTH_LONG).show();

					break;

				}
			}
		});

		// Categories are loaded first so that cached venues can copy pin ids and icons from
		// catList.
		initCategorie();

		initSedi();

		return v;

	}

	/**
	 * Orders listC in place by distance from locationStart, nearest first, using selection over a
	 * working copy. This costs about n²/2 distance computations. Each venue's distance is stored in
	 * km, rounded up to two decimals. Requires a non-null locationStart and a list that supports
	 * set(). When listC is the adapter's filter result, the visible rows are reordered directly.
	 */
	private void getListOrderByDistance(Location locationStart, List<Sedi> listC) {

		// The working copy shrinks by one entry each pass while listC is overwritten from index 0.
		// Example: distances of 2000 m, 500 m and 1000 m give the order 500, 1000, 2000, and 1234
		// m is stored as 1.24 km after rounding up.
		List<Sedi> list = new ArrayList<Sedi>();
		list.addAll(listC);
		int size = listC.size();

		for (int i = 0; i < size; i++) {

			Sedi minC = null;

			// Starting value larger than any distance between two points on Earth, so the first
			// venue checked becomes the running minimum.
			float minDistance = 1E16F;

			for (Sedi c : list) {

				Location location = new Location("");

				location.setLatitude(c.getLatitude());
				location.setLongitude(c.getLongitude());

				float distance = location.distanceTo(locationStart);

				if (distance < minDistance) {

					minC = c;
					minDistance = distance;
				}
			}

			// minDistance in metri , passaggio in km
			minC.setDistance(new BigDecimal(minDistance / 1000.0).setScale(2,
					BigDecimal.ROUND_UP).doubleValue());

			// Each nearest venue is written at position i and removed from the copy so it is not
			// picked again; listC's size is unchanged.
			listC.set(i, minC);
			list.remove(minC);
		}

	}

	/**
	 * Returns the adapter filter's own result list, so sorting it reorders what the list shows.
	 * The cast requires the adapter's filter to be a SediAdapter.SediFilter.
	 */
	public List<Sedi> getFilteredSedi() {

		// ottengo la lista su cui e' stato eseguito il filtro
		return ((SediAdapter.SediFilter) (adp_sedi.getFilter()))
				.getFilterResult();

	}

	/**
	 * Does nothing until mMap exists. It replaces the map's location source with one that reports
	 * the given coordinates once, when the my-location layer activates it. The my-location dot
	 * therefore shows that point rather than a live fix, and the built-in my-location button is
	 * hidden.
	 */
	private void setMyLocationMap(final Double pLat, final Double pLng) {

		if (mMap != null) {

			mMap.setLocationSource(new LocationSource() {

				private OnLocationChangedListener mListener;

				@Override
				public void deactivate() {
					mListener = null;

				}

				@Override
				public void activate(OnLocationChangedListener listener) {

					mListener = listener;

					if (mListener != null) {

						Location location = new Location("Tu sei qui");

						location.setLatitude(pLat);
						location.setLongitude(pLng);
						location.setAccuracy(100F);

						mListener.onLocationChanged(location);

					}

				}
			});

			mMap.setMyLocationEnabled(true);

			UiSettings uis = mMap.getUiSettings();
			uis.setMyLocationButtonEnabled(false);

		}

	}

	/**
	 * Supplies the whole info-window view for markers made by creaMarker, decoding the fields
	 * packed into each marker's snippet.
	 */
	private class CustomInfoWindowAdapter implements InfoWindowAdapter {

		/**
		 * One view, inflated once and refilled for every marker.
		 */
		private View view;

		/**
		 * Set while getInfoContents hides and re-shows the marker, so the calls this triggers do
		 * not start another re-show.
		 */
		private boolean reshowing = false;

		public CustomInfoWindowAdapter() {

			view = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.custom_info_window, null);

		}

		@Override
		public View getInfoContents(Marker marker) {

			// Info windows are drawn once as a static image. Hiding and re-showing the marker is
			// what makes the map redraw it after the preview bitmap arrives; a bitmap already in
			// memory arrives during that re-show, and re-shows nothing more. The null return is
			// never used by the map, because getInfoWindow already supplies a full view.
			if (marker != null && marker.isInfoWindowShown() && !reshowing) {
				reshowing = true;
				marker.hideInfoWindow();
				marker.showInfoWindow();
				reshowing = false;
			}

			return null;

		}

		/**
		 * Records the marker as lastOpened, fills the shared view from the snippet and starts
		 * loading a picture; the completion callback calls getInfoContents to redraw the window.
		 */
		@Override
		public View getInfoWindow(final Marker marker) {

			lastOpened = marker;

			// Snippet fields in creaMarker's order, separated by '#': name, category name,
			// address, preview URL, category icon URL.
			String[] snippet_data = lastOpened.getSnippet().split("#");

			final String title_txt = snippet_data[0];
			final String category_name = snippet_data[1];
			final String address_txt = snippet_data[2];
			final String photo_preview_url = snippet_data[3];
			final String icon_category = snippet_data[4];

			// SE SONO PRESENTI LA PREVIEW
			// O IN ALTERNATIVA E' STATA POSTA ALMENO L'ICONA DELLA CATEGORIA ,
			// LA CELLA RESTA

			for (int i = 0; i < snippet_data.length; i++)

				System.out.println(snippet_data[i]);

			TextView title = ((TextView) view.findViewById(R.id.txt_title));
			title.setTypeface(Splash.HELVETICA_BOLD);

			TextView category = ((TextView) view
					.findViewById(R.id.txt_category_name));
			category.setTypeface(Splash.HELVETICA_REGULAR);

			TextView address = ((TextView) view.findViewById(R.id.address));
			address.setTypeface(Splash.HELVETICA_REGULAR);

			ImageView photo = ((ImageView) view.findViewById(R.id.preview));

			title.setText(title_txt);

			category.setVisibility(View.VISIBLE);
			// Concatenating a null into the snippet yields the text null, so that string counts as
			// missing along with the empty string. INVISIBLE keeps the row's space in the layout.
			if (category_name != null

					&& !category_name.equalsIgnoreCase("")

					&& !category_name.equalsIgnoreCase("null"))

				category.setText("(" + category_name + ")");

			else
				category.setVisibility(View.INVISIBLE);

			address.setVisibility(View.VISIBLE);
			if (address_txt != null

					&& !address_txt.equalsIgnoreCase("")

					&& !address_txt.equalsIgnoreCase("null"))

				address.setText(address_txt);

			else
				address.setVisibility(View.INVISIBLE);

			// The venue preview is shown when present, otherwise the category icon.
			if (photo_preview_url != null

					&& !photo_preview_url.equalsIgnoreCase("")

					&& !photo_preview_url.equalsIgnoreCase("null"))

				ImageLoader.getInstance().displayImage(photo_preview_url,
						photo, options, new SimpleImageLoadingListener() {

							@Override
							public void onLoadingComplete(String imageUri,
									View view, final Bitmap loadedImage) {

								super.onLoadingComplete(imageUri, view,
										loadedImage);

								// The picture loads asynchronously; calling getInfoContents makes
								// the map redraw the window with it.
								getInfoContents(marker);

							}

						});

			else

				ImageLoader.getInstance().displayImage(icon_category, photo,
						options, new SimpleImageLoadingListener() {

							@Override
							public void onLoadingComplete(String imageUri,
									View view, final Bitmap loadedImage) {

								super.onLoadingComplete(imageUri, view,
										loadedImage);

								getInfoContents(marker);

							}

						});

			return view;

		}

	}

	/**
	 * Sets every venue's distance to 0.0; used before orderings that do not depend on distance.
	 */
	public void resetDistanceInList(List<Sedi> pList) {

		for (Sedi c : pList)

			c.setDistance(0.0);

	}

	/**
	 * Sets the selected state of all five ordering controls together. Callers pass false and then
	 * select one, so at most one ordering is marked active. Also drops focus from the text field.
	 */
	private void setElementSelected(boolean isSelected) {

		position_filter.setSelected(isSelected);
		localizzati_btn.setSelected(isSelected);
		filtro_tipo_btn.setSelected(isSelected);
		filtro_nome_btn.setSelected(isSelected);
		text_filter.setSelected(isSelected);

		text_filter.clearFocus();

	}

	/**
	 * The marker title carries the venue id set in creaMarker. The venue with that id is looked up
	 * in sediList (the last match if ids repeat) and sent to SediDetailActivity as "sede_item";
	 * the extra is null if no venue matches.
	 */
	private void setIntentAndStartFromMarker(Context pContext,
			Marker pSelectedMarker) {

		Sedi sede_selezionata = null;

		for (Sedi pSede : sediList) {

			if (pSede.getId().equalsIgnoreCase(pSelectedMarker.getTitle()))
				sede_selezionata = pSede;

		}

		Intent intent = new Intent(pContext, SediDetailActivity.class);
		intent.putExtra("sede_item", sede_selezionata);
		startActivity(intent);

	}

	/**
	 * Opens SediDetailActivity for a list row, passing the venue under the same "sede_item" key as
	 * the marker path.
	 */
	private void setIntentAndStartFromList(Sedi pSede) {

		Intent intent = new Intent(context.getApplicationContext(),
				SediDetailActivity.class);
		intent.putExtra("sede_item", pSede);
		startActivity(intent);

	}

	/**
	 * Cached categories are parsed first so the popup is filled even offline; when online, a
	 * server fetch follows and overwrites the cache. With no cache and no connection, nothing is
	 * loaded.
	 */
	public void initCategorie() {

		File f = new File(context.getApplicationContext().getFilesDir() + "/"
				+ getResources().getString(R.string.app_name) + "/"
				+ "sedi_cache" + "/" + "cat.json");

		if (!f.exists()) {

			if (ck.isConnectingToInternet())

				caricaCategorie();

		}

		else if (f.exists()) {

			categorieLocalParsing();

			if (ck.isConnectingToInternet())
				caricaCategorie();

		}

	}

	/**
	 * Same pattern for venues: cache first, then a server refresh if online. Cached venues match
	 * against catList, so initCategorie must run before this.
	 */
	public void initSedi() {

		File f = new File(context.getApplicationContext().getFilesDir() + "/"
				+ getResources().getString(R.string.app_name) + "/"
				+ "sedi_cache" + "/" + "sedi.json");

		if (!f.exists()) {

			if (ck.isConnectingToInternet())

				caricaSedi();

		}

		else if (f.exists()) {

			sediLocalParsing();

			if (ck.isConnectingToInternet())
				caricaSedi();

		}

	}

	/************************ CATEGORIE ****************************/

	public void caricaCategorie() {

		// A new task is created on each call because an AsyncTask instance can run only once; the
		// string argument is not used.
		cat_load_task = new CaricaCategorie();
		cat_load_task.execute("");

	}

	public void caricaSedi() {

		sedi_load_task = new CaricaSedi();
		sedi_load_task.execute("");

	}

	/*
	 * AsyncTask che carica le categorie dal Server. *
	 */

	class CaricaCategorie extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread show the progress bar
		 * */

		@Override
		protected void onPreExecute() {
			// While categories load, the popup button is hidden and the small spinner takes its
			// place.
			super.onPreExecute();

			show_pop_up.setVisibility(View.INVISIBLE);

			pb_cat.setVisibility(View.VISIBLE);

		}

		/**
		 * getting all categories from url
		 * */
		@Override
		protected String doInBackground(String... args) {

			// Runs on a worker thread; results come back through cat_json, catList and no_cat, not
			// through the return value.
			categorieServerParsing();

			return null;
		}

		/**
		 * After completing background task hide the progress bar
		 * **/

		@Override
		protected void onPostExecute(String file_url) {

			pb_cat.setVisibility(View.GONE);

			show_pop_up.setVisibility(View.VISIBLE);

			// Results are applied only while the fragment is attached, since getResources and the
			// views need an attached fragment.
			if (isAdded()) {

				// errore leaves the popup and the cache as they were. lista_vuota empties the
				// popup, disables it and caches the marker text, so the next start knows there are
				// no categories.
				if (cat_json.equalsIgnoreCase("errore"))

					Toast.makeText(context.getApplicationContext(),
							"Impossibile contattare il server",
							Toast.LENGTH_SHORT).show();

				else if (cat_json.equalsIgnoreCase("lista_vuota")) {

					pop_up_sedi.removeAll();

					no_cat = true;

					fm.writeToFile(
							"lista_vuota",
							context.getApplicationContext().getFilesDir()
									+ "/"
									+ getResources().getString(
											R.string.app_name)
									+ "/" + "sedi_cache" + "/", "cat.json");

				} else if (cat_json.equalsIgnoreCase("errore")
						|| cat_json.equalsIgnoreCase("lista_vuota"))
					return;

				else {

					// The popup is rebuilt from catList. Item 0 is the all-venues entry, and the
					// category at index k-1 gets item id k, matching the ids onItemClick receives.
					// The raw JSON then replaces the cache.
					pop_up_sedi.removeAll();

					all = new PopupSediItem(0, "TUTTE LE SEDI", "", 0, "",
							false);

					pop_up_sedi.addItem(all);
					pop_up_sedi.setAllItem();

					for (int xx = 0; xx < catList.size(); xx++) {

						PopupSediItem pi = new PopupSediItem(xx + 1, catList
								.get(xx).getName(), catList.get(xx)
								.getIconUrl(), catList.get(xx).getPinId(),
								catList.get(xx).getId(), false);

						pop_up_sedi.addItem(pi);

					}

					no_cat = false;

					fm.writeToFile(cat_json, context.getApplicationContext()
							.getFilesDir()
							+ "/"
							+ getResources().getString(R.string.app_name)
							+ "/" + "sedi_cache" + "/", "cat.json");

				}

			}

		}
	}

	/***************************************************** SEDI ****/

	/*
	 * AsyncTask che carica le sedi . *
	 */

	class CaricaSedi extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread show the progress bar
		 * */

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The full-screen spinner appears only when the list is empty, so cached venues stay
			// visible during a refresh.
			if (adp_sedi.isEmpty())

				pb.setVisibility(View.VISIBLE);

		}

		/**
		 * getting all venues from url
		 * */
		@Override
		protected String doInBackground(String... args) {

			sediServerParsing();

			return null;

		}

		/**
		 * After completing background task hide the progress bar
		 * **/

		@Override
		protected void onPostExecute(String file_url) {

			if (isAdded()) {

				if (pb.getVisibility() == View.VISIBLE) {

					pb.setVisibility(View.GONE);

				}

				// errore keeps the current venues and cache; only the refresh animation stops and
				// a toast appears.
				if (sedi_json.equalsIgnoreCase("errore")) {

					list.onRefreshComplete();

					Toast.makeText(context.getApplicationContext(),
							"Impossibile contattare il server",
							Toast.LENGTH_SHORT).show();

				}

				else if (sedi_json.equalsIgnoreCase("lista_vuota")) {

					// serverList was set to a new empty list, so this empties the displayed
					// venues; the empty message is shown and the marker text is cached.
					sediList.clear();
					sediList.addAll(serverList);
					adp_sedi.notifyDataSetChanged();

					if (!no_elem.isShown()) {

						no_elem.setVisibility(View.VISIBLE);

					}

					// Header subtitle: weekday, day, month, year and 24-hour time followed by the
					// AM/PM marker, in the default time zone.
					SimpleDateFormat dateFormatter = new SimpleDateFormat(
							"EEE d MMM , yyyy HH:mm:ss a");
					dateFormatter.setLenient(false);
					dateFormatter.setTimeZone(TimeZone.getDefault());

					sub_header.setText(dateFormatter.format(new Date()));

					/* updating listview -> stoppiamo la progressbar */

					list.onRefreshComplete();

					fm.writeToFile(
							"lista_vuota",
							context.getApplicationContext().getFilesDir()
									+ "/"
									+ getResources().getString(
											R.string.app_name)
									+ "/" + "sedi_cache" + "/", "sedi.json");

				}

				else if (sedi_json.equalsIgnoreCase("errore")
						|| sedi_json.equalsIgnoreCase("lista_vuota"))
					return;

				else {

					if (no_elem.isShown()) {

						no_elem.setVisibility(View.GONE);

					}

					// Contents are copied into sediList rather than assigning serverList, because
					// the adapter holds the sediList instance.
					sediList.clear();
					sediList.addAll(serverList);
					adp_sedi.notifyDataSetChanged();

					SimpleDateFormat dateFormatter = new SimpleDateFormat(
							"EEE d MMM , yyyy HH:mm:ss a");
					dateFormatter.setLenient(false);
					dateFormatter.setTimeZone(TimeZone.getDefault());

					sub_header.setText(dateFormatter.format(new Date()));

					/* updating listview */
					list.onRefreshComplete();

					adp_sedi.notifyDataSetChanged();

					fm.writeToFile(sedi_json, context.getApplicationContext()
							.getFilesDir()
							+ "/"
							+ getResources().getString(R.string.app_name)
							+ "/" + "sedi_cache" + "/", "sedi.json");

					// Filters and orderings are cleared because the new list replaces the order
					// they produced.
					resetFilter();

					// mMap is still null if onResume has not set up the map. The exception is
					// caught and printed, and markers are drawn on the next switch to the map.
					try {
						mMap.clear();
						setMarkers(sediList);
					} catch (Exception e) {

						e.printStackTrace();

					}

				}
			} else {

				return;

			}

		}
	}

	/**
	 * Reads cat.json from the cache. Unless it is missing or holds the lista_vuota marker, it
	 * rebuilds catList and adds popup items with the same layout the server path uses.
	 */
	public void categorieLocalParsing() {

		cat_json = fm.readFromFile(new File(context.getApplicationContext()
				.getFilesDir()
				+ "/"
				+ getResources().getString(R.string.app_name)
				+ "/"
				+ "sedi_cache" + "/" + "cat.json"));

		// A missing file or the "lista_vuota" marker means no categories, which disables the
		// category popup.
		if (cat_json != null && !cat_json.equalsIgnoreCase("lista_vuota")) {

			try {

				ris_cat = new JSONArray(cat_json);

				if (ris_cat != null) {

					// Cleared first, so a view created again reads the cache once.
					catList.clear();

					for (int i = 0; i < ris_cat.length(); i++) {

						JSONObject nw = ris_cat.getJSONObject(i);

						// A missing key makes getString or getInt throw JSONException, which ends
						// the loop; entries already added stay in catList.
						id = nw.getString(TAG_CAT_ID);

						name = nw.getString(TAG_CAT_NAME);

						icon_url = nw.getString(TAG_CAT_ICON_URL);

						pin_id = nw.getInt(TAG_CAT_PIN_ID);

						categoria = new Sedi_Category();

						categoria.setId(id);

						categoria.setName(name);

						categoria.setIconUrl("http://www.cityguide.example" + icon_url);

						categoria.setPinId(pin_id);

						categoria.setStatus(false);

						catList.add(i, categoria);

					}

					all = new PopupSediItem(0, "TUTTE LE SEDI", "", 0, "", false);

					pop_up_sedi.addItem(all);
					pop_up_sedi.setAllItem();

					for (int xx = 0; xx < catList.size(); xx++) {

						PopupSediItem pi = new PopupSediItem(xx + 1, catList.get(xx)
								.getName(), catList.get(xx).getIconUrl(),
								catList.get(xx).getPinId(), catList.get(xx)
										.getId(), false);

						pop_up_sedi.addItem(pi);

					}

					no_cat = false;

				}

				else {

					Log.d("cat_sedi_list : ", "null");

				}

			} catch (JSONException e) {

				e.printStackTrace();

			}

		}

		else {

			// No cache, or the lista_vuota marker: the popup button is disabled.
			no_cat = true;

			return;

		}

	}

	/**
	 * Reads sedi.json from the cache into sediList, one Sedi per entry, prefixing relative photo
	 * paths with the server host. A missing cache or the lista_vuota marker shows the empty
	 * message instead.
	 */
	public void sediLocalParsing() {

		sedi_json = fm.readFromFile(new File(context.getApplicationContext()
				.getFilesDir()
				+ "/"
				+ getResources().getString(R.string.app_name)
				+ "/"
				+ "sedi_cache" + "/" + "sedi.json"));

		if (sedi_json != null && !sedi_json.equalsIgnoreCase("lista_vuota")) {

			try {

				ris_sedi = new JSONArray(sedi_json);

				if (ris_sedi != null) {

					// sediList is cleared before parsing, so a JSON error partway through leaves
					// only the entries read so far.
					sediList.clear();

					for (int i = 0; i < ris_sedi.length(); i++) {

						JSONObject nw = ris_sedi.getJSONObject(i);

						id_sede = nw.getString(TAG_SEDE_ID);

						address = nw.getString(TAG_SEDE_ADDRESS);

						description = nw.getString(TAG_SEDE_DESCRIPTION);

						name_sede = nw.getString(TAG_SEDE_NAME);

						venue_category_name = nw
								.getString(TAG_SEDE_VENUE_CATEGORY_NAME);

						ArrayList<String> emails = new ArrayList<String>();

						JSONArray em_array = nw
								.getJSONArray(TAG_SEDE_ARRAY_EMAIL);

						for (int z = 0; z < em_array.length(); z++) {

							emails.add(em_array.getString(z));

						}

						ArrayList<String> phones = new ArrayList<String>();

						JSONArray ph_array = nw
								.getJSONArray(TAG_SEDE_ARRAY_PHONES);

						for (int f = 0; f < ph_array.length(); f++) {

							phones.add(ph_array.getString(f));

						}

						ArrayList<String> notes = new ArrayList<String>();

						JSONArray nt_array = nw
								.getJSONArray(TAG_SEDE_ARRAY_NOTES);

						for (int y = 0; y < nt_array.length(); y++) {

							notes.add(nt_array.getString(y));

						}

						photo_preview_url = nw
								.getString(TAG_SEDE_PHOTO_PREVIEW_URL);

						photo_url = nw.getString(TAG_SEDE_PHOTO_URL);

						// Coordinates arrive as JSON strings and are parsed to Float.
						latitude = Float.parseFloat(nw
								.getString(TAG_SEDE_LATITUDE));
						longitude = Float.parseFloat(nw
								.getString(TAG_SEDE_LONGITUDE));

						venue_category_id = nw
								.getInt(TAG_SEDE_VENUE_CATEGORY_ID);

						sede = new Sedi();

						sede.setId(id_sede);

						sede.setAddress(address);

						sede.setDescription(description);

						sede.setName(name_sede);

						sede.setVenueCategoryName(venue_category_name);

						sede.setEmails(emails);

						sede.setPhones(phones);

						sede.setNotes(notes);

						sede.setPhotoPreviewUrl("http://www.cityguide.example"
								+ photo_preview_url);

						sede.setPhotoUrl("http://www.cityguide.example"
								+ photo_url);

						sede.setLatitude(latitude);

						sede.setLongitude(longitude);

						sede.setVenueCategoryId(venue_category_id);

						// Pin id and category icon come from the category with the same id,
						// compared as strings; if none matches, they keep whatever Sedi starts
						// them with.
						for (Sedi_Category c : catList) {

							if (String.valueOf(sede.getVenueCategoryId())
									.equalsIgnoreCase(c.getId().toString())) {

								sede.setPinId(c.getPinId());

								sede.setCatIconUrl(c.getIconUrl());

							}

						}

						sediList.add(i, sede);

					}

				}

				else {

					Log.d("sedi_list : ", "null");

				}

			} catch (JSONException e) {

				e.printStackTrace();

			}

		}

		else {

			no_elem.setVisibility(View.VISIBLE);

			return;

		}

	}

	/**
	 * Fetches categories on the worker thread and leaves a status in cat_json. It is errore for no
	 * response or bad JSON, and lista_vuota for a body of three characters or fewer, such as "[]".
	 * Otherwise it keeps the raw JSON and catList is rebuilt.
	 */
	public void categorieServerParsing() {

		jsonParser_cat.resetParser();
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// getting JSON string from URL
		cat_json = jsonParser_cat.makeHttpRequest(
				"http://www.cityguide.example/api/v1/APP_ID_PLACEHOLDER/"
						+ "venue_categories", "GET", params);

		if (cat_json != null && !cat_json.equalsIgnoreCase("errore")) {

			if (cat_json.length() > 3) {

				Log.d("cat_list JSON: ", "> " + cat_json);

				try {

					ris_cat = new JSONArray(cat_json);

					if (ris_cat != null) {

						catList.clear();

						for (int i = 0; i < ris_cat.length(); i++) {

							JSONObject nw = ris_cat.getJSONObject(i);

							id = nw.getString(TAG_CAT_ID);

							name = nw.getString(TAG_CAT_NAME);

							icon_url = nw.getString(TAG_CAT_ICON_URL);

							pin_id = nw.getInt(TAG_CAT_PIN_ID);

							categoria = new Sedi_Category();

							categoria.setId(id);

							categoria.setName(name);

							categoria.setIconUrl("http://www.cityguide.example"
									+ icon_url);

							categoria.setPinId(pin_id);

							categoria.setStatus(false);

							catList.add(i, categoria);

							no_cat = false;

						}

					}

					else {

						Log.d("cat_LIST : ", "null");

						cat_json = "errore";

					}

				} catch (JSONException e) {

					e.printStackTrace();

					cat_json = "errore";

				}

			} else {

				cat_json = "lista_vuota";

				catList.clear();

				no_cat = true;

			}

		}

		else
			cat_json = "errore";

	}

	/**
	 * Same status scheme as categorieServerParsing, but venues go into serverList, so sediList is
	 * not touched off the UI thread.
	 */
	public void sediServerParsing() {

		jsonParser_sedi.resetParser();
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// getting JSON string from URL
		sedi_json = jsonParser_sedi.makeHttpRequest(
				"http://www.cityguide.example/api/v1/APP_ID_PLACEHOLDER/"
						+ "venues", "GET", params);

		if (sedi_json != null && !sedi_json.equalsIgnoreCase("errore")) {

			if (sedi_json.length() > 3) {

				Log.d("sedi_list JSON: ", "> " + sedi_json);

				try {

					ris_sedi = new JSONArray(sedi_json);

					if (ris_sedi != null) {

						// A fresh list: onPostExecute copies it into the adapter's list right
						// before notifyDataSetChanged.
						serverList = new ArrayList<Sedi>();

						for (int i = 0; i < ris_sedi.length(); i++) {

							JSONObject nw = ris_sedi.getJSONObject(i);

							id_sede = nw.getString(TAG_SEDE_ID);
							address = nw.getString(TAG_SEDE_ADDRESS);
							description = nw.getString(TAG_SEDE_DESCRIPTION);
							name_sede = nw.getString(TAG_SEDE_NAME);
							venue_category_name = nw
									.getString(TAG_SEDE_VENUE_CATEGORY_NAME);

							ArrayList<String> emails = new ArrayList<String>();

							JSONArray em_array = nw
									.getJSONArray(TAG_SEDE_ARRAY_EMAIL);

							for (int z = 0; z < em_array.length(); z++) {

								emails.add(em_array.getString(z));

							}

							ArrayList<String> phones = new ArrayList<String>();

							JSONArray ph_array = nw
									.getJSONArray(TAG_SEDE_ARRAY_PHONES);

							for (int f = 0; f < ph_array.length(); f++) {

								phones.add(ph_array.getString(f));

							}

							ArrayList<String> notes = new ArrayList<String>();

							JSONArray nt_array = nw
									.getJSONArray(TAG_SEDE_ARRAY_NOTES);

							for (int y = 0; y < nt_array.length(); y++) {

								notes.add(nt_array.getString(y));

							}

							photo_preview_url = nw
									.getString(TAG_SEDE_PHOTO_PREVIEW_URL);

							photo_url = nw.getString(TAG_SEDE_PHOTO_URL);

							latitude = Float.parseFloat(nw
									.getString(TAG_SEDE_LATITUDE));
							longitude = Float.parseFloat(nw
									.getString(TAG_SEDE_LONGITUDE));

							venue_category_id = nw
									.getInt(TAG_SEDE_VENUE_CATEGORY_ID);

							sede = new Sedi();

							sede.setId(id_sede);

							sede.setAddress(address);

							sede.setDescription(description);

							sede.setName(name_sede);

							sede.setVenueCategoryName(venue_category_name);

							sede.setEmails(emails);

							sede.setPhones(phones);

							sede.setNotes(notes);

							sede.setPhotoPreviewUrl("http://www.cityguide.example"
									+ photo_preview_url);

							sede.setPhotoUrl("http://www.cityguide.example"
									+ photo_url);

							sede.setLatitude(latitude);

							sede.setLongitude(longitude);

							sede.setVenueCategoryId(venue_category_id);

							for (Sedi_Category c : catList) {

								if (String.valueOf(sede.getVenueCategoryId())
										.equalsIgnoreCase(c.getId().toString())) {

									sede.setPinId(c.getPinId());

									sede.setCatIconUrl(c.getIconUrl());

								}

							}

							serverList.add(i, sede);

						}

					}

					else {

						Log.d("sedi_LIST : ", "null");

						sedi_json = "errore";

					}

				} catch (JSONException e) {

					e.printStackTrace();

					sedi_json = "errore";

				}

			} else {

				sedi_json = "lista_vuota";
				// An empty serverList, so onPostExecute's copy empties the displayed venues.
				serverList = new ArrayList<Sedi>();

			}

		}

		else
			sedi_json = "errore";

	}

	public void onDestroy() {

		super.onDestroy();

	}

	/**
	 * The map is set up here, once the child map fragment exists. Failures such as missing Play
	 * services or a null map are printed and leave mMap null on the first run; marker and location
	 * code check mMap before use.
	 */
	@Override
	public void onResume() {
		super.onResume();

		try {

			setMap();

			// Gestures stay on while the zoom buttons are hidden.
			UiSettings uis = mMap.getUiSettings();

			uis.setAllGesturesEnabled(true);

			uis.setZoomControlsEnabled(false);

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	/**
	 * Clears every ordering selection, zeroes distances, empties both search fields and hides the
	 * search bar if it is showing. Emptying text_filter also runs its TextWatcher, which resets
	 * the adapter filter.
	 */
	public void resetFilter() {

		setElementSelected(false);

		resetDistanceInList(sediList);

		text_filter.setText("");

		position_filter.setText("");

		if (search_bar.isShown()) {
			search_bar.setVisibility(View.GONE);

			show_search_bar.setSelected(false);
		}

	}

	/**
	 * Orders venues by name with String.compareTo, which is case-sensitive: "Zoo" sorts before
	 * "abc" because uppercase letters come first.
	 */
	public class NameSort implements Comparator {

		@Override
		public int compare(Object o1, Object o2) {

			Sedi p1 = (Sedi) o1;
			Sedi p2 = (Sedi) o2;

			return p1.getName().compareTo(p2.getName());

		}
	}

	/**
	 * Orders venues by category name, case-sensitive in the same way.
	 */
	public class TypeSort implements Comparator {

		@Override
		public int compare(Object o1, Object o2) {

			Sedi p1 = (Sedi) o1;
			Sedi p2 = (Sedi) o2;

			return p1.getVenueCategoryName().compareTo(
					p2.getVenueCategoryName());

		}
	}

	/**
	 * Obtains the map from the child SupportMapFragment once and keeps it; the listeners and the
	 * info-window adapter are installed again on every call.
	 */
	private void setMap() throws GooglePlayServicesNotAvailableException {

		MapsInitializer.initialize(context.getApplicationContext());

		if (mMap == null) {

			mMap = fragment.getMap();

			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		}

		// Returning true stops the map's default handling, so this listener alone opens and closes
		// info windows. A click on the open marker closes it; a click on another marker closes the
		// old window and opens the new one.
		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {

				if (lastOpened != null) {

					// hide the open info window; a second click on the same
					// marker only closes it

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

		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

		// Tapping an info window opens the venue's detail screen.
		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {

				setIntentAndStartFromMarker(context, marker);

			}
		});

	}

	/**
	 * Clears everything on the map, then adds one marker per venue; without a map it does nothing.
	 */
	private void setMarkers(List<Sedi> pFilteredList) {

		if (mMap != null) {

			mMap.clear();

			for (int i = 0; i < pFilteredList.size(); i++) {

				creaMarker(pFilteredList.get(i));

			}

		}

	}

	/**
	 * Pin ids 1 to 5 select their own drawables; any other value gets the default pin.
	 */
	private void creaMarker(Sedi e) {

		int resource;

		switch (e.getPinId()) {

		case 1:
			resource = R.drawable.sedi_t1_pin_2_mappa;
			break;

		case 2:
			resource = R.drawable.sedi_t1_pin_6_mappa;
			break;

		case 3:
			resource = R.drawable.sedi_t1_pin_1_mappa;
			break;

		case 4:
			resource = R.drawable.sedi_t1_pin_5_mappa;
			break;

		case 5:
			resource = R.drawable.sedi_t1_pin_4_mappa;
			break;

		default:
			resource = R.drawable.sedi_t1_pin_3_mappa;
			break;
		}

		// Anchor (0.5, 1) puts the bottom centre of the pin on the venue. The title carries the
		// venue id for setIntentAndStartFromMarker, and the snippet packs five '#'-separated
		// fields for getInfoWindow.
		mMap.addMarker(new MarkerOptions().anchor(0.5f, 1)
				.position(
						new LatLng(e.getLatitude().floatValue(), e
								.getLongitude().floatValue()))
				.title(e.getId())
				.snippet(
						e.getName() + "#" + e.getVenueCategoryName() + "#"
								+ e.getAddress() + "#" + e.getPhotoPreviewUrl()
								+ "#" + e.getCatIconUrl())
				.icon(BitmapDescriptorFactory.fromResource(resource)));

	}

}
