/*
 * Formats server values for display. JSON dates of the form /Date(ms±offset)/ become text in a
 * per-language pattern, and decimal strings are cut to a given number of fraction digits.
 * setLocale must be called before deserializeJsonDate, because dateFormat stays null until then.
 * The formats live in static fields shared by all callers.
 */
package com.elrilor.mercure.smart.view;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatHelper {

	/**
	 * Keyed by language code; all five patterns use a 24-hour clock with seconds.
	 */
	private static Map<String, String> DATE_TIME_FORMAT = new HashMap<String, String>();

	private static DateFormat dateFormat;
	
	private static DecimalFormat decimalFormat;
	
	static {
		DATE_TIME_FORMAT.put("fr", "dd/MM/yyyy HH:mm:ss");
		DATE_TIME_FORMAT.put("en", "MM/dd/yyyy HH:mm:ss");
		DATE_TIME_FORMAT.put("de", "dd.MM.yyyy HH:mm:ss");
		DATE_TIME_FORMAT.put("es", "dd/MM/yyyy HH:mm:ss");
		DATE_TIME_FORMAT.put("it", "dd/MM/yyyy HH:mm:ss");
	}

	public static void setLocale(Locale locale) {
		// Only the language part of the locale is used, so fr_FR and fr_CA get the same pattern.
		String pattern = DATE_TIME_FORMAT.get(locale.getLanguage());
		// A language without its own pattern takes the locale's usual date and time format.
		dateFormat = pattern != null ? new SimpleDateFormat(pattern, locale) : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, locale);
		decimalFormat = (DecimalFormat) NumberFormat.getInstance(locale);
	}
	
	public static String deserializeJsonDate(String jsonDate) {
		// Group 2 is the millisecond count, which may be negative, and group 3 is the optional
		// offset starting with + or -. For "/Date(1000+0100)/", group 2 is "1000" and group 3 is
		// "+0100".
		Pattern pattern = Pattern.compile("\\/(Date\\((-?\\d+)([+-].*)?\\))\\/");
		Matcher matcher = pattern.matcher(jsonDate);
		// If the text does not match, group(3) throws IllegalStateException. When there is no
		// offset, group 3 is null.
		matcher.matches();
		String tzComponent = matcher.group(3);
		// Replacing the whole match with $2 leaves only the digits, for example "1000".
		Long value = Long.valueOf(matcher.replaceAll("$2"));
		// "GMT+0100" is a valid custom zone. With no offset the ID becomes "GMTnull", which
		// getTimeZone does not recognise, so it falls back to GMT.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"+tzComponent));
		// Prints the local time at that offset: 1000 ms with +0100 gives 01/01/1970 01:00:01 under
		// the fr pattern.
		return dateFormat.format(value);
	}
	
	/**
	 * Cuts the text after the first dot to at most decimalNumber characters, without rounding.
	 * "3.1" with 2 stays "3.1", a value with no dot is returned whole, and an empty string makes
	 * nextToken throw NoSuchElementException.
	 */
	public static String truncate(String value, int decimalNumber) {
		StringTokenizer tokenizer = new StringTokenizer(value, ".");
		String integer = tokenizer.nextToken();
		if (tokenizer.hasMoreTokens()) {
			String decimal = tokenizer.nextToken();
			// For "3.14159" with 2, the end index is 7 - 5 + 2 = 4, so the substring is "3.14".
			return (decimal.length() > decimalNumber) ? value.substring(0, value.length()-decimal.length()+decimalNumber) : value;
		}

		return integer;
	}
}
