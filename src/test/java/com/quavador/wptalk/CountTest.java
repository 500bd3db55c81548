/*
 * Robolectric test that drives CountUtil.count for book 1001 with use type "exp". It reads the
 * count the server reports back from the CountUtil log tag. Usage is counted on the server, so the
 * test compares two calls in a row and does not assume a starting number.
 */
package com.quavador.wptalk;

import static org.junit.Assert.*;

import com.quavador.wptalk.util.CountUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Usage count: CountUtil through SoapCount to the server's expCount. */
@RunWith(RobolectricTestRunner.class)
public class CountTest {

	/**
	 * answers is how many CountUtil log entries should exist after this call; the count is taken
	 * from the latest of them.
	 */
	private static int count(int answers) throws Exception {
		CountUtil.count(RuntimeEnvironment.getApplication(), "1001", "exp");
		Steps.until(() -> ShadowLog.getLogsForTag("CountUtil").size() == answers);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CountUtil");
		Matcher m = Pattern.compile("<code>0</code><wareId>1001</wareId><useType>exp</useType><count>(\\d+)</count>")
				.matcher(logs.get(answers - 1).msg);
		assertTrue(logs.get(answers - 1).msg, m.find());
		return Integer.parseInt(m.group(1));
	}

	@Test
	public void eachUseIsCountedByTheServer() throws Exception {
		int first = count(1);
		// The second answer must be exactly one more than the first, whatever the server held
		// before the test.
		assertEquals(first + 1, count(2));
	}
}
