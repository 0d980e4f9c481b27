/*
 * Adapts agenda records into coloured event cards. Each card shows a title and a description
 * computed from the module's "DOB" and "DDES" expressions, a time range or an all-day label,
 * optional assigned-user labels, and a background colour chosen by the record's label.
 * loadTableOrderingAndSearchFields reads those expressions from the module's "param" JSON and adds
 * the table fields they use to requiredFields, so loaded records carry them. The instance
 * onBindViewHolder passes all adapter state into a public static helper, which can bind a VH
 * without an adapter instance. User labels appear only after setShowUserLabelsForUTA has been
 * called with true, because that call loads the user list.
 */
package info.done.nios4.moduli.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import info.done.nios4.R;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.utils.ui.ColorUtils;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeUsersProvider;
import info.done.syncone.SynconeUtils;

import java.text.DateFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DataListAgendaMultiAdapter extends DataListAgendaAdapter
{
	//Data
	private String espressioneOggetto;
	private String espressioneDescrizione;
	/**
	 * When true, binding shows labels built from usersForUTA for the record's "uta" value.
	 */
	private boolean showUserLabelsForUTA;
	/**
	 * Stays null until setShowUserLabelsForUTA(…, true) is called; calling it later with false
	 * leaves any loaded list in place.
	 */
	private List<SynconeUsersProvider.User> usersForUTA = null;

	//ViewModel
	private int defaultEventColor;	//TODO: cache delle stesse risorse ?

	/**
	 * Holds the views of item_data_list_agenda_multi that the static bind helper fills.
	 */
	public static class VH extends RecyclerView.ViewHolder
	{
		@BindView(R.id.color)  CardView color;
		@BindView(R.id.title)  TextView title;
		@BindView(R.id.subtitle)  TextView subtitle;
		@BindView(R.id.time)  TextView time;
		@BindView(R.id.users)  TextView users;
		@BindView(R.id.users_icon) ImageView usersIcon;

		public VH(View v) {
			super(v);
			// Fills the @BindView fields from v; without this call every view field stays null.
			ButterKnife.bind(this, v);
		}
	}


	public DataListAgendaMultiAdapter(LayoutInflater inflater, ContentValues modulo)
	{
		super(inflater, modulo);
		// Resolved once here and passed to every bind as the card colour when the record's label
		// has no mapped colour.
		defaultEventColor = getDefaultEventColor(inflater.getContext());
	}


	//Public interface
	public void setShowUserLabelsForUTA(Syncone syncone, boolean show){
		showUserLabelsForUTA = show;
		// Users are fetched only when enabling the labels.
		if (show)
			usersForUTA = SynconeUsersProvider.getUsersAll(syncone);
	}

	@Override
	protected void loadTableOrderingAndSearchFields(Syncone syncone, Map<String, ContentValues> tableFields, JSONObject extraData)
	{
		// Base loading runs first; the fields referenced by the agenda expressions are then added
		// on top of requiredFields.
		super.loadTableOrderingAndSearchFields(syncone, tableFields, extraData);
		//Se impostato il modulo
		if (modulo != null)
			try {

				//I campi della tabella
				Map<String,ContentValues> campi = syncone.tableInfo(tableDictionary.getAsString("tablename"));

				//Parametri del modulo
				JSONObject modParams = new JSONObject(modulo.getAsString("param"));

				//Ricava le espressioni dell'oggetto e della descrizione
				espressioneOggetto = modParams.optString("DOB", null);
				// A missing key yields a null expression rather than an empty string.
				espressioneDescrizione = modParams.optString("DDES", null);

				//Ricava tutti i campi
				Set<String> variabiliOggetto = Operazionale.expressionFieldsNames(espressioneOggetto).get("local");
				// Only names grouped under "local" are used, and each is added only if campi lists
				// it as a column of this table, so requiredFields gains just the fields the two
				// expressions need.
				Set<String> variabiliDescrizione = Operazionale.expressionFieldsNames(espressioneDescrizione).get("local");
				//Se di questa tabella aggiunge i campi necessari
				for (String key : variabiliOggetto)
					if (campi.containsKey(key))
						requiredFields.add(key);
				// Set semantics of requiredFields absorb fields shared by both expressions.
				for (String key : variabiliDescrizione)
					if (campi.containsKey(key))
						requiredFields.add(key);

			} catch (JSONException e) { }

	}


	//Adapter
	@Override
	public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
		// Section headers use the agenda-multi separator layout, wrapped in the base HeaderVH.
		return new HeaderVH(inflater.inflate(R.layout.item_data_list_separator_agenda_multi, parent, false));
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new VH(inflater.inflate(R.layout.item_data_list_agenda_multi, parent, false));
	}


	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, DataListItem item)
	{
		VH vh = (VH) holder;
		// The record comes from data at the holder's adapter position, while the label comes from
		// item and is passed only when item has one.
		onBindViewHolder(inflater.getContext(), vh, data.get(vh.getAdapterPosition()), espressioneOggetto, espressioneDescrizione, campoDataInizio, campoDataFine, campoAllDay, item.hasEtichetta() ? item.etichetta : null, etichettaColorByValue, defaultEventColor, showUserLabelsForUTA, usersForUTA);
	}


	//STATIC Helpers
	public static void onBindViewHolder(Context context, VH vh, ContentValues record, String espressioneOggetto, String espressioneDescrizione, String campoDataInizio, String campoDataFine, String campoAllDay, String etichetta, Map<String, Integer> etichettaColorByValue, int defaultEventColor, boolean showUserLabelsForUTA, List<SynconeUsersProvider.User> usersForUTA)
	{
		// Both expressions are evaluated against the raw record; the title then goes through
		// TitleInfo, which swaps in placeholder text when the result is blank or left unresolved.
		String title = Operazionale.stringByReplacingVariableDescription(context, espressioneOggetto, record, null, null, false, true);
		String subtitle = Operazionale.stringByReplacingVariableDescription(context, espressioneDescrizione, record, null, null, false, true);

		//Compila
		vh.title.setText(new DataListItem.TitleInfo(context, title, espressioneOggetto).getText());
		vh.subtitle.setText(subtitle);
		// The subtitle view is hidden whenever the description evaluates blank.
		ViewUtils.setVisibility(vh.subtitle, !StringUtils.isBlank(subtitle));

		//All day
		if (campoAllDay != null && SynconeCampo.objToLong(record.get(campoAllDay)) > 0){
			vh.time.setText(R.string.ALL_DAY);
			vh.time.setVisibility(View.VISIBLE);
		}
		else{
			//Time
			DateFormat formatoOra = SynconeCampoView.dateAndTimeFormatForMode(SynconeCampoView.CampoMode.SHORT, false, true);
			long dataInizio = SynconeCampo.objToLong(record.get(campoDataInizio));
			long dataFine = SynconeCampo.objToLong(record.get(campoDataFine));
			// A timestamp of 0 means no date and gives an empty part.
			String t1 = (dataInizio == 0 ? "" : formatoOra.format(SynconeUtils.getDateFromTid(dataInizio)));
			String t2 = (dataFine == 0 ? "" : formatoOra.format(SynconeUtils.getDateFromTid(dataFine)));
			//Aggiorna la view
			if (StringUtils.isNotBlank(t1) || StringUtils.isNotBlank(t2)){
				// strip trims spaces and dashes at both ends, so start 09:00 with no end gives
				// "09:00 - " → "09:00", and only an end of 10:30 gives "10:30".
				vh.time.setText(StringUtils.strip(t1 + " - " + t2, " -"));
				vh.time.setVisibility(View.VISIBLE);
			}
			else{
				// With neither date set, the time row is removed.
				vh.time.setVisibility(View.GONE);
			}
		}

		//Assegnazioni
		vh.users.setVisibility(View.GONE);
		// Both views are reset first because holders are recycled; they reappear only when labels
		// are non-blank.
		vh.usersIcon.setVisibility(View.GONE);
		if (showUserLabelsForUTA){
			// The record's "uta" value is turned into labels using the user list preloaded by
			// setShowUserLabelsForUTA.
			String labels = SynconeUsersProvider.getLabelsForUTA(usersForUTA, record.getAsString("uta"), true);
			if (StringUtils.isNotBlank(labels)){
				vh.users.setText(labels);
				vh.users.setVisibility(View.VISIBLE);
				vh.usersIcon.setVisibility(View.VISIBLE);
			}
		}

		//Aggiorna il colore
		int color = Color.BLACK;
		// Text stays black unless the label maps to a colour; then the card takes that colour and
		// the text turns white on dark colours, e.g. a dark navy label gives white text.
		if (etichetta != null && etichettaColorByValue.containsKey(etichetta)) {
			defaultEventColor = etichettaColorByValue.get(etichetta);
			color = ColorUtils.isDark(defaultEventColor) ? Color.WHITE : Color.BLACK;
		}

		vh.title.setTextColor(color);
		vh.subtitle.setTextColor(color);
		vh.time.setTextColor(color);
		vh.users.setTextColor(color);
		// The defaultEventColor parameter is overwritten above, so the card shows the label colour
		// or the fallback.
		vh.color.setCardBackgroundColor(defaultEventColor);
		ImageViewCompat.setImageTintList(vh.usersIcon, ColorStateList.valueOf(color));
	}


	public static int getDefaultEventColor(Context context) {
		// Reads the colour from app resources using the given context's theme.
		return ContextCompat.getColor(context, R.color.agenda_day_evento_default_color);
	}
}
