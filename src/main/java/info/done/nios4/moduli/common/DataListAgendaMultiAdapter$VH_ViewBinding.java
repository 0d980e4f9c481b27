/*
 * Binds an agenda card holder. The constructor stores the card used for the colour, the title,
 * subtitle, time and users texts, and the users icon, all of them required. unbind nulls them
 * again.
 */
package info.done.nios4.moduli.common;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4.R;

/**
 * Binds an agenda card (written in the style of the generated bindings).
 */
public class DataListAgendaMultiAdapter$VH_ViewBinding implements Unbinder {
  private DataListAgendaMultiAdapter.VH target;

  @UiThread
  public DataListAgendaMultiAdapter$VH_ViewBinding(DataListAgendaMultiAdapter.VH target, View source) {
    this.target = target;

    // The color field is typed as a CardView, so the layout's color view must be a CardView or the
    // lookup throws.
    target.color = Utils.findRequiredViewAsType(source, R.id.color, "field 'color'", CardView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.subtitle = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'subtitle'", TextView.class);
    target.time = Utils.findRequiredViewAsType(source, R.id.time, "field 'time'", TextView.class);
    target.users = Utils.findRequiredViewAsType(source, R.id.users, "field 'users'", TextView.class);
    // usersIcon is required just like the users text, so every card layout must carry both.
    target.usersIcon = Utils.findRequiredViewAsType(source, R.id.users_icon, "field 'usersIcon'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DataListAgendaMultiAdapter.VH target = this.target;
    // Clearing target makes a second unbind throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.color = null;
    target.title = null;
    target.subtitle = null;
    target.time = null;
    target.users = null;
    target.usersIcon = null;
  }
}
