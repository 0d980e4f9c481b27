/*
 * Shows one catalog item in a popup with its images, an optional list of variant rows and controls
 * that change the item's quantity in a cart. onCreate reads the intent extras, resolves the module
 * record, its cart settings and the cart, then opens the database once around loadItemInfo,
 * loadItemImages, loadVarianti and loadCartUI. That order matters because loadCartUI picks the
 * layout from the variant data loaded just before it. Every quantity change goes through
 * cartSetQuantity, which either runs a quantity script or writes the cart directly. The screen is
 * redrawn by updateCart on start and on each CartUpdated event received while registered between
 * onStart and onStop.
 */
package info.done.nios4.moduli.cart;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.palette.graphics.Target;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.picasso.Picasso;

import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.moduli.common.DataListItem;
import info.done.nios4.moduli.common.ModuloUtils;
import info.done.nios4.moduli.common.UserValueSwapper;
import info.done.nios4.reminders.ReminderNotificationReceiverActivity;
import info.done.nios4.script.ScriptLibrary;
import info.done.nios4.script.ScriptUtils;
import info.done.nios4.utils.ui.ActivityUtils;
import info.done.nios4.utils.ui.ImageViewUtils;
import info.done.nios4.utils.ui.ImageViewerActivity;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.nios4.utils.ui.RecyclerViewItemClickSupport;
import info.done.nios4.utils.ui.SpinnerUtils;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeFileManager;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeTranslations;
import info.done.syncone.SynconeUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * See item dettaglio in a popup with cart management.
 */

public class CartPopupActivity extends ReminderNotificationReceiverActivity implements ScriptLibrary.Program.Implementation {

	/**
	 * Posted on the default EventBus from onBackPressed when the launching intent carries a
	 * programUID extra, so a listener can match the close to its own launch.
	 */
	public static class ClosedEvent {

		public final String programUID;

		public ClosedEvent(String programUID) {
			this.programUID = programUID;
		}
	}

	/**
	 * Large image for the gallery entry at currentImageIndex; its background is tinted from the
	 * loaded file's palette.
	 */
	@BindView(R.id.image)
	ImageView image;
	/**
	 * Visible while the file for the current image is being fetched; hidden again by the file or
	 * error callback.
	 */
	@BindView(R.id.image_progress)
	View imageProgress;
	@BindView(R.id.toolbar_title)
	TextView toolbarTitle;
	@BindView(R.id.title)
	TextView title;
	@BindView(R.id.subtitle)
	TextView subtitle;
	@BindView(R.id.value)
	TextView value;
	@BindView(R.id.image_gallery_wrapper)
	View imageGalleryWrapper;
	@BindView(R.id.image_gallery_thumbs)
	RecyclerView imageGalleryThumbs;

	/**
	 * Total quantity label, shown only in variant mode, where quantities are changed per row
	 * instead of with the add and remove buttons.
	 */
	@BindView(R.id.cart_q)
	TextView cartQuantity;
	@BindView(R.id.cart_add)
	View cartAdd;
	/**
	 * Quantity shown between add and remove when there is no variant list; tapping it opens the
	 * quantity dialog only when free quantity entry is enabled.
	 */
	@BindView(R.id.cart_q_button)
	TextView cartQuantityButton;
	@BindView(R.id.cart_remove)
	View cartRemove;

	/**
	 * Whole variant section, shown only when hasSelezioneSecondaria is true after loading.
	 */
	@BindView(R.id.list_wrapper)
	View variantiListWrapper;
	@BindView(R.id.list_title)
	TextView variantiListTitle;
	@BindView(R.id.list_filter)
	Spinner variantiListFilter;
	@BindView(R.id.list)
	RecyclerView variantiList;

	private Syncone syncone;
	private ContentValues moduloInfo;
	private CartModuloInfo cartInfo;
	private Cart cart;
	private String tableName;

	private DataListItem item;

	@Nullable
	private SynconeFileManager fileManager = null;

	/**
	 * File gguids in display order: the item's cover first when it has one, then each row of the
	 * module's images table; gallery positions and loadImage indexes point into this list.
	 */
	private List<String> itemImagesGGUIDs = new ArrayList<>();
	/**
	 * Starts at -1 so the first loadImage(0) is not skipped; the image callbacks compare against
	 * it to drop results for an image no longer selected.
	 */
	private int currentImageIndex = -1;
	/**
	 * Replaced in onCreate by the resource color; used when no palette color is available and
	 * after a load error.
	 */
	private int defaultImageBackgroundColor = 0xff000000;

