/*
 * Home screen that sends a first-time user to the welcome flow, and otherwise shows the current
 * database, its sync and expiry data, and a drawer sidebar. On first creation it adds the sidebar
 * and reminders, logs in again silently when a user is stored, and may open a purchase. refresh
 * redraws the labels and the optional cloud database list. It runs on start and on each EventBus
 * event about the current database or a sync. It also provides the activity, fragment manager and
 * progress overlay that module scripts run on.
 */
package info.done.nios4.home;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.lorenzostanco.utils.Request;

import info.done.nios4.R;
import info.done.nios4.home.sidebar.SidebarFragment;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.MasterWS;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.purchase.PurchaseCloudActivity;
import info.done.nios4.reminders.RemindersListFragment;
import info.done.nios4.script.ScriptLibrary;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.nios4.welcome.WelcomeActivity;
import info.done.syncone.SynconeEvents;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Launcher. With no logged user and no current database it hands over to the entry flow;
 * otherwise it shows the current database. Extras: openDatabaseSelection (choose among the cloud
 * databases), startPurchaseNewCloudDatabase (the account has no cloud database yet).
 */
public class HomeActivity extends AppCompatActivity implements ScriptLibrary.Program.Implementation {
	private boolean openDatabaseSelection, startPurchaseNewCloudDatabase;
	private ProgressOverlayUtil progressOverlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Leaves only when there is neither a user nor a database. finish keeps the home out of
		// the back stack behind the welcome screen.
		if (!UserLoginManager.isLogged(this) && DatabaseManager.getCurrentDatabase(this) == null) {
			startActivity(new Intent(this, WelcomeActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_home);
		progressOverlay = new ProgressOverlayUtil(this, findViewById(R.id.progress_overlay));
		openDatabaseSelection = getIntent().getBooleanExtra("openDatabaseSelection", false);
		startPurchaseNewCloudDatabase = getIntent().getBooleanExtra("startPurchaseNewCloudDatabase", false);
		// Only on first creation: after recreation the fragment manager restores the fragments,
		// and the login and purchase aren't repeated.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.sidebar, new SidebarFragment())
					.replace(R.id.reminders_container, RemindersListFragment.newInstance()).commit();
			if (UserLoginManager.isLogged(this)) silentLogin();
			// Opens the purchase only if the extra asks for it and there is still no current
			// database.
			if (startPurchaseNewCloudDatabase && DatabaseManager.getCurrentDatabase(this) == null) startPurchase(PurchaseCloudActivity.getIntentForNewCloudDatabase(this));
		}
		// The module container shows only when a fragment already sits in it, for example after
		// recreation.
		ViewUtils.setVisibility(findViewById(R.id.modulo_container), getSupportFragmentManager().findFragmentById(R.id.modulo_container) != null);
		// Registered after the views exist, because the handlers call refresh, which touches them.
		EventBus.getDefault().register(this);
		refresh();
	}

	/**
	 * Logs in again with the stored token, which refreshes the user's databases. When the server
	 * refuses the token, the sidebar offers to re-enter the password (not when it can't be reached).
	 */
	private void silentLogin() {
		final MasterWS ws = new MasterWS(this, false, false, false);
		ws.addEventListener(new Request.EventListener<JSONObject>() {
			@Override
			public void onSuccess(String method, JSONObject response) {
				SidebarFragment.silentLoginNotLogged = false;
				UserLoginManager.update(getApplicationContext(), new Gson().fromJson(ws.getRawResponse(), UserLoginManager.LoginResponse.class), true);
			}

			@Override
			public void onError(String method, String code, String message) {
				// A connection failure clears the flag, and any other error code sets it.
				SidebarFragment.silentLoginNotLogged = !"connection".equals(code);
			}
		}).request("user_login", Collections.singletonMap("token", UserLoginManager.getUser(this).token));
	}

	/** The drawer's sidebar, or null before it is attached. */
	public SidebarFragment getSidebarFragment() {
		return (SidebarFragment) getSupportFragmentManager().findFragmentById(R.id.sidebar);
	}

	/** Opens a purchase screen (renewal, upgrade to cloud, unlock) from the home. */
	public void startPurchase(Intent intent) {
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		final DrawerLayout drawer = findViewById(R.id.drawer);
		final SidebarFragment sidebar = getSidebarFragment();
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			// The sidebar gets the first chance to handle back, and the drawer closes only when
			// the sidebar does not handle it.
			if (sidebar == null || !sidebar.onBackPressed()) drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	private void refresh() {
		Database database = DatabaseManager.getCurrentDatabase(this);
		TextView label = findViewById(R.id.database_label);
		TextView info = findViewById(R.id.database_info);
		TextView message = findViewById(R.id.message);
		ListView list = findViewById(R.id.databases);

		label.setText(database != null ? database.label : getString(R.string.HOME_NO_DATABASE));
		// Shows "name - seed", then the last sync, plus the expiry line only for a cloud database.
		info.setText(database != null ? database.name + " - " + database.getSeed(this) + "\n" + database.getLastSyncText(this, DateFormat.MEDIUM)
				+ (database.local ? "" : "\n" + database.getCloudScadenzaText(this, DateFormat.MEDIUM)) : "");

		// Scelta tra i database cloud, finché nessuno è corrente
		final List<Database> databases = new ArrayList<>(DatabaseManager.getDatabasesCloudWithFilter(this).values());
		// The list shows only when the extra asked for it, no database is current, and there is at
		// least one cloud database.
		boolean select = openDatabaseSelection && database == null && !databases.isEmpty();
		List<String> labels = new ArrayList<>();
		for (Database d : databases) labels.add(d.label);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
		// Once a database is current, a later refresh hides the list, because select needs none to
		// be current.
		list.setOnItemClickListener((parent, view, position, id) -> DatabaseManager.setCurrentDatabase(this, databases.get(position).name));
		ViewUtils.setVisibility(list, select);

		message.setText(select ? getString(R.string.HOME_SELECT_DATABASE)
				: startPurchaseNewCloudDatabase && database == null ? getString(R.string.HOME_PURCHASE_NEW_CLOUD_DATABASE) : "");
		// Hidden when neither message applies.
		ViewUtils.setVisibility(message, message.length() > 0);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCurrentDatabaseChanged(DatabaseManager.CurrentDatabaseChanged event) {
		refresh();
	}

	/** The first sync of a database that has just become current brings its data. */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSynconeDidUpdate(SynconeEvents.DidUpdate event) {
		refresh();
	}

	// ScriptLibrary.Program.Implementation: the modules' cart button runs its script over the home

	@Override
	public FragmentActivity getActivity() {
		return this;
	}

	@Override
	public FragmentManager getOwnFragmentManager() {
		return getSupportFragmentManager();
	}

	@Override
	public ProgressOverlayUtil getProgressOverlay() {
		return progressOverlay;
	}

	@Override
	protected void onDestroy() {
		// Guarded because the early return in onCreate skips registration.
		if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
