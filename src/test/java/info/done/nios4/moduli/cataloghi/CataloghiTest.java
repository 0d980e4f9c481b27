package info.done.nios4.moduli.cataloghi;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.squareup.picasso.PicassoProvider;
import com.lorenzostanco.utils.Request;

import info.done.nios4.R;
import info.done.nios4.StandInTestSupport;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.MasterWS;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.moduli.common.ModuloFragment;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeFileManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catalogues of the sample database, as the demo user meets them. */
@RunWith(RobolectricTestRunner.class)
public class CataloghiTest extends StandInTestSupport {
	private final Context context = RuntimeEnvironment.getApplication();
	private Syncone syncone;

	/** Logs in as the demo user and syncs the sample cloud database. */
	@Before
	public void login() throws Exception {
		Robolectric.setupContentProvider(PicassoProvider.class); // Robolectric creates providers only when asked
		MasterWS ws = new MasterWS(context, false, false, false);
		ws.addEventListener(new Request.EventListener<JSONObject>() {
			@Override
			public void onSuccess(String method, JSONObject response) {
				UserLoginManager.update(context, new Gson().fromJson(ws.getRawResponse(), UserLoginManager.LoginResponse.class));
			}
		}).request("user_login", new HashMap<String, String>() {{ put("email", "demo@example.com"); put("password", "demo"); }});
		waitFor(() -> UserLoginManager.isLogged(context));
		DatabaseManager.setCurrentDatabase(context, "demo_cloud");
		syncone = DatabaseManager.getCurrentSynconeNN(context);
		syncone.sync();
		waitFor(() -> syncone.modelForTable("editorcat_catalogs", "cat-cat-1") != null);
	}

	private File pageFile(String page, String field, boolean thumb) {
		ContentValues pagina = syncone.modelForTable("editorcat_pages", page);
		return SynconeFileManager.get(context, DatabaseManager.getCurrentDatabaseNN(context)).getFileForGGUID(SynconeFileManager.getFileGGUIDFromCampoValue(pagina.getAsString(field)), thumb);
	}

	@Test
	public void carouselOpensTheViewerWhichDownloadsAndResumes() {
		AppCompatActivity host = launch(AppCompatActivity.class, new Intent(context, AppCompatActivity.class));
		FrameLayout container = new FrameLayout(host);
		container.setId(R.id.content);
		host.setContentView(container);
		ModuloFragment fragment = ModuloFragment.newInstance(syncone.modelForTable("so_forms", "cat-form-cataloghi"), false, false, 0);
		host.getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).commitNow();
		ShadowLooper.idleMainLooper();
		RecyclerView list = fragment.getView().findViewById(R.id.list);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		assertEquals(2, list.getAdapter().getItemCount());
		assertEquals("Primavera", ((TextView) fragment.getView().findViewById(R.id.list_title)).getText().toString());
		list.getChildAt(0).performClick();
		Intent viewer = shadowOf(host).getNextStartedActivity();
		assertEquals("cat-cat-1", viewer.getStringExtra("catalogo_gguid"));

		// Left at once, the viewer stops downloading; back in front it fetches the rest.
		ActivityController<CatalogoActivity> controller = Robolectric.buildActivity(CatalogoActivity.class, viewer).setup();
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.progress_bar).getVisibility());
		controller.pause().stop();
		waitFor(() -> controller.get().findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
		assertFalse(pageFile("cat-page-1-3", "filepage", false).exists());
		controller.start().resume();
		waitFor(() -> pageFile("cat-page-1-3", "imagepage", true).exists());
		assertTrue(pageFile("cat-page-1-1", "filepage", false).exists());
		controller.pause().stop().destroy();
	}
}