	private GalleryAdapter galleryAdapter = null;
	/**
	 * Holds the main image callback strongly because the file manager only receives a
	 * WeakReference to it; replacing it on each loadImage lets the older callback be collected.
	 */
	private SynconeFileManager.FileCallback thumbCallback = null;

	/**
	 * Rows bound by VariantiAdapter: either every variant row, or only the rows of the filter key
	 * selected in the spinner.
	 */
	private List<ContentValues> variantiListItems = new ArrayList<>();
	private JSONObject variantiListLayout = null;
	/**
	 * Per-field formatting info built from so_fields, passed to each DataListItem of the variant
	 * list.
	 */
	private Map<String, Map<String, Object>> variantiListLayoutTypes = new HashMap<>();
	private String variantiListLayoutImmagineField = null;
	private VariantiAdapter variantiListAdapter = null;
	/**
	 * Field names whose displayable setting the current user is not allowed to see; DataListItem
	 * receives them to leave those fields out.
	 */
	private HashSet<String> variantiHiddenFields = new HashSet<>();
	/**
	 * Applied to each variant row at bind time; stays null when no variants are loaded, and the
	 * adapter then binds the raw row.
	 */
	private UserValueSwapper userValueSwapper = null;

	/**
	 * Maps each non-blank value of the filter field to its rows; the insertion order makes spinner
	 * position i match key i and getValue(i).
	 */
	private ListOrderedMap<String, List<ContentValues>> variantiListItemsFilterMap = new ListOrderedMap<>();

	public static void startActivity(final Context context, final String tableName, final String moduloGguid, DataListItem item, final boolean cartSummary) {
		startActivity(context, tableName, moduloGguid, item, cartSummary, null);
	}

	public static void startActivity(final Context context, final String tableName, final String moduloGguid, DataListItem item, final boolean cartSummary, @Nullable final String scriptGguid) {
		context.startActivity(buildIntent(context, tableName, moduloGguid, item, cartSummary, scriptGguid));
	}


	/**
	 * The programUID extra read in onBackPressed is not set here, so callers needing ClosedEvent
	 * add it to the returned intent themselves.
	 */
	public static Intent buildIntent(final Context context, final String tableName, final String moduloGguid, DataListItem item, final boolean cartSummary, @Nullable final String scriptGguid) {
		Intent intent = new Intent(context, CartPopupActivity.class);
		intent.putExtra("tablename", tableName);
		intent.putExtra("modulo_gguid", moduloGguid);
		intent.putExtra("item", item);
		intent.putExtra("cart_summary", cartSummary);
		intent.putExtra("script_gguid", scriptGguid);
		return intent;
	}

	/**
	 * Builds the list item for one child record the way this popup expects it: the detail's
	 * list_layout merged with the module layout, formatting from the child table's so_fields rows,
	 * hidden fields the user may not display, and values swapped to their user form.
	 */
	public static DataListItem buildItem(final Context context, final Syncone syncone, final ContentValues modulo, final ContentValues dettaglio, final ContentValues item) {
		String childTablename = dettaglio.getAsString("tablename");
		List<ContentValues> childFields = syncone.modelForTable("so_fields", null, null, "tablename = ? COLLATE NOCASE", new String[]{childTablename});
		// Prepare the custom list layout
		JSONObject params = SynconeJSONUtils.parseJSONObject(dettaglio.getAsString("param"));
		JSONObject customFormParam = params.optJSONObject("list_layout");
		final JSONObject customListLayout = ModuloUtils.mergeListLayoutWithModulo(customFormParam, modulo, false);

		Map<String, Map<String, Object>> formatInfo = SynconeUtils.buildFormatInfo(childFields);
		// The layout's image entry is an expression; only its field name is kept, and a layout
		// without an image key gives null, so no image is shown.
		String customImmagineField = customListLayout.has("image") ? Operazionale.nomeCampoInChiaveEspressione(customListLayout.optString("image")) : null;
		HashSet<String> variantiHiddenFields = new HashSet<>();
		for (ContentValues field : childFields) {
			if (!syncone.isUserAllowed(field.getAsLong("displayable"))) variantiHiddenFields.add(field.getAsString("fieldname"));
		}

		// Called with false here but with true in loadVarianti, matching the false and true passed
		// to mergeListLayoutWithModulo in each place.
		final UserValueSwapper userValueSwapper = ModuloUtils.loadUserValueSwapper(syncone, modulo, false);
		final ContentValues userItem = userValueSwapper.getUserRecord(item);

		return new DataListItem(context, childTablename, userItem, customListLayout, formatInfo, null, customImmagineField, variantiHiddenFields);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cart_popup);
		ButterKnife.bind(this);
		// The open fade only runs on a fresh launch, not when the activity is recreated with saved
		// state.
		if (savedInstanceState == null) ActivityUtils.overrideTransitionOpenWithFade(this);
		defaultImageBackgroundColor = getResources().getColor(R.color.cart_popup_image_bg_default);

