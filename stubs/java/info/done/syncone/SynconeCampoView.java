/*
 * Stand-in for the maker's SQLite data and sync library (info.done.syncone), written from its
 * callers: the text shown for a field's value, by field type.
 */
package info.done.syncone;

import android.content.Context;

import java.text.DateFormat;
import java.text.NumberFormat;

import org.json.JSONObject;

public class SynconeCampoView {

	public enum CampoMode { SHORT }

	public static String valueDescriptionForTipoCampo(Context context, int type, Object value, JSONObject param, JSONObject style) {
		return valueDescriptionForTipoCampo(context, type, value, param, style, false);
	}

	/** translate: list values and other looked-up texts go through SynconeTranslations. */
	public static String valueDescriptionForTipoCampo(Context context, int type, Object value, JSONObject param, JSONObject style, boolean translate) {
		if (value == null || value.toString().isEmpty()) return "";
		switch (type) {
			case 4:
				return SynconeCampo.objToLong(value) != 0 ? "\u2713" : "";
			case 5:
			case 10: {
				NumberFormat nf = NumberFormat.getNumberInstance();
				int decimals = param == null ? 2 : param.optInt("ND", 2);
				nf.setMinimumFractionDigits(decimals);
				nf.setMaximumFractionDigits(decimals);
				String text = nf.format(SynconeCampo.objToDouble(value));
				String currency = param == null ? "" : param.optString("CU2", "");
				return type == 5 && !currency.isEmpty() ? text + " " + currency : text;
			}
			case 9:
			case 17:
				return NumberFormat.getIntegerInstance().format(SynconeCampo.objToLong(value));
			case 18: {
				long tid = SynconeCampo.objToLong(value);
				if (tid == 0) return "";
				String dtype = style == null ? "" : style.optString("dtype", "");
				return dateAndTimeFormatForMode(CampoMode.SHORT, !"ora".equals(dtype), !"data".equals(dtype)).format(SynconeUtils.getDateFromTid(tid));
			}
			case 2:
			case 30:
				return SynconeJSONUtils.parseJSONObject(value.toString()).optString("nomefile", value.toString());
			case 24: {
				JSONObject o = SynconeJSONUtils.parseJSONObject(value.toString());
				return o.has("lat") ? o.optDouble("lat") + ", " + o.optDouble("lng") : value.toString();
			}
			default:
				return translate ? SynconeTranslations.get().map(context, value.toString()) : value.toString();
		}
	}

	public static DateFormat dateAndTimeFormatForMode(CampoMode mode, boolean withDate, boolean withTime) {
		if (withDate && withTime) return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		return withTime ? DateFormat.getTimeInstance(DateFormat.SHORT) : DateFormat.getDateInstance(DateFormat.SHORT);
	}
}
