/*
 * Runs the login screen as a fragment stack in one container: the login fragment first, then the
 * privacy step pushed on the back stack. While started, the activity listens on the default
 * EventBus for login changes. It closes with RESULT_OK as soon as someone is logged in.
 */
package info.done.nios4.welcome;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import info.done.nios4.R;
import info.done.nios4.master.UserLoginManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Login from inside the app (sidebar, cart, catalogues, scripts): hosts WelcomeLoginFragment and
 * its signup link, and ends with RESULT_OK once a user is logged in.
 */
public class LoginActivity extends AppCompatActivity implements WelcomeLoginFragment.Owner, WelcomeSignupFragment.Owner {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		// After recreation the fragment manager restores the current fragment itself, and adding
		// another here would duplicate it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.container, WelcomeLoginFragment.newInstance()).commit();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered only between onStart and onStop, so a login change that happens while the
		// screen is stopped is not delivered here.
		EventBus.getDefault().register(this);
	}

	// Implementazione interfaccia WelcomeLoginFragment.Owner: i dati già inseriti passano ai termini privacy
	@Override
	public void loadSignupFragment(String email, String password) {
		loadSignupPrivacyFragment(email, password);
	}

	// Implementazione interfaccia WelcomeSignupFragment.Owner
	@Override
	public void loadSignupPrivacyFragment(String email, String password) {
		loadFragment(WelcomeSignupPrivacyFragment.newInstance(email, password));
	}

	private void loadFragment(Fragment fragment) {
		// Each step goes on the back stack, so Back returns to the previous fragment with the pop
		// animations.
		getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_pop_enter, R.anim.fragment_pop_exit)
				.addToBackStack(null)
				.replace(R.id.container, fragment).commit();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void OnUserLoginChanged(UserLoginManager.UserLoginChanged event) {
		// Re-checks the login state rather than trusting the event, so a change that leaves nobody
		// logged in keeps the screen open.
		if (UserLoginManager.isLogged(this)) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
}