		// Hide the image progress
		imageProgress.setVisibility(View.GONE);

		// Any failure while resolving the module, cart, file manager or item shows a generic error
		// and finishes before any view is filled.
		try {
			syncone = DatabaseManager.getCurrentSynconeNN(this);
			// Check that the module exists
			moduloInfo = syncone.modelForTable("so_forms", getIntent().getStringExtra("modulo_gguid"));
			// Thrown on purpose so a missing module record takes the same error path as the other
			// failures.
			if (moduloInfo == null) throw new NullPointerException();

			cartInfo = new CartModuloInfo(syncone, moduloInfo);
			tableName = getIntent().getStringExtra("tablename");

			fileManager = SynconeFileManager.get(this, syncone.getDatabase());
			cart = CartManager.get().getCart(syncone, moduloInfo);

			// The item arrives serialized in the intent; all later code reads its gguid and texts
			// from this copy.
			item = (DataListItem) getIntent().getSerializableExtra("item");
		} catch(Exception e) {
			Timber.e(e);
			Toast.makeText(this, R.string.GENERIC_ERROR, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// The database is closed at the end only when openDatabase returned true, leaving it open
		// when it was already open.
		boolean doClose = syncone.openDatabase();

		loadItemInfo();
		loadItemImages();
		loadVarianti();
		loadCartUI();

		if (doClose) syncone.closeDatabase();
	}

	/**
	 * Copies the item's title, subtitle and value, then hides each view whose text is empty or
	 * whitespace.
	 */
	private void loadItemInfo() {
		title.setText(item.title.getText());
		toolbarTitle.setText(item.title.getText());
		subtitle.setText(item.subtitle);
		value.setText(item.value);
		ViewUtils.setVisibility(title, StringUtils.isNotBlank(title.getText().toString()));
		ViewUtils.setVisibility(subtitle, StringUtils.isNotBlank(subtitle.getText().toString()));
		ViewUtils.setVisibility(value, StringUtils.isNotBlank(value.getText().toString()));
	}

	/**
	 * Collects image gguids, builds the thumbnail strip when there are at least two, and shows the
	 * first image.
	 */
	private void loadItemImages() {

		if (item.hasImmagine()) {
			// Load the cover image
			String gguid = SynconeFileManager.getFileGGUIDFromCampoValue(item.immagine);
			if (gguid != null) itemImagesGGUIDs.add(gguid);
		}

		// Check for additional images in the images table
		try {
			// A missing or unparsable module param throws here, which skips the extra images but
			// keeps the cover already added.
			JSONObject param = new JSONObject(moduloInfo.getAsString("param"));
			String tableImages = param.optString("oo_tableimages");
			String fieldImages = Operazionale.nomeCampoInChiaveEspressione(param.optString("oo_fieldtableimages"));
			// Both the images table and its field must be set; otherwise only the cover is used.
			if (StringUtils.isNoneBlank(tableImages, fieldImages)) {
				// Reads only the image field of rows linked to this item by gguidp and not marked
				// with a non-zero eli.
				List<ContentValues> recordImages = syncone.modelForTable(tableImages, new String[]{fieldImages}, null, "gguidp LIKE ? AND eli = 0", new String[]{item.gguid});
				for (ContentValues contentValues : recordImages) {
					String fileGGUID = SynconeFileManager.getFileGGUIDFromCampoValue(contentValues.getAsString(fieldImages));
					if (fileGGUID != null) itemImagesGGUIDs.add(fileGGUID);
				}
			}
		} catch(JSONException e) {}

		// For example, a cover plus two image rows gives three gguids and a thumbnail strip, while
		// a cover alone gives one gguid, a main image and no strip.
		if (itemImagesGGUIDs.size() > 1) {
			// We have more than one gguid, show the gallery
			galleryAdapter = new GalleryAdapter();
			imageGalleryThumbs.setAdapter(galleryAdapter);
			imageGalleryThumbs.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
			// Without an item animator, the notifyItemChanged calls that move the selection border
			// redraw at once instead of animating.
			imageGalleryThumbs.setItemAnimator(null);
			RecyclerViewItemClickSupport.addTo(imageGalleryThumbs)
					.setOnItemClickListener((recyclerView, position, v) -> loadImage(position));
		}

		if (!itemImagesGGUIDs.isEmpty()) {
			// Runs after the adapter is attached, so loadImage's notifyItemChanged reaches the
			// thumbnails.
			loadImage(0);
		}

		ViewUtils.setVisibility(imageGalleryWrapper, !itemImagesGGUIDs.isEmpty());
		ViewUtils.setVisibility(imageGalleryThumbs, itemImagesGGUIDs.size() > 1);

	}

	/**
	 * Loads the variant rows of the item from the child table named by the cart settings and
	 * groups them by the filter field when one is configured; nothing is loaded when the table has
	 * no so_tables record.
	 */
	private void loadVarianti() {

		if (cartInfo.hasVarianti()) {
			String childTablename = cartInfo.getVariantiTablename();
			ContentValues childTableInfo = Syncone.getFirst(syncone.modelForTable("so_tables", null, null, "tablename = ? COLLATE NOCASE", new String[]{childTablename}));
			if (childTableInfo != null) {

				// Uses the translated table label, falling back to the raw table name when the
				// translation is blank.
				variantiListTitle.setText(StringUtils.defaultIfBlank(SynconeTranslations.get().map(this, childTableInfo.getAsString("tablelabel")), childTablename));

				// Prepare the custom list layout
				try {
					// A blank param becomes an empty object, so the module layout is merged
					// without a custom list layout.
					JSONObject params = new JSONObject(StringUtils.defaultIfBlank(childTableInfo.getAsString("param"), "{}"));
					JSONObject customFormParam = params.optJSONObject("list_layout");
					variantiListLayout = ModuloUtils.mergeListLayoutWithModulo(customFormParam, moduloInfo, true);
					if (variantiListLayout.has("image"))
						variantiListLayoutImmagineField = Operazionale.nomeCampoInChiaveEspressione(variantiListLayout.optString("image"));

					if (variantiListLayout != null) {
						List<ContentValues> childFields = syncone.modelForTable("so_fields", null, null, "tablename = ? COLLATE NOCASE", new String[]{childTablename});
						variantiListLayoutTypes.putAll(SynconeUtils.buildFormatInfo(childFields));
						for (ContentValues field : childFields) {
							if (!syncone.isUserAllowed(field.getAsLong("displayable"))) variantiHiddenFields.add(field.getAsString("fieldname"));
						}
					}
				} catch (JSONException ignored) {}

				// The configured condition is wrapped in parentheses and ANDed in; a blank one
				// becomes "1", which matches every row. For example, "prezzo > 0" gives "gguidp
				// LIKE ? AND eli = 0 AND (prezzo > 0)".
				String where = "gguidp LIKE ? AND eli = 0 AND (" + StringUtils.defaultIfBlank(cartInfo.getVariantiCondizione(), "1") + ")";
				String[] whereArgs = new String[]{item.gguid};
				List<ContentValues> items = syncone.modelForTable(childTablename, null, null, where, whereArgs);
				userValueSwapper = ModuloUtils.loadUserValueSwapper(syncone, moduloInfo, true);

				if (cartInfo.hasVariantiFiltro()) {
					String filterFieldname = cartInfo.getVariantiFiltroFieldname();

					// Only the first row is checked for the filter column; without rows or without
					// that column the map stays empty and the list is unfiltered.
					if (!items.isEmpty() && items.get(0).containsKey(filterFieldname)) {

						// Build the filter map

						for (ContentValues item : items) {
							String key = item.getAsString(filterFieldname);
							if (StringUtils.isNotBlank(key)) {
								if (!variantiListItemsFilterMap.containsKey(key)) variantiListItemsFilterMap.put(key, new ArrayList<>());
								Objects.requireNonNull(variantiListItemsFilterMap.get(key)).add(item);
							}
						}

					}
				}

				// With an empty map every row is shown; otherwise the first key's rows are shown
				// and the spinner starts on position 0, its listener being attached later in
				// loadCartUI.
				if (variantiListItemsFilterMap.isEmpty()) {
					variantiListItems.addAll(items);
				} else {
					variantiListFilter.setSelection(0);
					variantiListItems.addAll(variantiListItemsFilterMap.getValue(0));
				}
			}
		}

	}

	/**
	 * Switches between variant mode, with a per-row list and an optional filter spinner, and plain
	 * mode, with add, remove and quantity button for the item itself.
	 */
	private void loadCartUI() {

		// Check if we have selezione secondaria
		boolean hasSelezioneSecondaria = hasSelezioneSecondaria();
		boolean hasSelezioneSecondariaFiltro = hasSelezioneSecondariaFiltro();

		ViewUtils.setVisibility(variantiListWrapper, hasSelezioneSecondaria);
		ViewUtils.setVisibility(variantiListFilter, hasSelezioneSecondaria && hasSelezioneSecondariaFiltro);
		ViewUtils.setVisibility(cartAdd, !hasSelezioneSecondaria);
		ViewUtils.setVisibility(cartRemove, !hasSelezioneSecondaria);
		ViewUtils.setVisibility(cartQuantity, hasSelezioneSecondaria);
		ViewUtils.setVisibility(cartQuantityButton, !hasSelezioneSecondaria);

		if (hasSelezioneSecondaria) {
			variantiListAdapter = new VariantiAdapter();
			variantiList.setAdapter(variantiListAdapter);
			variantiList.setLayoutManager(new LinearLayoutManager(this));
			DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
			itemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.list_divider));
			variantiList.addItemDecoration(itemDecoration);

			if (hasSelezioneSecondariaFiltro) {
				variantiListFilter.setAdapter(new FilterAdapter());
				// Each selection replaces the shown rows with the group at the same position in
				// the filter map.
				variantiListFilter.setOnItemSelectedListener(new SpinnerUtils.ItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						variantiListItems.clear();
						variantiListItems.addAll(variantiListItemsFilterMap.getValue(position));
						variantiListAdapter.notifyDataSetChanged();
					}
				});

