/*
 * Collects a starting intent for each screen that needs extras. Some come from the static intent
 * builders; others come from running the static starters on a launched home screen and draining
 * what its shadow recorded. It then walks the manifest's activities in the app package and
 * launches each with its collected intent, or a bare one. A failure names the activity.
 */
package info.done.nios4;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.editing.grid.GridActivity;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.moduli.cart.CartPopupActivity;
import info.done.nios4.moduli.cart.CartSummaryActivity;
import info.done.nios4.moduli.cataloghi.CatalogoActivity;
import info.done.nios4.moduli.cataloghi.CatalogoBookmarksActivity;
import info.done.nios4.moduli.cataloghi.CatalogoSearchActivity;
import info.done.nios4.purchase.PurchaseCloudActivity;
import info.done.nios4.reminders.ReminderEditorActivity;
import info.done.nios4.utils.ui.ImageViewerActivity;
import info.done.syncone.Syncone;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Every activity of the manifest opens, on the intent the program's own starters build, without crashing. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest extends StandInTestSupport {

	@Test
	public void everyActivityOpens() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		setupPicasso();
		Syncone syncone = loginDemo(app).syncone(app);
		// Screens that read the clienti records need the demo data present before they are built.
		waitFor(() -> syncone.tableExists("clienti"));

		// the starters of the program, where the screen needs its extras
		Map<String, Intent> intents = new HashMap<>();
		for (Intent i : new Intent[]{
				DettaglioActivity.buildIntentForEditing(app, "clienti", "c-0001"),
				GridActivity.buildIntent(app, "clienti"),
				PurchaseCloudActivity.getIntentForUpgrade(app, "demo_cloud"),
				CatalogoBookmarksActivity.buildIntentAll(app, null),
				CatalogoSearchActivity.buildIntentAll(app, null),
				CartPopupActivity.buildIntent(app, "prodotti", "form-prodotti", CartPopupActivity.buildItem(app, syncone,
						syncone.modelForTable("so_forms", "form-prodotti"), syncone.modelForTable("so_tables", "t-prodotti"),
						syncone.modelForTable("prodotti", "p-0001")), true, null)}) {
			// Keyed by class name, so a later intent for the same activity replaces an earlier
			// one.
			intents.put(i.getComponent().getClassName(), i);
		}
		Activity home = launch(HomeActivity.class, new Intent(app, HomeActivity.class));
		ReminderEditorActivity.startActivityForNew(home);
		CartSummaryActivity.startActivity(home, "prodotti", "form-prodotti");
		CatalogoActivity.startActivity(home, "cat-cat-1", "cat-form-cataloghi");
		// The file is never created, so the viewer opens on its missing-file path.
		ImageViewerActivity.startActivity(home, new File(app.getFilesDir(), "none.png"));
		// Each starter's startActivity is only recorded by the shadow, so the intents are
		// collected here without the screens opening.
		for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; ) {
			intents.put(i.getComponent().getClassName(), i);
		}

		ActivityInfo[] activities = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		// Guards against an empty or unread activity list letting the loop pass with nothing
		// checked.
		assertTrue(activities.length > 20);
		for (ActivityInfo info : activities) {
			// Activities that libraries declare in the manifest are skipped.
			if (!info.name.startsWith("info.done.nios4.")) continue;
			Intent intent = intents.getOrDefault(info.name, new Intent().setClassName(app, info.name));
			try {
				launch(Class.forName(info.name).asSubclass(Activity.class), intent);
			} catch (Throwable t) {
				throw new AssertionError(info.name + " does not open", t);
			}
		}
	}
}
