package main.java.bedrock;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The DateParser class is a helper class to generate "time ago" strings
 * from epoch times or standard date strings (such as the one returned
 * from the Twitter API)
 *
 */
public class DateParser {
	
	/**
	 * parse() creates this on first use, under the class lock.
	 */
	public static SimpleDateFormat dateFormat = null;
	
	public static void init() {
		// The warm-up runs on its own thread so that onCreate is not held up by it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Parse a test date so that later parses of real dates are fast
				try {
					parse("Wed Aug 29 17:12:58 +0000 2012");
				} catch (ParseException e) {
					// Safe to ignore, this parse only warms up the parser
				}
			}
		}).start();
	}
	
	/**
	 * Parses with the common composite date parser, creating it on first use. SimpleDateFormat is
	 * not thread-safe, so creation and every parse hold the class lock.
	 */
	private static synchronized Date parse(String s) throws ParseException {
		if (dateFormat == null) {
			// The pattern matches strings like "Wed Aug 29 17:12:58 +0000 2012". Locale.ENGLISH
			// lets day and month names parse whatever the device locale is. Non-lenient parsing
			// rejects out-of-range fields instead of rolling them over.
			dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH);
			dateFormat.setLenient(false);
		}
		return dateFormat.parse(s);
	}
	
	/**
	 * Returns time ago from a date string - localisable on client side
	 * 
	 * @param s - The date string
	 * @return Returns the short "time ago" representation, or an empty string
	 * if the date is invalid
	 */
	public static String shortTimeAgo(String s) {
		String shortTimeAgo = "";
		Date date = null;
		try {
			date = parse(s);
		} catch (ParseException e) {
			// Return empty string if date is invalid
			return shortTimeAgo;
		}
		shortTimeAgo = shortTimeAgo(date.getTime());
		return shortTimeAgo;
	}
	
	/**
	 * Returns time ago - localisable on client side
	 * 
	 * @param timeInMs - The long representing when the event occurred
	 * @return Returns the short "time ago" representation of the supplied time
	 */
	public static String shortTimeAgo(long timeInMs) {
		String timeAgo;
		Date now = new Date();
		long diff = now.getTime() - timeInMs;
		// Anything under 7 seconds old, and any time in the future (a negative diff), shows as
		// "now".
		if (diff < (1000 * 7)) {
			timeAgo = "now";
		} else if (diff < (1000 * 60)) {
			// For example, a diff of 45000 ms gives "45s".
			int seconds = (int) Math.floor(diff/(1000));
			timeAgo = seconds + "s";
		} else if (diff < (1000 * 60 * 60)) {
			int minutes = (int) Math.floor(diff/(1000 * 60));
			timeAgo = minutes + "m";
		} else if (diff < (1000 * 60 * 60 * 24)) {
			int hours = (int) Math.floor(diff/(1000 * 60 * 60));
			timeAgo = hours + "h";
		} else if (diff < (1000L * 60L * 60L * 24L * 365L)) {
			int days = (int) Math.floor(diff/(1000 * 60 * 60 * 24));
			timeAgo = days + "d";
		} else {
			int years = (int) Math.floor(diff/(1000L * 60L * 60L * 24L * 365L));
			timeAgo = years + "y";
		}
		return timeAgo;
	}
	
	/**
	 * Returns Android-like time ago
	 * 
	 * @param timeInMs - The long representing when the event occurred
	 * @return Returns the long "time ago" representation of the supplied time
	 */
	public static String timeAgo(long timeInMs) {
		String timeStr = shortTimeAgo(timeInMs);
		// "now" contains none of the unit letters. Without this branch it would fall through to
		// the years branch and come back unchanged.
		if (timeStr.contains("now")) {
			timeStr = "just now";
		} else if (timeStr.contains("s")) {
			// For example, "45s" becomes "45 seconds ago".
			timeStr = timeStr.replace("s", " seconds ago");
		} else if (timeStr.contains("m")) {
			timeStr = timeStr.replace("m", " minutes ago");
		} else if (timeStr.contains("h")) {
			timeStr = timeStr.replace("h", " hours ago");
		} else if (timeStr.contains("d")) {
			timeStr = timeStr.replace("d", " days ago");
		} else {
			timeStr = timeStr.replace("y", " years ago");
		}
		return timeStr;
	}
	
}
