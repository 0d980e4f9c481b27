package info.done.nios4.home;

import androidx.fragment.app.Fragment;

/**
 * Base of the fragments shown in the home's module area.
 */
public class HomeFragment extends Fragment {
}
