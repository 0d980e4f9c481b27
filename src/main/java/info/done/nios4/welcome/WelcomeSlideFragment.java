/*
 * Builds one intro slide from two string arrays indexed by slide number minus one. When its button
 * is pressed, it asks the hosting WelcomeActivity for the next slide or for the start. The slide
 * count is the length of the titles array.
 */
package info.done.nios4.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import info.done.nios4.R;

/**
 * One of the intro slides (numbered from 1). "Next" shows the following slide; the last one
 * starts the choice screen.
 */
public class WelcomeSlideFragment extends TransparentFragment {
	private int slide;

	public static Fragment newInstance(int slide) {
		WelcomeSlideFragment fragment = new WelcomeSlideFragment();
		Bundle args = new Bundle();
		args.putInt("slide", slide);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_welcome_slide, container, false);
		// Slides count from 1, and a missing argument means the first slide.
		slide = requireArguments().getInt("slide", 1);
		String[] titles = getResources().getStringArray(R.array.welcome_slides_titles);
		String[] texts = getResources().getStringArray(R.array.welcome_slides_texts);
		// With three titles, slides 1 and 2 show Next, while slide 3 is last and shows Start; the
		// texts array needs at least as many entries.
		final boolean last = slide >= titles.length;

		((TextView) rootView.findViewById(R.id.slide_title)).setText(titles[slide - 1]);
		((TextView) rootView.findViewById(R.id.slide_text)).setText(texts[slide - 1]);
		Button next = rootView.findViewById(R.id.slide_next);
		next.setText(last ? R.string.WELCOME_START : R.string.WELCOME_NEXT);
		next.setOnClickListener(v -> {
			// Under any other host the button has no effect.
			if (getActivity() instanceof WelcomeActivity) {
				if (last) {
					((WelcomeActivity) getActivity()).start();
				} else {
					((WelcomeActivity) getActivity()).showSlide(slide + 1);
				}
			}
		});
		return rootView;
	}
}
