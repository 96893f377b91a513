/*
 * Calls DateParser.init, then has eight threads call DateParser.shortTimeAgo on 800 Twitter-format
 * dates, each set 1 to 23 whole hours before the test started. It checks that each result is the
 * hour count followed by "h", so parsing must be right straight after init and must not clash
 * across threads.
 */
package main.java.bedrock;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class DateParserTest {

	@Test
	public void tweetDatesParseRightAfterStartAndFromSeveralThreadsAtOnce() throws Exception {
		DateParser.init();
		SimpleDateFormat twitter = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
		long now = System.currentTimeMillis();
		ExecutorService threads = Executors.newFixedThreadPool(8);
		List<Future<String>> ages = new ArrayList<Future<String>>();
		for (int i = 0; i < 800; i++) {
			final String date = twitter.format(new Date(now - (i % 23 + 1) * 3600000L));
			ages.add(threads.submit(() -> DateParser.shortTimeAgo(date)));
		}
		for (int i = 0; i < 800; i++) {
			assertEquals((i % 23 + 1) + "h", ages.get(i).get());
		}
		threads.shutdown();
	}
}
