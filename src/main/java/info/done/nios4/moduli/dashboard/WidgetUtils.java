/*
 * Turns period codes into start and end TIDs, formats such pairs for display, and converts TIDs to
 * whole-day counts and back for chart axes, plus two lookups in the so_tables metadata table.
 * getPeriodoTIDs with a code works on cloned Calendars: it pins the start to 00:00:00 and the end
 * to 23:59:59, shifts both by the chosen number of days, weeks, months or years, then snaps them
 * to that unit's bounds before converting through SynconeUtils. formatPeriodoTIDs and
 * ChartDaystampFormatter read such values back, and the formatter prints "..." for any end fifty
 * or more years from now, which is how the two open-ended codes appear.
 */
package info.done.nios4.moduli.dashboard;

import android.content.ContentValues;

import androidx.annotation.NonNull;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeTranslations;
import info.done.syncone.SynconeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public final class WidgetUtils {
  // Periodo
  public static final int PERIODO_GIORNOCORRENTE = 0;
  public static final int PERIODO_SETTIMANACORRENTE = 1;
  public static final int PERIODO_MESECORRENTE = 2;
  public static final int PERIODO_ANNOCORRENTE = 3;
  public static final int PERIODO_GIORNOPRIMA = 4;
  public static final int PERIODO_SETTIMANAPRIMA = 5;
  public static final int PERIODO_MESEPRIMA = 6;
  public static final int PERIODO_ANNOPRIMA = 7;
  public static final int PERIODO_GIORNO2PRIMA = 8;
  public static final int PERIODO_SETTIMANA2PRIMA = 9;
  public static final int PERIODO_MESE2PRIMA = 10;
  public static final int PERIODO_ANNO2PRIMA = 11;
  public static final int PERIODO_GIORNODOPO = 12;
  public static final int PERIODO_SETTIMANADOPO = 13;
  public static final int PERIODO_MESEDOPO = 14;
  public static final int PERIODO_ANNODOPO = 15;
  public static final int PERIODO_GIORNO2DOPO = 16;
  public static final int PERIODO_SETTIMANA2DOPO = 17;
  public static final int PERIODO_MESE2DOPO = 18;
  public static final int PERIODO_ANNO2DOPO = 19;
  /**
   * The two open-ended codes stretch one side fifty years from today, and formatPeriodoTIDs shows
   * that side as "...".
   */
  public static final int PERIODO_TUTTOPASSATO = 20;
  public static final int PERIODO_TUTTOFUTURO = 21;

  @NonNull
  public static String getEtichettaTabella(@NonNull final Syncone syncone, @NonNull final String tabella) {
    // Case-insensitive lookup by table name; with no matching row the raw table name is returned,
    // and a blank translated label also falls back to it.
    final ContentValues tabellaObj = Syncone.getFirst(syncone.modelForTable("so_tables", new String[]{"tablelabel"}, null, "tablename = ? COLLATE NOCASE", new String[]{tabella}));
    if (tabellaObj == null) return tabella;
    return StringUtils.defaultIfBlank(SynconeTranslations.get().map(syncone.getContext(), tabellaObj.getAsString("tablelabel")), tabella);
  }

  public static boolean isTabellaVisualizzabile(@NonNull final Syncone syncone, @NonNull final String tabella) {
    // A table with no so_tables row is never visualizable, and a null displayable value reaches
    // isUserAllowed as 0.
    final ContentValues tabellaObj = Syncone.getFirst(syncone.modelForTable("so_tables", new String[]{"displayable"}, null, "tablename = ? COLLATE NOCASE", new String[]{tabella}));
    return tabellaObj != null && syncone.isUserAllowed(ObjectUtils.firstNonNull(tabellaObj.getAsLong("displayable"), 0L));
  }

  // 0: da
  // 1: a
  @NonNull
  public static long[] getPeriodoTIDs(final int periodo) {
    // Calendar.getInstance supplies the device's current time, time zone and locale, so the week
    // start below follows the locale.
    return getPeriodoTIDs(periodo, Calendar.getInstance());
  }

  @NonNull
  public static long[] getPeriodoTIDs(@NonNull final long[] periodo) {
    // Only indices 0 and 1 are read. Integer division by 1000000 zeroes the last six decimal
    // digits, and the end then gets 235959 in their place, so 123456789 gives 123000000 and
    // 123235959.
    return new long[]{
        periodo[0] / 1000000 * 1000000,
        periodo[1] / 1000000 * 1000000 + 235959
    };
  }

  @NonNull
  public static long[] getPeriodoTIDs(final int periodo, @NonNull final Calendar dataCorrente) {
    final Calendar dataDa = (Calendar) dataCorrente.clone();
    final Calendar dataA = (Calendar) dataCorrente.clone();
    dataDa.set(Calendar.HOUR_OF_DAY, 0);
    dataDa.set(Calendar.MINUTE, 0);
    dataDa.set(Calendar.SECOND, 0);
    dataA.set(Calendar.HOUR_OF_DAY, 23);
    dataA.set(Calendar.MINUTE, 59);
    dataA.set(Calendar.SECOND, 59);
    // diffDaDom is the day offset back to the locale's first day of the week and is always in
    // -6..0: with Monday first (2) on a Wednesday (4), delta is -2; on a Sunday (1), delta is 1,
    // which is positive, so it becomes -6 and reaches back to the previous Monday.
    final int delta = dataDa.getFirstDayOfWeek() - dataDa.get(Calendar.DAY_OF_WEEK);
    final int diffDaDom = delta > 0 ? delta - 7 : delta;

    switch (periodo) {
      case PERIODO_GIORNOCORRENTE:
        // Nulla da fare
        break;
      case PERIODO_SETTIMANACORRENTE:
        // The week runs from its first day to six days later, so the end offset is diffDaDom + 6,
        // e.g. -2 and +4 on a Wednesday.
        dataDa.add(Calendar.DATE, diffDaDom);
        dataA.add(Calendar.DATE, diffDaDom + 6);
        break;
      case PERIODO_MESECORRENTE:
        dataDa.set(Calendar.DAY_OF_MONTH, 1);
        // dataA takes its last day from dataDa's month, which works because both calendars start
        // from the same date and are shifted equally.
        dataA.set(Calendar.DAY_OF_MONTH, dataDa.getActualMaximum(Calendar.DAY_OF_MONTH));
        break;
      case PERIODO_ANNOCORRENTE:
        dataDa.set(Calendar.DAY_OF_YEAR, 1);
        // getActualMaximum gives 365 or 366, so a leap year ends on its true last day.
        dataA.set(Calendar.DAY_OF_YEAR, dataDa.getActualMaximum(Calendar.DAY_OF_YEAR));
        break;
      case PERIODO_GIORNOPRIMA:
        dataDa.add(Calendar.DATE, -1);
        dataA.add(Calendar.DATE, -1);
        break;
      case PERIODO_SETTIMANAPRIMA:
        // Past and future weeks reuse the current-week offsets shifted by whole weeks of 7 or 14
        // days.
        dataDa.add(Calendar.DATE, diffDaDom - 7);
        dataA.add(Calendar.DATE, diffDaDom - 7 + 6);
        break;
      case PERIODO_MESEPRIMA:
        // The month is shifted before the day is set; Calendar clamps a day such as 31 to the
        // target month's length, and setting day 1 on dataDa and the month's maximum on dataA then
        // covers the whole month.
        dataDa.add(Calendar.MONTH, -1);
        dataA.add(Calendar.MONTH, -1);
        dataDa.set(Calendar.DAY_OF_MONTH, 1);
        dataA.set(Calendar.DAY_OF_MONTH, dataDa.getActualMaximum(Calendar.DAY_OF_MONTH));
        break;
      case PERIODO_ANNOPRIMA:
        dataDa.add(Calendar.YEAR, -1);
        dataA.add(Calendar.YEAR, -1);
        dataDa.set(Calendar.DAY_OF_YEAR, 1);
        dataA.set(Calendar.DAY_OF_YEAR, dataDa.getActualMaximum(Calendar.DAY_OF_YEAR));
        break;
      case PERIODO_GIORNO2PRIMA:
        dataDa.add(Calendar.DATE, -2);
        dataA.add(Calendar.DATE, -2);
        break;
      case PERIODO_SETTIMANA2PRIMA:
        dataDa.add(Calendar.DATE, diffDaDom - 7 * 2);
        dataA.add(Calendar.DATE, diffDaDom - 7 * 2 + 6);
        break;
      case PERIODO_MESE2PRIMA:
        dataDa.add(Calendar.MONTH, -2);
        dataA.add(Calendar.MONTH, -2);
        dataDa.set(Calendar.DAY_OF_MONTH, 1);
        dataA.set(Calendar.DAY_OF_MONTH, dataDa.getActualMaximum(Calendar.DAY_OF_MONTH));
        break;
      case PERIODO_ANNO2PRIMA:
        dataDa.add(Calendar.YEAR, -2);
        dataA.add(Calendar.YEAR, -2);
        dataDa.set(Calendar.DAY_OF_YEAR, 1);
        dataA.set(Calendar.DAY_OF_YEAR, dataDa.getActualMaximum(Calendar.DAY_OF_YEAR));
        break;
      case PERIODO_GIORNODOPO:
        dataDa.add(Calendar.DATE, 1);
        dataA.add(Calendar.DATE, 1);
        break;
      case PERIODO_SETTIMANADOPO:
        dataDa.add(Calendar.DATE, diffDaDom + 7);
        dataA.add(Calendar.DATE, diffDaDom + 7 + 6);
        break;
      case PERIODO_MESEDOPO:
        dataDa.add(Calendar.MONTH, 1);
        dataA.add(Calendar.MONTH, 1);
        dataDa.set(Calendar.DAY_OF_MONTH, 1);
        dataA.set(Calendar.DAY_OF_MONTH, dataDa.getActualMaximum(Calendar.DAY_OF_MONTH));
        break;
      case PERIODO_ANNODOPO:
        dataDa.add(Calendar.YEAR, 1);
        dataA.add(Calendar.YEAR, 1);
        dataDa.set(Calendar.DAY_OF_YEAR, 1);
        dataA.set(Calendar.DAY_OF_YEAR, dataDa.getActualMaximum(Calendar.DAY_OF_YEAR));
        break;
      case PERIODO_GIORNO2DOPO:
        dataDa.add(Calendar.DATE, 2);
        dataA.add(Calendar.DATE, 2);
        break;
      case PERIODO_SETTIMANA2DOPO:
        dataDa.add(Calendar.DATE, diffDaDom + 7 * 2);
        dataA.add(Calendar.DATE, diffDaDom + 7 * 2 + 6);
        break;
      case PERIODO_MESE2DOPO:
        dataDa.add(Calendar.MONTH, 2);
        dataA.add(Calendar.MONTH, 2);
        dataDa.set(Calendar.DAY_OF_MONTH, 1);
        dataA.set(Calendar.DAY_OF_MONTH, dataDa.getActualMaximum(Calendar.DAY_OF_MONTH));
        break;
      case PERIODO_ANNO2DOPO:
        dataDa.add(Calendar.YEAR, 2);
        dataA.add(Calendar.YEAR, 2);
        dataDa.set(Calendar.DAY_OF_YEAR, 1);
        dataA.set(Calendar.DAY_OF_YEAR, dataDa.getActualMaximum(Calendar.DAY_OF_YEAR));
        break;
      case PERIODO_TUTTOPASSATO:
        // Only the start moves, to the first day of the year fifty years back; the end stays at
        // 23:59:59 today.
        dataDa.add(Calendar.YEAR, -50);
        dataDa.set(Calendar.DAY_OF_YEAR, 1);
        break;
      case PERIODO_TUTTOFUTURO:
        // Only the end moves, to the last day of the year fifty years ahead; the start stays at
        // 00:00:00 today.
        dataA.add(Calendar.YEAR, 50);
        dataA.set(Calendar.DAY_OF_YEAR, dataA.getActualMaximum(Calendar.DAY_OF_YEAR));
        break;
      default:
        // Any unrecognised code yields today's range.
        return getPeriodoTIDs(WidgetUtils.PERIODO_GIORNOCORRENTE, dataCorrente);
    }

    return new long[]{SynconeUtils.getTidFromDate(dataDa.getTime()), SynconeUtils.getTidFromDate(dataA.getTime())};
  }

  @NonNull
  public static String formatPeriodoTIDs(@NonNull final long[] periodo) {
    final DateFormat format = SynconeCampoView.dateAndTimeFormatForMode(SynconeCampoView.CampoMode.SHORT, true, false);
    final Date da = SynconeUtils.getDateFromTid(periodo[0]);
    final Date a = SynconeUtils.getDateFromTid(periodo[1]);

    // Restringo la forbice di date per le quali riporto il valore esatto basandomi su 'oggi'
    final Calendar cal1 = Calendar.getInstance();
    final Calendar cal2 = Calendar.getInstance();
    cal1.add(Calendar.YEAR, -50);
    cal2.add(Calendar.YEAR, 50);

    // A start at or before now minus fifty years, or an end at or after now plus fifty years,
    // prints as "..."; ranges from the open-ended codes land there when built and formatted at
    // about the same time, since the first day of the year fifty years back is not after today
    // minus fifty years, and the year's last day fifty years ahead is not before today plus fifty
    // years.
    return String.format("%s - %s",
        da.compareTo(cal1.getTime()) <= 0 ? "..." : format.format(da),
        a.compareTo(cal2.getTime()) < 0 ? format.format(a) : "...");
  }

  public static long getDaystamp(final long tid) {
    // Divides epoch milliseconds by 86,400,000 to count whole days, so day boundaries fall at
    // midnight UTC; 90,000,000 ms gives day 1.
    return SynconeUtils.getDateFromTid(tid).getTime() / (1000 * 60 * 60 * 24);
  }

  @NonNull
  public static Date getDateFromDaystamp(final long daystamp) {
    // Inverse of getDaystamp: returns midnight UTC of the given day.
    return new Date(daystamp * 1000 * 60 * 60 * 24);
  }

  @NonNull
  public static Date getDateFromDaystamp(final float daystamp) {
    // Chart axes pass fractional values, so the value is first rounded to the nearest day (2.6
    // gives day 3); the cast to long before multiplying keeps the product in long arithmetic.
    return new Date((long) Math.round(daystamp) * 1000 * 60 * 60 * 24);
  }

  /**
   * Labels chart axis values, read as daystamps, with the short date format minus its year.
   */
  public static class ChartDaystampFormatter implements IAxisValueFormatter {
    private final DateFormat formatter = SynconeCampoView.dateAndTimeFormatForMode(SynconeCampoView.CampoMode.SHORT, true, false);

    public ChartDaystampFormatter() {
      if (this.formatter instanceof SimpleDateFormat) {
        final String pattern = ((SimpleDateFormat) this.formatter).toPattern();
        // Removes a slash followed by year letters, so "dd/MM/yy" becomes "dd/MM"; a year not
        // preceded by a slash is kept, and a formatter that is not a SimpleDateFormat is used
        // unchanged.
        final String patternWithoutYear = pattern.replaceAll("/y+", "");
        ((SimpleDateFormat) this.formatter).applyPattern(patternWithoutYear);
      }
    }

    @Override
    public String getFormattedValue(final float value, final AxisBase axis) {
      // Float axis values go through the rounding overload of getDateFromDaystamp.
      return formatter.format(getDateFromDaystamp(value));
    }
  }
}
