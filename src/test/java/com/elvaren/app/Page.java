/*
 * Lets tests act as the app's web page. The constructor starts AppHost, and call formats a plugin
 * call as the JSON message the page posts. send feeds one line to the host and returns every
 * script the bridge ran in the WebView meanwhile, joined by newlines, and answer searches that
 * text.
 */
package com.elvaren.app;

import com.elvaren.host.AppHost;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The page's side of the bridge in the tests: posts messages as Capacitor's JS does and reads what comes back. */
public final class Page {
	public final AppHost host = new AppHost();

	public Page() {
		host.start();
	}

	/** Posts a plugin call; returns the messages that the page is sent meanwhile. */
	public String call(String callbackId, String pluginId, String methodName, String options) throws Exception {
		return send(String.format("{\"type\":\"message\",\"callbackId\":\"%s\",\"pluginId\":\"%s\",\"methodName\":\"%s\","
				+ "\"options\":%s}", callbackId, pluginId, methodName, options));
	}

	/** Feeds the start one input line; returns the messages that the page is sent meanwhile. */
	public String send(String line) throws Exception {
		return String.join("\n", host.feed(line));
	}

	/** What callback CALLBACKID was sent, from its success flag on, with ' for ", or "" where it was sent nothing. */
	public static String answer(String sent, String callbackId) {
		// Since . stops at line ends, the greedy group runs to the last ')' on that line; a script
		// ending in "success":true}) gives 'success':true}.
		Matcher message = Pattern.compile("\"callbackId\":\"" + callbackId + "\".*?(\"success\".*)\\)").matcher(sent);
		return message.find() ? message.group(1).replace('"', '\'') : "";
	}
}
