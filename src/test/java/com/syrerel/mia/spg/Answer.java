/*
 * Helper that reads the last JavaScript URL the activity loaded and parses the argument of its
 * window['id'](...) call as JSON.
 */
package com.syrerel.mia.spg;

import static org.junit.Assert.assertTrue;

import com.syrerel.mia.spg.webkit.TestKit;
import com.syrerel.mia.spg.webkit.WebActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer object the page got last: javascript:window['<id>']({...}).
 */
final class Answer {
	static JSONObject of(WebActivity activity, String id) throws JSONException {
		String js = TestKit.js(activity), head = "javascript:window['" + id + "'](";
		// The message is the URL itself, so a failure shows what the page actually got.
		assertTrue(js, js != null && js.startsWith(head));
		// The last character, the closing parenthesis, is dropped; an empty argument "()" throws
		// JSONException.
		return new JSONObject(js.substring(head.length(), js.length() - 1));
	}

	static JSONObject await(WebActivity activity, String id) throws JSONException {
		// String.valueOf keeps a null URL from failing the poll.
		TestKit.waitFor(() -> String.valueOf(TestKit.js(activity)).startsWith("javascript:window['" + id + "']"));
		return of(activity, id);
	}
}
