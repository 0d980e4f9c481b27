/*
 * Clears each subclass view's background after onCreateView has built it, so any background the
 * layout sets is overridden.
 */
package info.done.nios4.welcome;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Fragment of the entry flow: its view has no background of its own, so the host's background
 * shows through.
 */
public class TransparentFragment extends Fragment {
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.setBackgroundColor(Color.TRANSPARENT);
	}
}
