/*
 * Runs the first-launch flow: intro slides, then a screen for choosing the account type, then a
 * local database, anonymous login, email login or signup. Screens are fragments swapped into
 * R.id.container, and slides after the first go on the back stack. Logins report back through
 * UserLoginChanged events on EventBus, which the activity only receives between onStart and
 * onStop. Each successful path ends in finishAndStartHomeActivity, either directly or after
 * CreateDatabaseActivity returns RESULT_OK.
 */
package info.done.nios4.welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.lorenzostanco.utils.Request;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.MasterWS;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.welcome.database.CreateDatabaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class WelcomeActivity extends AppCompatActivity implements WelcomeSignupFragment.Owner {
	/**
	 * Request code that lets onActivityResult tell the database-creation result apart from other
	 * results.
	 */
	protected static final int REQUEST_CREATE_DATABASE = 7192;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		// Only on first creation; after a recreation the fragment manager restores the current
		// screen, and adding slide 1 again would replace it.
		if (savedInstanceState == null) {
			showSlide(1);
		}

		App.pnAskNotificationPermission(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The subscription is paired with the unregister in onStop, so a login event posted while
		// the activity is stopped never reaches OnUserLoginChanged.
		EventBus.getDefault().register(this);
	}

	public void showSlide(int slide) {
		// Slide 1 gets no animation and no back-stack entry, so Back on it leaves the activity,
		// while Back on any later screen returns to the one before.
		loadFragment(WelcomeSlideFragment.newInstance(slide), slide==1);
	}

	public void start() {
		loadFragment(WelcomeChoiceFragment.newInstance());
	}

	public void welcomeChoice(Choice choice) {
		switch (choice) {
			case GUEST:
				startCreateDatabase();
				break;
			case ANONYMOUS:
				loginAnonymous();
				break;
			case LOGIN:
				loadFragment(WelcomeLoginFragment.newInstance());
				break;
			case SIGNUP:
				// A blank signup URL means the in-app form; otherwise the web-form screen.
				// WelcomeChoiceFragment uses the same test to pick its labels.
				if (StringUtils.isBlank(getString(R.string.config_signup_url))) {
					loadFragment(WelcomeSignupFragment.newInstance());
				} else {
					loadFragment(WelcomeSignupURLFragment.newInstance());
				}
				break;
		}
	}

	// Implementazione interfaccia WelcomeSignupFragment.Owner
	@Override
	public void loadSignupPrivacyFragment(String email, String password) {
		loadFragment(WelcomeSignupPrivacyFragment.newInstance(email, password));
	}

	// Utilities
	public enum Choice { GUEST, ANONYMOUS, LOGIN, SIGNUP }

	public void startCreateDatabase() {
		Intent intent = new Intent(WelcomeActivity.this, CreateDatabaseActivity.class);
		intent.putExtra("promptLabel", false);
		intent.putExtra("animSlide", true);
		// The outcome comes back in onActivityResult under REQUEST_CREATE_DATABASE.
		startActivityForResult(intent, REQUEST_CREATE_DATABASE);
	}

	public void loginAnonymous() {
		// Any current session is dropped before the token login starts.
		UserLoginManager.logout(this);

		MasterWS ws = new MasterWS(this, true, true, false);
		ws.addEventListener(new Request.EventListener<JSONObject>() {
			@Override
			public void onSuccess(String method, JSONObject response) {
				// The LoginResponse is parsed by Gson from the raw body, not from the JSONObject
				// argument.
				UserLoginManager.update(WelcomeActivity.this, new Gson().fromJson(ws.getRawResponse(), UserLoginManager.LoginResponse.class));
			}
		}).request("user_login", new HashMap<String, String>() {{
			// WelcomeChoiceFragment only shows this option when this token is non-blank.
			put("token", getString(R.string.config_anonymous_token));
		}});
	}

	// Account logged in
	@Subscribe(threadMode= ThreadMode.MAIN)
	public void OnUserLoginChanged(UserLoginManager.UserLoginChanged event) {
		// Entra nell'app se l'utente ha effettuato il login
		if (UserLoginManager.isLogged(this)) {
			// Routing by the number of filtered cloud databases. Three databases open Home with
			// database selection. One is made current first. None leads to database creation if
			// local databases are enabled, otherwise to Home with the cloud-purchase flag.
			Map<String, Database> databases = DatabaseManager.getDatabasesCloudWithFilter(this);
			if (databases.size()>1) {
				finishAndStartHomeActivity(true, false);
			} else if (databases.size()==1) {
				DatabaseManager.setCurrentDatabaseLastUsedOrAny(this);
				finishAndStartHomeActivity(false, false);
			} else {
				if (getResources().getBoolean(R.bool.config_enable_local_dbs)) {
					startCreateDatabase();
				} else {
					finishAndStartHomeActivity(false, true);
				}
			}
		}
	}

	// Load fragment
	private void loadFragment(Fragment fragment) {
		loadFragment(fragment, false);
	}
	private void loadFragment(Fragment fragment, boolean noFade) {
        // The new fragment replaces the one in the container instead of being stacked over it.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (!noFade) {
			ft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_pop_enter, R.anim.fragment_pop_exit);
			ft.addToBackStack(null);
		}
        ft.replace(R.id.container, fragment).commit();
    }

	// Avvia la home activity
	private void finishAndStartHomeActivity(boolean open, boolean purchase) {
		Intent intent = new Intent(this, HomeActivity.class);
		// CLEAR_TASK together with NEW_TASK makes HomeActivity the root of a fresh task, so Back
		// cannot return to the welcome screens.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("openDatabaseSelection", open);
		intent.putExtra("startPurchaseNewCloudDatabase", purchase);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CREATE_DATABASE){
			// A cancelled creation leaves the user on the welcome screen they were on.
			if (resultCode==Activity.RESULT_OK) {
				finishAndStartHomeActivity(false, false);
			}
		} else {
			// Other request codes go to super so that fragments still get their results.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
}
