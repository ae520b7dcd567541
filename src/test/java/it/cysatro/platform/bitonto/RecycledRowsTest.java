/*
 * Each list adapter's getView is checked for one case: a row view first filled from an empty item
 * and then reused for a complete item must show every field again. For each adapter the test
 * builds two items, an empty one at position 0 and a filled one at position 1. assertShown passes
 * the row made for position 0 back as the convert view for position 1 and requires each listed
 * view to be VISIBLE. The activity started first only supplies the context for the adapters.
 */
package it.cysatro.platform.bitonto;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import it.cysatro.platform.bitonto.adapters.EventiAdapter;
import it.cysatro.platform.bitonto.adapters.GalleryAdapter;
import it.cysatro.platform.bitonto.adapters.LawyerAdapter;
import it.cysatro.platform.bitonto.adapters.NewsAdapter;
import it.cysatro.platform.bitonto.adapters.ProductAdapter;
import it.cysatro.platform.bitonto.adapters.SediAdapter;
import it.cysatro.platform.bitonto.adapters.ServiceAdapter;
import it.cysatro.platform.bitonto.models.Event;
import it.cysatro.platform.bitonto.models.Gallery;
import it.cysatro.platform.bitonto.models.Lawyer;
import it.cysatro.platform.bitonto.models.News;
import it.cysatro.platform.bitonto.models.Product;
import it.cysatro.platform.bitonto.models.Sedi;
import it.cysatro.platform.bitonto.models.Service;

/**
 * The lists hand a row that showed an item with a missing field back to getView for an item that
 * has it: the row shows that field again.
 */
@RunWith(RobolectricTestRunner.class)
public class RecycledRowsTest {

	@Test
	public void aRowRecycledFromAnItemWithMissingFieldsShowsThemForACompleteItem() {
		// The started activity is the adapters' context, so inflation uses the app's layouts.
		MainActivity main = Screens.startMain();

		Event noEvent = new Event();
		Event event = new Event();
		event.setName("Festa");
		event.setDate("21-06-2014");
		// An empty Event comes first. Its row is then reused for the event with a name and a date.
		assertShown(new EventiAdapter(Arrays.asList(noEvent, event), main), R.id.seminari_event_title, R.id.seminari_event_data);

		Lawyer noLawyer = new Lawyer();
		// The empty lawyer gets an empty email list, not a null one, and the full lawyer has one
		// mail. The mail text and its icon must both reappear.
		noLawyer.setEmails(new ArrayList<String>());
		Lawyer lawyer = new Lawyer();
		lawyer.setName("Rossi");
		lawyer.setRole("Sindaco");
		lawyer.setEmails(new ArrayList<String>(Arrays.asList("rossi@comune.example")));
		assertShown(new LawyerAdapter(Arrays.asList(noLawyer, lawyer), main), R.id.txt_name_dipendente, R.id.txt_rule_dipendente, R.id.txt_mail_dipendente, R.id.mail_icon);

		News news = new News();
		news.setTitle("Avviso");
		news.setDescription("Testo");
		news.setData("12-11-2014");
		// The news item has title, description and date. The date view is the textView1 badge.
		assertShown(new NewsAdapter(Arrays.asList(new News(), news), main), R.id.txt_title, R.id.txt_description, R.id.textView1);

		Sedi sede = new Sedi();
		sede.setName("Teatro");
		sede.setVenueCategoryName("Cultura");
		sede.setAddress("Piazza Cavour");
		// The venue needs name, category name and address for its three text views.
		assertShown(new SediAdapter(Arrays.asList(new Sedi(), sede), main), R.id.nome_sede, R.id.categoria, R.id.indirizzo);

		Product product = new Product();
		product.setName("Olio");
		product.setPrice("12.50");
		// The product sets only name and price, the two fields checked here.
		assertShown(new ProductAdapter(Arrays.asList(new Product(), product), main), R.id.titolo, R.id.prezzo);

		Service service = new Service();
		service.setTitle("Farmacia");
		service.setDescription("Di turno");
		assertShown(new ServiceAdapter(Arrays.asList(new Service(), service), main), R.id.txt_servizi_title, R.id.txt_servizi_description);

		Gallery gallery = new Gallery();
		gallery.setSize("12");
		gallery.setDate("03-07-2014");
		// The gallery sets size and date. The description view and the textView1 badge are the two
		// checked.
		assertShown(new GalleryAdapter(Arrays.asList(new Gallery(), gallery), main), R.id.txt_description, R.id.textView1);
	}

	/**
	 * The ids in fields are the views of the row that must be visible after reuse.
	 */
	private static void assertShown(BaseAdapter adapter, int... fields) {
		// The FrameLayout is only the parent for inflation; it never holds the rows.
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		// The row from position 0 is passed as convertView for position 1. That makes the adapter
		// fill a reused view instead of inflating a new one.
		View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
		for (int field : fields) {
			// The resource entry name is the failure message, so a failure names the view that
			// stayed hidden.
			assertEquals(row.getResources().getResourceEntryName(field), View.VISIBLE, row.findViewById(field).getVisibility());
		}
	}
}
