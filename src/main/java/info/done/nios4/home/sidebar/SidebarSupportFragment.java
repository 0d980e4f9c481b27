/*
 * Shows the sidebar's support panel. onCreateView inflates the layout and binds its three buttons,
 * which open the support page, start a sales email, or return to the parent sidebar, and
 * onDestroyView releases that binding.
 */
package info.done.nios4.home.sidebar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import info.done.nios4.R;

import org.apache.commons.lang3.StringUtils;

public class SidebarSupportFragment extends Fragment {
  private Unbinder unbinder;

  public static SidebarSupportFragment newInstance() {
    SidebarSupportFragment fragment = new SidebarSupportFragment();

    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_sidebar_support, container, false);

    // The Unbinder is kept so onDestroyView can detach the click listeners; it is set here, before
    // onDestroyView can run.
    unbinder = ButterKnife.bind(this, view);

    return view;
  }

  @OnClick(R.id.buy)
  void buy() {
    // The URL comes from a format resource filled with the LANG string. A blank result opens
    // nothing; otherwise "#cta" is appended before the browser intent is started.
    String buyUrl = getString(R.string.config_support_url, getString(R.string.LANG));

    if (StringUtils.isNotBlank(buyUrl)) {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(buyUrl + "#cta")));
    }
  }

  @OnClick(R.id.custom_setup)
  void customSetup() {
    Intent intent = new Intent(Intent.ACTION_SENDTO);
    intent.setData(Uri.parse("mailto:")); // only email apps should handle this
    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ getString(R.string.config_sales_email) });
    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.SUPPORT_CUSTOM_SET_UP_SUBJECT));
    // A null title lets the system chooser use its own heading.
    startActivity(Intent.createChooser(intent, null));
  }

  @OnClick(R.id.back)
  void back() {
    Fragment parent = getParentFragment();

    // Back is handled only when the parent fragment is a SidebarFragment; under any other parent,
    // or with none, the click does nothing.
    if (parent instanceof SidebarFragment) {
      ((SidebarFragment) parent).onBackPressed();
    }
  }

  @Override
  public void onDestroyView() {
    // Unbinding happens before super.onDestroyView so the listeners are cleared while the view
    // still exists; a second unbind would throw.
    unbinder.unbind();

    super.onDestroyView();
  }
}
