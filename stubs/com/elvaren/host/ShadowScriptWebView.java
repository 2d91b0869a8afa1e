/*
 * Stand-in for what Robolectric's WebView lacks: it keeps every script that the bridge sends to the page, in order, where
 * Robolectric's own shadow keeps only the last one. No page runs.
 */
package com.elvaren.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowScriptWebView extends ShadowWebView {
	static final List<String> scripts = new ArrayList<>();

	@Implementation
	@Override
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		scripts.add(script);
		super.evaluateJavascript(script, callback);
	}
}
