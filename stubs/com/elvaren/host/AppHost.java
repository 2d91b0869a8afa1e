/*
 * The start, playing the host's part (the device, its network, its user) around Robolectric, which runs MainActivity.
 * It prints the plugins that the bridge registered, then feeds it the lines of the file -Dhost.input names (a message
 * as the page's Capacitor bridge posts it, or wait MS, advertise NAME HOST PORT, sms TEXT, sms-timeout,
 * consent allow|deny, destroy) and prints each message that the bridge sends to the page.
 */
package com.elvaren.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import com.elvaren.app.MainActivity;
import com.getcapacitor.MessageHandler;
import com.google.android.gms.common.api.CommonStatusCodes;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
	private final Set<NsdManager.ResolveListener> answered = new HashSet<>();
	private ActivityController<MainActivity> controller;
	public MainActivity activity;

	@Test
	public void run() throws Exception {
		System.out.println(start());
		String input = System.getProperty("host.input");
		for (String line : input == null ? List.<String>of() : Files.readAllLines(Paths.get(input))) {
			if (!line.isBlank()) {
				feed(line.trim()).forEach(System.out::println);
			}
		}
	}

	public String start() {
		ShadowScriptWebView.scripts.clear();
		PackageInfo webView = new PackageInfo();
		webView.packageName = "com.google.android.webview";
		webView.versionName = "131.0.6778.135";
		ShadowWebView.setCurrentWebViewPackage(webView);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		settle();
		Map<String, ?> plugins = ReflectionHelpers.getField(activity.getBridge(), "plugins");
		return "started " + activity.getClass().getName() + ", plugins " + new TreeSet<>(plugins.keySet());
	}

	public List<String> feed(String line) throws Exception {
		String[] word = line.split(" ");
		switch (word[0]) {
			case "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(word[1])));
			case "advertise" -> advertise(word[1], InetAddress.getByName(word[2]), Integer.parseInt(word[3]));
			case "sms" -> ShadowSmsRetriever.receive(activity, line.substring(4));
			case "sms-timeout" -> ShadowSmsRetriever.broadcast(activity, CommonStatusCodes.TIMEOUT, null);
			case "consent" -> ShadowSmsRetriever.answer(activity, word[1].equals("allow"));
			case "destroy" -> controller.pause().stop().destroy();
			default -> ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
					.postMessage(line);
		}
		return settle();
	}

	/** A device on the network advertises an _http._tcp. service; the resolves that the app asks for find it. */
	private void advertise(String name, InetAddress host, int port) {
		ShadowNsdManager nsd = Shadow.extract(activity.getApplicationContext().getSystemService(Context.NSD_SERVICE));
		NsdServiceInfo service = new NsdServiceInfo();
		service.setServiceName(name);
		service.setServiceType("_http._tcp.");
		nsd.getDiscoveryListeners("_http._tcp.").forEach(listener -> listener.onServiceFound(service));
		service.setHost(host);
		service.setPort(port);
		for (NsdManager.ResolveListener listener : nsd.getResolveListeners(service)) {
			if (answered.add(listener)) {
				listener.onServiceResolved(service);
			}
		}
	}

	/**
	 * Runs what every looper has due, until none has more, and hands on what the page was sent meanwhile. Loopers
	 * other than the main one run on threads of their own: one at work counts as busy, and idle() waits for it.
	 */
	private List<String> settle() {
		for (boolean busy = true; busy; ) {
			busy = false;
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				Thread.State state = looper.getThread().getState();
				if (!shadowOf(looper).isIdle() || looper != Looper.getMainLooper()
						&& state != Thread.State.WAITING && state != Thread.State.TERMINATED) {
					shadowOf(looper).idle();
					busy = true;
				}
			}
		}
		List<String> sent = new ArrayList<>(ShadowScriptWebView.scripts);
		ShadowScriptWebView.scripts.clear();
		return sent;
	}
}
