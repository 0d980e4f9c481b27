/*
 * Holds the display data for one list row, built from a record. Title, subtitle and value come
 * from the "title", "subtitle" and "value" expressions in param, optionally translated, along with
 * the label value and image field value. Every constructor funnels into the ContentValues one;
 * SynconeCampo maps are converted first. loadImmagine clears the target view and then either draws
 * a local file with Picasso or requests a download. A view tag and a weak reference make sure the
 * download callback draws only into a view still showing this item. TitleInfo decides when the
 * title is replaced by placeholder text.
 */
package info.done.nios4.moduli.common;

import android.content.ContentValues;
import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import info.done.nios4.R;
import info.done.nios4.espressioni.Operazionale;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeFileManager;
import info.done.syncone.SynconeTranslations;
import info.done.syncone.SynconeUtils;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class DataListItem implements  Serializable, SynconeFileManager.FileCallback
{
	//Fields
	public final String gguid;
	public final String tablename;
	public final TitleInfo title;
	public final String subtitle;
	public final String value;
	public final String immagine;
	public final String etichetta;
	public final String titleExpression;
	private final String immagineField;

	//ViewModel
	private boolean immagineThumb = true;

	/**
	 * Transient so it is not serialized; weak so a pending download does not keep the view alive.
	 */
	private transient WeakReference<ImageView> immagineInto = null;

	//Constructor
	public DataListItem(Context context, String tablename, ContentValues record, String immagineField){
		this(context, tablename, record, null, null, null, immagineField);
	}

	public DataListItem(Context context, String tablename, ContentValues record, JSONObject param, Map<String, Map<String, Object>> variabili, String etichettaFieldName, String immagineFieldName){
		this(context, tablename, record, param, variabili, etichettaFieldName, immagineFieldName, null);
	}

	public DataListItem(Context context, String tablename, ContentValues record, JSONObject param, Map<String, Map<String, Object>> variabili, String etichettaFieldName, String immagineFieldName, Set<String> permessi){
		this(context, tablename, record, param, variabili, etichettaFieldName, immagineFieldName, permessi, true);
	}

	public DataListItem(Context context, String tablename, Map<String, SynconeCampo> record, JSONObject param, Map<String, Map<String, Object>> variabili, String etichettaFieldName, String immagineFieldName){
		this(context, tablename, record, param, variabili, etichettaFieldName, immagineFieldName, null);
	}

	public DataListItem(Context context, String tablename, Map<String, SynconeCampo> record, JSONObject param, Map<String, Map<String, Object>> variabili, String etichettaFieldName, String immagineFieldName, Set<String> permessi){
		this(context, tablename, record, param, variabili, etichettaFieldName, immagineFieldName, permessi, true);
	}

	public DataListItem(Context context, String tablename, Map<String, SynconeCampo> record, JSONObject param, Map<String, Map<String, Object>> variabili, String etichettaFieldName, String immagineFieldName, Set<String> permessi, boolean translate){
		// Converts the SynconeCampo map to ContentValues and continues in the main constructor.
		this(context, tablename, SynconeUtils.recordToContentValues(record.values()), param, variabili, etichettaFieldName, immagineFieldName, permessi, translate);
	}

	public DataListItem(Context context, String tablename, ContentValues record, JSONObject param, Map<String, Map<String, Object>> variabili, String etichettaFieldName, String immagineFieldName, Set<String> permessi, boolean translate){

		this.tablename = tablename;

		//Info
		this.gguid = record.getAsString("gguid");

		//Prepara i campi
		immagineField = immagineFieldName;

		//  Title
		titleExpression = param == null ? null : ( translate ? SynconeTranslations.get().map(context, param.optString("title")) : param.optString("title"));
		// With no param, titleExpression is null and TitleInfo falls back to the UNTITLED_PARAM
		// placeholder.
		title = new TitleInfo(context, Operazionale.stringByReplacingVariableDescription(context, titleExpression, record, null, variabili, false, translate), titleExpression, permessi);

		//  Subtitle
		subtitle = StringUtils.trim(Operazionale.stringByReplacingVariableDescription(context, param == null ? "" : ( translate ? SynconeTranslations.get().map(context, param.optString("subtitle")) : param.optString("subtitle")) , record, null, variabili, false, translate));

		//  Value
		value = StringUtils.trim(Operazionale.stringByReplacingVariableDescription(context, param == null ? "" : ( translate ? SynconeTranslations.get().map(context, param.optString("value")) : param.optString("value")), record, null, variabili, false, translate));

		//  Etichetta
		etichetta = StringUtils.isBlank(etichettaFieldName) ? null : record.getAsString(etichettaFieldName);

		//  Immagine
		boolean hasImmagine = !StringUtils.isBlank(immagineField);
		// Null when no image field is configured or the record has no value, which is what
		// hasImmagine checks.
		immagine = hasImmagine ? record.getAsString(immagineField) : null;

	}


	public boolean hasEtichetta(){
		return etichetta != null;
	}

	public boolean hasImmagine(){
		return immagine != null;
	}


	//Public Interface
	public DataListItem setImmagineUseThumb(boolean useThumb){
		// Returns this so it can be chained on a freshly built item.
		this.immagineThumb = useThumb;
		return this;
	}


	public void loadImmagine(Context context, SynconeFileManager fileManager, ImageView into){
		//TODO: Portare tutto in asincrono

		//Reset Immagine
		Picasso.get().load((File)null).into(into);
		// Clearing tag and reference first means a download still pending for this recycled view
		// no longer matches and will not draw into it.
		into.setTag(null);
		immagineInto = null;

		if (fileManager != null){
			//Carica (2 = campo di tipo file)
			SynconeCampo campo = new SynconeCampo(tablename, immagineField, 2, immagine, null, null);
			File localFile = fileManager.getFileForCampo(campo);
			if (localFile != null){
				// An existing local file is drawn at once; a missing file is requested only when
				// the database is not local.
				if (localFile.exists())
					loadAndFitImmagine(localFile, into);
				else if (!fileManager.getDatabase().local){
					//Setta il tag
					into.setTag(this);
					// Tag and weak reference together mark the view as awaiting this item's file.
					immagineInto = new WeakReference<ImageView>(into);

					//Rischiede
					fileManager.getFileForCampo(context, campo, immagineThumb, new WeakReference<SynconeFileManager.FileCallback>(this));
				}
			}
		}

	}


	@Override
	public void onFileManagerDownloadProgress(int percentProgress, int totalSize) {

	}



	@Override
	public void onFileManagerFile(File localFile) {
		//Ottiene la view e la "prepara" al caricamento
		ImageView into = null;
		// The view may have been collected, or recycled and re-tagged for another item; it is
		// drawn into only while its tag is still this item.
		if (immagineInto != null)
			into = immagineInto.get();
		//Verifica il tag
 		if (into != null && into.getTag() == this)
			loadAndFitImmagine(localFile, into);
	}

	@Override
	public void onFileManagerError(Exception e) {

	}


	//Helpers
	private static void loadAndFitImmagine(File immagine, ImageView into){
		RequestCreator pic = Picasso.get().load(immagine).fit();
		// The Picasso crop mode follows the view's own scale type.
		if (into.getScaleType() == ImageView.ScaleType.CENTER_CROP)
			pic.centerCrop();
		else
			pic.centerInside();
		pic.into(into);
	}


	//CLASS TitleInfo
	public static class TitleInfo implements Serializable
	{

		private final String text;
		private final boolean isPlaceholder;
		private final boolean showTitleExpression;

		public TitleInfo(Context context, String text, String titleExpression){
			this(context, text, titleExpression, null);
		}

		public TitleInfo(Context context, String text, String titleExpression, Set<String> permessi){

			//Se c'è un'espressione per il titolo
			if (titleExpression != null) {
				//Cerca prima un carattere alfanumerico, se lo trova procede
				for (int i = 0; i < titleExpression.length(); i++) {
					char car = titleExpression.charAt(i);
					// The first alphanumeric character settles the outcome; an expression with
					// none, e.g. " - ", falls through to UNTITLED_PARAM.
					if (Character.isAlphabetic(car) || CharUtils.isAsciiNumeric(car)) {

						//Se non ci sono risultati o il valore è uguale a quello della fomula che ha prodotto il titolo ==> metti il placeholder
						boolean isPlaceholder = StringUtils.isBlank(text) || (!Operazionale.variablesInExpression(titleExpression).isEmpty() && StringUtils.equals(text.replaceAll(" +", " "), Operazionale.stringByReplacingVariableDescription(context, titleExpression, (ContentValues) null, null, null).replaceAll(" +", " ")));
						//Verifica dei permessi sui campi (solo se previsti e se c'è un placeholder)
						boolean isPlaceholderPermission = isPlaceholder && permessi != null && !permessi.isEmpty() && titleExpressionIsVisibleAsTitle(titleExpression, permessi);
						//Scegli se usare dei valori di default
						if (isPlaceholder){
							// Placeholder when the text is blank, or when the expression has
							// variables and the text, with runs of spaces collapsed, equals the
							// expression evaluated with no record, meaning nothing resolved.
							// UNTITLED_PERMISSIONS is used if any field in the expression appears
							// in permessi.
							this.text = context.getString(isPlaceholderPermission ? R.string.UNTITLED_PERMISSIONS : R.string.UNTITLED_VALUE);
							this.isPlaceholder = true;
							this.showTitleExpression = true;

							//Abbiamo finito con il valore del placeholder
							return;
						}

						//Se non è un placeholder il testo è quello passato
						this.text = text;
						this.isPlaceholder = false;
						this.showTitleExpression = false;
						return;
					}
				}
			}

			//Se non c'e un'espressione per il titolo (o non ha caratteri alfanumerici) ==> placeholder
			this.text = context.getString(R.string.UNTITLED_PARAM);
			// No usable expression exists, so there is none to show.
			this.isPlaceholder = true;
			this.showTitleExpression = false;

		}


		public String getText(){
			// Trimmed on read, so stored text may keep surrounding spaces.
			return StringUtils.trim(text);
		}

		public boolean isPlaceholder(){
			return isPlaceholder;
		}

		public boolean canShowTitleExpression(){
			return showTitleExpression;
		}

		private static boolean titleExpressionIsVisibleAsTitle(String expression, Set<String> permessi) {
			for (String key : Operazionale.variablesInExpression(expression)){
				String fieldName = Operazionale.nomeCampoInChiaveEspressione(key);
				// Returns true on the first variable whose field name is in permessi.
				if (StringUtils.isNotBlank(fieldName) && permessi.contains(fieldName))
					return true;
			}
			return false;
		}
	}

}
