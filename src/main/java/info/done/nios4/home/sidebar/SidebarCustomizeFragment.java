/*
 * Inflates a sidebar panel with two buttons. One is a link that opens the customisation URL,
 * filled with the app's LANG string, through an ACTION_VIEW intent. The other is a back button
 * that pops the top panel of the hosting SidebarFragment.
 */
package info.done.nios4.home.sidebar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import info.done.nios4.R;

/**
 * Sidebar panel about customising the app: a link to the customisation page, and back.
 */
public class SidebarCustomizeFragment extends Fragment {

  public static SidebarCustomizeFragment newInstance() {
    return new SidebarCustomizeFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_sidebar_customize, container, false);
    // config_customize_url is a format string, and getString puts LANG into its placeholder.
    view.findViewById(R.id.customize_link).setOnClickListener(v ->
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.config_customize_url, getString(R.string.LANG))))));
    view.findViewById(R.id.back).setOnClickListener(v -> {
      final Fragment parent = getParentFragment();
      // When the panel is not hosted by a SidebarFragment, back does nothing.
      if (parent instanceof SidebarFragment) {
        ((SidebarFragment) parent).onBackPressed();
      }
    });
    return view;
  }
}
