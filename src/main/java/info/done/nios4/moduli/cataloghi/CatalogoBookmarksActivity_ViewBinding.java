/*
 * Extends the parent grid binding: the superclass binds its own views first, and then this class
 * fills list and listEmpty on the bookmarks activity.
 */
package info.done.nios4.moduli.cataloghi;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import info.done.nios4.R;
import info.done.nios4.moduli.cataloghi.utils.CatalogoPagesGridActivity_ViewBinding;

public class CatalogoBookmarksActivity_ViewBinding extends CatalogoPagesGridActivity_ViewBinding {
  private CatalogoBookmarksActivity target;

  public CatalogoBookmarksActivity_ViewBinding(CatalogoBookmarksActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public CatalogoBookmarksActivity_ViewBinding(CatalogoBookmarksActivity target, View source) {
    super(target, source);

    this.target = target;

    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    target.listEmpty = Utils.findRequiredView(source, R.id.list_empty, "field 'listEmpty'");
  }

  /**
   * Clears its own fields before calling super.unbind(), the reverse of construction. A second
   * call throws here before it reaches the parent.
   */
  @Override
  public void unbind() {
    CatalogoBookmarksActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;
    target.listEmpty = null;

    super.unbind();
  }
}
