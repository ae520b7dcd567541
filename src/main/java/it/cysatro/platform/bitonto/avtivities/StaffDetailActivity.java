/*
 * Shows one staff member's detail screen from a Lawyer passed in the launching intent: role, name,
 * description and photo, an optional CV row, and one tappable row per email address and phone
 * number, all placed in an expandable panel. Tapping the CV row opens a cached PDF in
 * MuPDFActivity or, when online, starts a DownloadDoc task. The task streams the file into a
 * DocsTemp folder, reports percent progress to a bar, and in onPostExecute moves the file to the
 * Docs folder only if its length matches the server's content length. The static stiamo_scaricando
 * flag and the ViewSwitcher are shared between the click handlers and the task: the flag blocks a
 * second tap while a download runs, and the switcher flips to the progress view on start and back
 * on finish or cancel. resolveInside keeps each file name taken from the model inside its target
 * folder.
 */
package it.cysatro.platform.bitonto.avtivities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.cysatro.platform.bitonto.R;
import it.cysatro.platform.bitonto.models.Lawyer;
import it.cysatro.platform.bitonto.utils.ConnectionChecker;
import it.cysatro.platform.bitonto.utils.FileManager;
import it.cysatro.platform.bitonto.widgets.AutoScrollingTextView;
import it.cysatro.platform.bitonto.widgets.ExpandablePanel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class StaffDetailActivity extends ActionBarActivity {

	ImageView detail_photo;
	ImageView tasto_estensione;
	LinearLayout value;
	LinearLayout exp_container;
	TextView name;
	TextView descrizione;
	DownloadDoc download_dock_task;
	AutoScrollingTextView rule;
	AutoScrollingTextView dwn_doc_title;
	ImageView cechk;
	FileManager fm;
	/**
	 * Holds this activity so the anonymous listeners and the inner task can reach the application
	 * context and show toasts.
	 */
	Context ctx = this;
	ImageView cancel;
	ProgressBar dwn_bar;
	ViewSwitcher ws;

	/**
	 * Static, so it is shared by every instance of this activity; it is set true when a download
	 * starts and false when it ends or is cancelled, and the CV click handler ignores taps while
	 * it is true.
	 */
	public static boolean stiamo_scaricando = false;
	ConnectionChecker ck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.staff_detail_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setCustomView(R.layout.ab_download_form);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		fm = new FileManager();
		ck = new ConnectionChecker(this);
		// Photo options: reset the view before loading, cache in memory and on disk, keep the
		// original size and fade the image in over 600 ms.
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.NONE)
				.displayer(new FadeInBitmapDisplayer(600)).build();

		rule = (AutoScrollingTextView) findViewById(R.id.rule_label);
		rule.setTypeface(Splash.HELVETICA_REGULAR);

		name = (TextView) findViewById(R.id.name_dipendente);
		name.setTypeface(Splash.HELVETICA_BOLD);

		descrizione = (TextView) findViewById(R.id.description);
		descrizione.setTypeface(Splash.HELVETICA_REGULAR);

		detail_photo = (ImageView) findViewById(R.id.detail_photo);

		exp_container = (LinearLayout) findViewById(R.id.value);

		// The launching intent must carry a serializable Lawyer under "lawyer_item"; every later
		// step reads from it.
		lawyer = (Lawyer) getIntent().getSerializableExtra("lawyer_item");

		rule.setText(lawyer.getRole());
		name.setText(lawyer.getName());
		descrizione.setText(lawyer.getDescription());

		ImageLoader.getInstance().displayImage(lawyer.getPhotoUrl(),
				detail_photo, options);

		// group holder del curriculum
		if (!lawyer.getCVFileName().equalsIgnoreCase("missing.png")) {

			// The CV row is only built when the CV file name is not "missing.png" (case ignored);
			// otherwise the panel holds just the contact rows.
			LayoutInflater mLInf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = mLInf.inflate(R.layout.staff_curriculum_item, null);
			ws = (ViewSwitcher) v.findViewById(R.id.ViewSwitcher1);

			TextView size = (TextView) v.findViewById(R.id.cv_size);
			cechk = (ImageView) v.findViewById(R.id.cecchk_doc);
			dwn_doc_title = (AutoScrollingTextView) v
					.findViewById(R.id.titolo_doc_dwn);
			cancel = (ImageView) v.findViewById(R.id.canc_dwn);
			// Cancelling resets the UI here because an AsyncTask cancelled before it finishes does
			// not run onPostExecute, so the reset at its end would not happen.
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					download_dock_task.cancel(true);
					stiamo_scaricando = false;
					dwn_bar.setProgress(0);
					ws.showPrevious();
				}
			});
			dwn_bar = (ProgressBar) v.findViewById(R.id.progressBar1);

			// This is the same Docs path that onPostExecute moves finished downloads into, so an
			// existing file here means the CV was fully downloaded before.
			final File cvFile = new File(ctx.getApplicationContext().getFilesDir()
					+ "/" + getResources().getString(R.string.app_name)
					+ "/staff_cache/Docs/" + lawyer.getCVFileName());

			if (cvFile.exists()) {
				cechk.setVisibility(View.VISIBLE);
			} else {
				cechk.setVisibility(View.GONE);
			}
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Taps are ignored while any download is running; otherwise an existing file
					// opens in the viewer, a missing one is downloaded when online, and with no
					// connection a toast is shown.
					if (!stiamo_scaricando) {

						if (cvFile.exists()) {
							Uri u = Uri.fromFile(cvFile);
							if (u != null) {
								Intent intent = new Intent(getApplicationContext(),
										MuPDFActivity.class);
								intent.setAction(Intent.ACTION_VIEW);
								intent.setData(u);
								startActivity(intent);
							}
						} else if (ck.isConnectingToInternet()) {
							// Switches to the progress view before starting; onPostExecute or the
							// cancel button switches back.
							ws.showNext();
							dwn_doc_title.setText(lawyer.getCVFileName());

							download_dock_task = new DownloadDoc(lawyer);
							stiamo_scaricando = true;
							download_dock_task.execute(lawyer.getCVurl());
						} else {
							Toast.makeText(ctx.getApplicationContext(),
									"Connessione internet non disponibile...",
									Toast.LENGTH_SHORT).show();
						}
					}

				}
			});

			// getCVsize must be a numeric string or parseDouble throws; the value is divided by
			// 1024 and truncated to two decimals, so "1500" gives 1.46484375, times 100 floored is
			// 146, shown as "(1.46Mb)".
			Double sizeMB = Double.parseDouble(lawyer.getCVsize());

			sizeMB = Math.floor(sizeMB / 1024 * 100) / 100;

			size.setText("(" + sizeMB.toString() + "Mb)");
			exp_container.addView(v);
		}
		// group holder dei contatti degli avvocati
		// email
		if (lawyer.getEmails().size() != 0) {
			// One row per email address; each row's listener reads the address back from its own
			// text view.
			for (int i = 0; i < lawyer.getEmails().size(); i++) {

				LayoutInflater mLInf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View emailRow = mLInf.inflate(R.layout.staff_contact_detail_row_,
						null);
				final AutoScrollingTextView txt_contact = (AutoScrollingTextView) emailRow
						.findViewById(R.id.txt_contact);
				ImageView type = (ImageView) emailRow.findViewById(R.id.type_contact);
				type.setImageResource(R.drawable.dett_staff_t1_mail_staff);
				txt_contact.setText(lawyer.getEmails().get(i));
				txt_contact.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String em = txt_contact.getText().toString();
						// ACTION_SEND with the message/rfc822 type and the address in EXTRA_EMAIL;
						// the chooser lets the user pick a mail app, and ActivityNotFoundException
						// shows a toast when no app can handle it.
						Intent mailIntent = new Intent(Intent.ACTION_SEND);
						mailIntent.setType("message/rfc822");
						mailIntent.putExtra(Intent.EXTRA_EMAIL,
								new String[] { em });
						try {
							startActivity(Intent.createChooser(mailIntent,
									"Invia email con :"));
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(
									ctx.getApplicationContext(),
									"Non è stata rilevata nessuna applicazione installata per poter completare l'opreazione.",
									Toast.LENGTH_LONG).show();
						}
					}
				});

				exp_container.addView(emailRow);
			}
		}

		if (lawyer.getPhones().size() != 0) {
			for (int p = 0; p < lawyer.getPhones().size(); p++) {

				LayoutInflater mLInf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View phoneRow = mLInf.inflate(R.layout.staff_contact_detail_row_,
						null);
				final AutoScrollingTextView txt_contact = (AutoScrollingTextView) phoneRow
						.findViewById(R.id.txt_contact);
				ImageView type = (ImageView) phoneRow.findViewById(R.id.type_contact);
				type.setImageResource(R.drawable.dett_staff_t1_tel_staff);
				txt_contact.setText(lawyer.getPhones().get(p));

				txt_contact.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							String number = txt_contact.getText().toString();
							// ACTION_DIAL only opens the dialer with the number filled in; it does
							// not place the call.
							Intent intent = new Intent(Intent.ACTION_DIAL);
							intent.setData(Uri.parse("tel:" + number));
							startActivity(intent);
						} catch (ActivityNotFoundException activityException) {
							Toast.makeText(
									ctx.getApplicationContext(),
									"Il dispositivo non è predisposto per effettuare chiamate",
									Toast.LENGTH_SHORT).show();
						}
					}
				});

				exp_container.addView(phoneRow);
			}
		}
		// comando per la gestione del panel
		final ExpandablePanel panel = (ExpandablePanel) findViewById(R.id.expandablePanel);
		// The handle is marked selected on expand and unselected on collapse so its drawable can
		// reflect the state.
		panel.setOnExpandListener(new ExpandablePanel.OnExpandListener() {

			@Override
			public void onCollapse(View handle, View content) {
				((ImageView) handle).setSelected(false);
			}

			@Override
			public void onExpand(View handle, View content) {
				((ImageView) handle).setSelected(true);
			}
		});
		tasto_estensione = (ImageView) panel
				.findViewById(R.id.tasto_di_estensione);
		value = (LinearLayout) panel.findViewById(R.id.value);
		// value is the same container the rows were added to, so its child count covers whatever
		// the layout holds plus the CV and contact rows; at exactly three children the expand
		// button is removed.
		if (value.getChildCount() == 3) {
			panel.removeView(tasto_estensione);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		{
			// The up button closes this activity; every item still goes to the superclass
			// afterwards.
			switch (menuItem.getItemId()) {
			case android.R.id.home:
				this.finish();
				break;
			default:
			}
		}
		return super.onOptionsItemSelected(menuItem);
	}

	Lawyer lawyer;
	DisplayImageOptions options;
	ExpandablePanel panel;

	/**
	 * Returns dir/name only if its canonical path lies under dir; for example, the name "../x.pdf"
	 * resolves into the parent folder and throws IOException. Appending the separator keeps a
	 * sibling folder such as DocsTemp2 from passing the prefix test.
	 */
	private static File resolveInside(File dir, String name) throws IOException {
		File f = new File(dir, name);
		String base = dir.getCanonicalPath() + File.separator;
		if (!f.getCanonicalPath().startsWith(base)) {
			throw new IOException("Nome file non valido: " + name);
		}
		return f;
	}

	/**
	 * The result array holds the file name and the expected byte count as a string. Both stay null
	 * if the connection or file setup throws, and the count is null if the download breaks off.
	 */
	class DownloadDoc extends AsyncTask<String, Integer, String[]> {
		private long total = 0;

		public DownloadDoc(Lawyer pDoc) {
			dd = pDoc;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * The stream fields live on the task so the catch block can close whichever stream was
		 * opened before a failure.
		 */
		int lenghtOfFile = 0;
		int progress = 0;
		InputStream is;
		Lawyer dd;
		FileOutputStream fos;

		@Override
		protected String[] doInBackground(String... f_url) {

			String[] downloadedFileInfo = new String[2];

			try {
				URL url = new URL(f_url[0]);
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				c.setRequestMethod("GET");
				// Plain GET with no request body.
				c.setDoOutput(false);
				c.connect();

				// Downloads go to DocsTemp first, and only a complete file is moved to Docs, so a
				// partial download never makes the check icon appear.
				String PATH = ctx.getApplicationContext().getFilesDir() + "/"
						+ getResources().getString(R.string.app_name)
						+ "/staff_cache/DocsTemp/";
				File file = new File(PATH);
				file.mkdirs();
				// The file name comes from the model and is checked by resolveInside before any
				// stream opens.
				File outputFile = resolveInside(file, dd.getCVFileName());
				System.out.println("STO SALVANDO : " + dd.getCVFileName());
				fos = new FileOutputStream(outputFile);
				is = c.getInputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				// HttpURLConnection returns -1 when the server sends no length; the file length
				// can then never match in onPostExecute.
				lenghtOfFile = c.getContentLength();

				downloadedFileInfo[0] = dd.getCVFileName();
				downloadedFileInfo[1] = Integer.toString(lenghtOfFile);

				long total = 0;
				// read returns -1 at end of stream; isCancelled is checked after each 1024-byte
				// chunk so the cancel button stops the copy.
				while ((len = is.read(buffer)) > 0
						&& !isCancelled()) {
					total += len; // total = total + len
					// total is a long, so total * 100 stays exact for large files; for example,
					// 512 of 2048 bytes reports 25.
					publishProgress((int) ((total * 100) / lenghtOfFile));
					fos.write(buffer, 0, len);
				}
				fos.flush();
				fos.close();
				is.close();
			} catch (Exception e) {
				// A download that breaks off after the length was recorded drops the length too,
				// so onPostExecute shows the retry toast.
				downloadedFileInfo[1] = null;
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
			// Runs on the UI thread with the percent published from doInBackground.
			dwn_bar.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String[] downloadedFileInfo) {

			// verifica se il file scaricato è uguale a quello sul
			// server......sicurezza contro dati corrotti.

			File fileScaricato = new File(ctx.getApplicationContext()
					.getFilesDir()
					+ "/"
					+ getResources().getString(R.string.app_name)
					+ "/staff_cache/DocsTemp/"
					+ downloadedFileInfo[0]);

			try {
				File tempDir = new File(ctx.getApplicationContext()
						.getFilesDir()
						+ "/"
						+ getResources().getString(R.string.app_name)
						+ "/staff_cache/DocsTemp/");
				// If doInBackground failed, the null name or the null length makes this block
				// throw, and the catch shows the retry toast.
				resolveInside(tempDir, downloadedFileInfo[0]);

				// A length mismatch leaves the file in DocsTemp and shows no toast; a null length
				// makes parseInt throw into the catch below.
				if (fileScaricato.length() == Integer
						.parseInt(downloadedFileInfo[1])) {

					// se sono uguali allora è già stato scaricato e lo copio
					// nella cartella defintiva.

					String PATH = ctx.getApplicationContext().getFilesDir()
							+ "/" + getResources().getString(R.string.app_name)
							+ "/staff_cache/Docs/";
					File file = new File(PATH);
					file.mkdirs();

					// Rinomino il file temporaneo come il file definitivo
					fileScaricato.renameTo(resolveInside(file, downloadedFileInfo[0]));
					// cancello il file temporaneo.
					fileScaricato.delete();

					// The check icon marks that the CV is now in Docs, so the next tap opens it
					// instead of downloading.
					cechk.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						"Errore durante il download del documento...riprovare.",
						Toast.LENGTH_SHORT).show();
			}

			// Runs on every outcome, restoring the CV row, emptying the bar and clearing the flag
			// so another tap works.
			ws.showPrevious();
			dwn_bar.setProgress(0);
			stiamo_scaricando = false;
		}

	}

}