				// Resize the list
				int maxSizeInStack = 0;
				for (List<ContentValues> heap : variantiListItemsFilterMap.values()) maxSizeInStack = Math.max(maxSizeInStack, heap.size());
				variantiList.setMinimumHeight(maxSizeInStack * getResources().getDimensionPixelSize(R.dimen.cart_popup_item_height_min));
			}

		} else {
			// A null listener leaves the quantity button inert when free quantity entry is
			// disabled.
			cartQuantityButton.setOnClickListener(cartInfo.isQtaLibera() ? v -> cartPopupQuantity(item.title.getText()) : null);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registration pairs with onStop; the immediate updateCart catches cart changes made while
		// the popup was not started.
		EventBus.getDefault().register(this);
		updateCart();
	}

	/**
	 * Shows the gallery entry at index, moving the thumbnail border from the old to the new
	 * position; choosing the shown index again does nothing.
	 */
	@UiThread
	public void loadImage(int index) {
		if (currentImageIndex == index) return;
		if (galleryAdapter != null) galleryAdapter.notifyItemChanged(currentImageIndex);
		currentImageIndex = index;
		if (galleryAdapter != null) galleryAdapter.notifyItemChanged(currentImageIndex);

		thumbCallback = new SynconeFileManager.FileCallback() {
			@Override
			public void onFileManagerFile(File file) {
				// Each callback captures its own index, so a late result for an image that is no
				// longer selected is ignored.
				if (currentImageIndex == index) {
					imageProgress.setVisibility(View.GONE);
					ImageViewUtils.loadWithBackgroundFromPalette(CartPopupActivity.this, image, file, true, Target.MUTED, defaultImageBackgroundColor);
				}
			}

			@Override
			public void onFileManagerDownloadProgress(int bytesReceived, int bytesTotal) {
				if (currentImageIndex == index) imageProgress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFileManagerError(Exception exception) {
				if (currentImageIndex == index) {
					imageProgress.setVisibility(View.GONE);
					image.setImageBitmap(null);
					image.setBackgroundColor(defaultImageBackgroundColor);
				}
			}
		};
		imageProgress.setVisibility(View.VISIBLE);
		// The callback is only weakly referenced by the file manager; the thumbCallback field
		// keeps it alive until the next loadImage.
		fileManager.getFileForGGUID(this, itemImagesGGUIDs.get(index), new WeakReference<>(thumbCallback));
	}

	/**
	 * Variant mode needs variants enabled in the cart settings and at least one loaded row, either
	 * in the plain list or in a filter group.
	 */
	public boolean hasSelezioneSecondaria() {
		return cartInfo.hasVarianti() && (!variantiListItems.isEmpty() || !variantiListItemsFilterMap.isEmpty());
	}

	public boolean hasSelezioneSecondariaFiltro() {
		return cartInfo.hasVarianti() && !variantiListItemsFilterMap.isEmpty();
	}

	@OnClick(R.id.image_zoom)
	void imageZoom() {
		// Does nothing before the first image is loaded, when the index is still -1.
		if (currentImageIndex > -1) {
			ImageViewerActivity.startActivity(this, fileManager.getFileForGGUID(itemImagesGGUIDs.get(currentImageIndex)));
		}
	}

	@OnClick(R.id.button_dettaglio)
	void dettaglio() {
		DettaglioActivity.startActivityForEditing(this, cart.getTablename(), item.gguid);
	}

	@OnClick(R.id.cart_add)
	void cartAdd() {
		// Adds one step to the item's current quantity; cartRemove subtracts it, and
		// cartSetQuantity clamps the result at zero.
		cartSetQuantity(null, cart.getItemQuantity(item.gguid), cartInfo.getQtaStep());
	}

	@OnClick(R.id.cart_remove)
	void cartRemove() {
		cartSetQuantity(null, cart.getItemQuantity(item.gguid), -cartInfo.getQtaStep());
	}

	public void cartPopupQuantity(final String title) {
		cartPopupQuantity(title, null);
	}

	/**
	 * Asks for a quantity typed directly, for the item or for one variant when variantGguid is
	 * given; returns at once unless free quantity entry is enabled.
	 */
	public void cartPopupQuantity(final String title, @Nullable final String variantGguid) {
		if (!cartInfo.isQtaLibera()) return;

		final double qtaCorrente = variantGguid == null ? cart.getItemQuantity(item.gguid) : cart.getItemQuantity(item.gguid, variantGguid);
		// A quantity within 0.00001 of a whole number is shown without decimals: 3.0000001 shows
		// as "3", while 2.5 shows as "2.5".
		final boolean qtaIsIntero = Math.abs(qtaCorrente - Math.round(qtaCorrente)) < 0.00001;
		final View view = getLayoutInflater().inflate(R.layout.dialog_cart_q_prompt, null);
		((TextView) view.findViewById(R.id.title)).setText(title);
		((EditText) view.findViewById(R.id.q)).setText(qtaIsIntero ? String.valueOf(Math.round(qtaCorrente)) : String.valueOf(qtaCorrente));
		((EditText) view.findViewById(R.id.q)).selectAll();

		final DialogInterface.OnClickListener onSubmit = (dialog, which) -> {
			try {
				String value = ((EditText) view.findViewById(R.id.q)).getText().toString();
				// A comma is read as the decimal point, so "1,5" gives 1.5; text that does not
				// parse leaves the cart unchanged.
				double numberValue = Double.parseDouble(value.replace(',', '.'));
				// A zero step makes the typed value the new quantity, still clamped at zero.
				cartSetQuantity(variantGguid, numberValue, 0);

			} catch (NumberFormatException e) {
				//IGNORE
			}
		};


		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		builder.setNegativeButton(R.string.CANCEL, null);
		builder.setPositiveButton(R.string.CART_UPDATE, onSubmit);
		final AlertDialog dialog = builder.create();
		((EditText) view.findViewById(R.id.q)).setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				onSubmit.onClick(dialog, 0);
				dialog.dismiss();
				return true;
			}
			return false;
		});
		dialog.show();
	}

	/**
	 * Sets the quantity to qtaCorrente plus step, never below zero; for example 1 with step -2
	 * gives 0. The script named by the intent runs first, then the module's quantity script, and
	 * only without either is the cart written directly.
	 */
	public void cartSetQuantity(@Nullable final String variantGguid, double qtaCorrente, double step) {
		// Update the cart
		final double newQuantity = Math.max(0, qtaCorrente + step);

		// Check if a qta script was supplied in the intent
		String qtaScriptGguid = getIntent().getStringExtra("script_gguid");
		if (StringUtils.isNotBlank(qtaScriptGguid)) {
			ContentValues qtaScript = syncone.modelForTable("so_scriptslua", qtaScriptGguid);
			// A gguid with no so_scriptslua record falls through to the module script or the
			// direct cart write.
			if (qtaScript != null) {
				String programName = qtaScript.getAsString("scriptname");
				String programSource = ScriptUtils.getScriptCode(qtaScript);
				CartUtils.runCartQtaScript(CartPopupActivity.this, syncone, this, cart, programName, programSource, item.gguid, variantGguid, newQuantity, step, null);
				return;
			}
			// Non risulta il programma indicato, si continua sotto
		}

		// Check if we have a qta script
		if (cartInfo.hasQtaScript()) {
			CartUtils.runCartQtaScript(CartPopupActivity.this, syncone, this, cart, cartInfo.getQtaScript(), item.gguid, variantGguid, newQuantity, step, null);
		} else {
			cart.setItem(syncone, new Cart.Item(item.gguid, variantGguid, newQuantity));
		}
	}

	/**
	 * Redraws the quantity views from the cart: in variant mode it rebinds rows so their badges
	 * and click handlers use the new quantities; otherwise it enables remove only above zero and
	 * dims it to 0.4 alpha at zero.
	 */
	public void updateCart() {
		final double qta = cart.getItemQuantity(item.gguid);

		if (hasSelezioneSecondaria()) {
			if (variantiListAdapter != null) variantiListAdapter.notifyDataSetChanged();
			cartQuantity.setText(getString(R.string.ITEM_CART_d, Math.round(qta)));

		} else {
			cartRemove.setEnabled(qta > 0);
			cartRemove.setAlpha(qta > 0 ? 1 : 0.4f);
			cartQuantityButton.setText(String.valueOf(Math.round(qta)));
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCartUpdated(CartManager.CartUpdated event) {
		updateCart();
	}

	@OnClick(R.id.button_cart)
	void cartClick(View v) {
		// With cart_summary set, the cart icon script or summary screen runs and finishes this
		// popup through the given callback; otherwise the popup just closes.
		if (getIntent().getBooleanExtra("cart_summary", false)) {
			CartUtils.runCartIconScriptOrStartCartSummaryActivity(this, this, syncone, tableName, moduloInfo, this::finish);

		} else {
			close();
		}
	}

	@OnClick({R.id.button_close, 2131428034})
	void close() {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// The ClosedEvent is posted after the default back handling, and only when a programUID
		// extra was supplied.
		super.onBackPressed();
		String programUID = getIntent().getStringExtra("programUID");
		if (programUID != null) EventBus.getDefault().post(new ClosedEvent(programUID));
		ActivityUtils.overrideTransitionCloseWithFade(this);
	}

	@Override
	protected void onStop() {
		// Unregistering pairs with onStart, so cart events stop reaching a stopped popup.
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	protected void notificationGoRequest(ReminderNotificationReceiverActivity.Callback callback) {
		// The popup is finished before the callback navigates elsewhere.
		finish();
		callback.go(this);
	}

	@Override
	public FragmentManager getOwnFragmentManager() {
		return getSupportFragmentManager();
	}

	@Override
	public FragmentActivity getActivity() {
		return this;
	}

	/**
	 * Script hooks get this activity and its fragment manager, but no progress overlay, since this
	 * returns null.
	 */
	@Nullable
	@Override
	public ProgressOverlayUtil getProgressOverlay() {
		return null;
	}

	/**
	 * View holder for one variant row; badge and click views are set up anew on each bind.
	 */
	static class VH extends RecyclerView.ViewHolder {

		@BindView(R.id.immagine)
		ImageView immagine;
		@BindView(R.id.title)
		TextView title;
		@BindView(R.id.subtitle)
		TextView subtitle;
		@BindView(R.id.value)
		TextView value;
		@BindView(R.id.cart)
		View cart;
		@BindView(R.id.cart_add)
		View cartAdd;
		@BindView(R.id.cart_badge_add)
		TextView cartBadgeAdd;
		@BindView(R.id.cart_remove)
		View cartRemove;
		@BindView(R.id.cart_badge)
		TextView cartBadge;

		public VH(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
		}
	}

	static class GalleryVH extends RecyclerView.ViewHolder {

		@BindView(R.id.thumb)
		ImageView thumb;
		@BindView(R.id.border)
		View border;

		public GalleryVH(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
		}
	}

	/**
	 * Builds a DataListItem for each row at bind time from the shared layout, format info, image
	 * field and hidden fields filled in by loadVarianti.
	 */
	class VariantiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private VariantiAdapter() {}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new VH(getLayoutInflater().inflate(R.layout.item_cart_popup_varianti, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			VH h = (VH) holder;
			ContentValues varianteItem = variantiListItems.get(position);
			// Rows are swapped to user values only when a swapper was loaded; otherwise the raw
			// row is shown.
			ContentValues userVarianteItem = userValueSwapper != null ? userValueSwapper.getUserRecord(varianteItem) : varianteItem;
			DataListItem listItem = new DataListItem(CartPopupActivity.this, cartInfo.getVariantiTablename(), userVarianteItem, variantiListLayout, variantiListLayoutTypes, null, variantiListLayoutImmagineField, variantiHiddenFields);

			h.title.setText(listItem.title.getText());
			h.subtitle.setVisibility(StringUtils.isNotBlank(listItem.subtitle) ? View.VISIBLE : View.GONE);
			h.subtitle.setText(listItem.subtitle);
			h.value.setVisibility(StringUtils.isNotBlank(listItem.value) ? View.VISIBLE : View.GONE);
			h.value.setText(listItem.value);
			h.immagine.setVisibility(listItem.hasImmagine() ? View.VISIBLE : View.GONE);
			// The image and its click listener are cleared first, so a recycled row shows no image
			// from a previous variant.
			h.immagine.setImageBitmap(null);
			h.immagine.setOnClickListener(null);
			if (listItem.hasImmagine() && fileManager != null) {
				listItem.loadImmagine(CartPopupActivity.this, fileManager, h.immagine);
			}

			// Handle qta
			final String varianteGguid = varianteItem.getAsString("gguid");
			// The quantity is read at bind time and captured by the click listeners, so the list
			// has to be rebound after each cart change, which updateCart does.
			final double qta = cart.getItemQuantity(item.gguid, varianteGguid);
			final double step = cartInfo.getQtaStep();
			h.cartRemove.setEnabled(qta > 0);
			h.cartRemove.setAlpha(qta > 0 ? 1 : 0.4f);
			// Remove only gets a listener above zero; at zero it is also disabled and dimmed.
			h.cartRemove.setOnClickListener(qta > 0 ? (v) -> cartSetQuantity(varianteGguid, qta, -step) : null);
			h.cartAdd.setOnClickListener(v -> cartSetQuantity(varianteGguid, qta, step));
			// With free quantity entry, the row's cart view opens the quantity dialog for this
			// variant and shows the badge; otherwise that view is hidden and the badge next to add
			// shows the quantity.
			if (cartInfo.isQtaLibera()) {
				h.cart.setVisibility(View.VISIBLE);
				h.cart.setOnClickListener(v -> cartPopupQuantity(listItem.title.getText(), varianteGguid));
				h.cartBadge.setText(String.valueOf(Math.round(qta)));
				h.cartBadge.setVisibility(qta > 0 ? View.VISIBLE : View.INVISIBLE);
				h.cartBadgeAdd.setVisibility(View.GONE);
			} else {
				h.cart.setVisibility(View.GONE);
				h.cartBadgeAdd.setText(String.valueOf(Math.round(qta)));
				h.cartBadgeAdd.setVisibility(qta > 0 ? View.VISIBLE : View.INVISIBLE);
			}
		}

		@Override
		public int getItemCount() {
			return variantiListItems.size();
		}
	}

	/**
	 * Spinner adapter over the filter map keys, in insertion order, matching the positions used by
	 * the selection listener.
	 */
	private class FilterAdapter extends BaseAdapter implements SpinnerAdapter {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cart_popup_varianti_filter, parent, false);
			((TextView) convertView.findViewById(R.id.value)).setText(getItem(position));
			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View view = getView(position, convertView, parent);
			// Dropdown rows reuse the closed-spinner view but hide its arrow.
			view.findViewById(R.id.arrow).setVisibility(View.GONE);
			return view;
		}

		@Override
		public String getItem(int position) {
			// ListOrderedMap.get with an int returns the key at that position, not a value.
			return variantiListItemsFilterMap.get(position);
		}

		@Override
		public int getCount() {
			return variantiListItemsFilterMap.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	private class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new GalleryVH(getLayoutInflater().inflate(R.layout.item_cart_popup_gallery, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			GalleryVH h = (GalleryVH) holder;
			// The border marks the thumbnail of the image shown in the main view.
			h.border.setVisibility(position == currentImageIndex ? View.VISIBLE : View.INVISIBLE);
			// Loading a null file clears whatever thumbnail a recycled holder was showing.
			Picasso.get().load((File) null).into(h.thumb);
			SynconeFileManager.FileCallback thumbCallback = new SynconeFileManager.FileCallback() {
				@Override
				public void onFileManagerFile(File file) {
					// The tag holds the newest callback for this holder, so a file arriving for an
					// older bind of a recycled holder is dropped.
					if (h.thumb.getTag() == this) {
						Picasso.get().load(file).fit().centerCrop().into(h.thumb);
					}
				}

				@Override
				public void onFileManagerDownloadProgress(int bytesReceived, int bytesTotal) {}

				@Override
				public void onFileManagerError(Exception exception) {}
			};
			// The tag is also the only strong reference to the callback, whose WeakReference goes
			// to the file manager.
			h.thumb.setTag(thumbCallback);
			fileManager.getFileForGGUID(CartPopupActivity.this, itemImagesGGUIDs.get(position), true, new WeakReference<>(thumbCallback));
		}

		@Override
		public int getItemCount() {
			return itemImagesGGUIDs.size();
		}
	}
}
