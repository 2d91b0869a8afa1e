/*
 * Scans the local network over DNS-SD for HTTP services and returns the addresses of those
 * answering on port 80 to the JavaScript caller. discover starts NSD browsing and schedules
 * finishDiscovery on the main looper. Each newly named service goes into a queue that resolveNext
 * drains one resolve at a time, adding host strings to candidates. finishDiscovery is the single
 * exit on timeout, start failure or destroy: it stops browsing, releases the multicast lock and
 * resolves the saved call with the candidates gathered so far.
 */
package com.elvaren.networkdiscovery;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArraySet;

@CapacitorPlugin(name = "ElvaRenNetworkDiscovery")
public class ElvaRenNetworkDiscoveryPlugin extends Plugin {
	private static final String SERVICE_TYPE = "_http._tcp.";
	private static final long DEFAULT_SCAN_MS = 2500L;
	private static final long MAX_SCAN_MS = 5000L;

	/**
	 * Main-looper handler, so the timeout runs finishDiscovery on the UI thread; finishDiscovery
	 * clears all of its pending callbacks.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Concurrent sets because NSD callbacks can arrive on other threads; candidates holds
	 * URL-ready hosts, while seenServices holds the service names already queued.
	 */
	private final Set<String> candidates = new CopyOnWriteArraySet<>();
	private final Set<String> seenServices = new CopyOnWriteArraySet<>();
	private final ConcurrentLinkedDeque<NsdServiceInfo> resolveQueue = new ConcurrentLinkedDeque<>();

	private NsdManager nsdManager;
	private NsdManager.DiscoveryListener discoveryListener;
	/**
	 * Non-null exactly while a scan is running; it gates discover, resolveNext and
	 * finishDiscovery.
	 */
	private volatile PluginCall activeCall;
	private WifiManager.MulticastLock multicastLock;
	/**
	 * True while one resolveService call is outstanding, so resolves run one after another rather
	 * than in parallel.
	 */
	private volatile boolean resolving;
	/**
	 * Set once stopping has been attempted or has reported failure, so finishDiscovery skips
	 * calling stopServiceDiscovery.
	 */
	private volatile boolean stopping;

	@PluginMethod
	public synchronized void discover(PluginCall call) {
		// A second caller is rejected, and the running scan keeps its own call.
		if (activeCall != null) {
			call.reject("A local network discovery is already running");
			return;
		}
		candidates.clear();
		seenServices.clear();
		resolveQueue.clear();
		resolving = false;
		stopping = false;
		activeCall = call;

		// Clamps the requested timeout to 1000–5000 ms: 200 becomes 1000, 10000 becomes 5000, and
		// a missing value means 2500.
		long timeoutMs = Math.min(Math.max(call.getData().optLong("timeoutMs", DEFAULT_SCAN_MS), 1000L), MAX_SCAN_MS);
		Context context = getContext().getApplicationContext();
		nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
		// Without NSD the call still resolves, with an empty candidates list.
		if (nsdManager == null) {
			finishDiscovery();
			return;
		}

		acquireMulticastLock(context);
		discoveryListener = createDiscoveryListener();
		try {
			nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
			handler.postDelayed(this::finishDiscovery, timeoutMs);
		} catch (SecurityException | IllegalArgumentException error) {
			finishDiscovery();
		}
	}

	private NsdManager.DiscoveryListener createDiscoveryListener() {
		return new NsdManager.DiscoveryListener() {
			@Override public void onDiscoveryStarted(String serviceType) {}

			@Override
			public void onServiceFound(NsdServiceInfo serviceInfo) {
				String foundType = serviceInfo.getServiceType();
				String foundName = serviceInfo.getServiceName();
				// Skips other types and any name already seen in this scan, so a service announced
				// twice is resolved only once.
				if (foundType == null || !foundType.startsWith("_http._tcp")
						|| foundName == null || !seenServices.add(foundName)) {
					return;
				}
				resolveQueue.add(serviceInfo);
				resolveNext();
			}

			@Override public void onServiceLost(NsdServiceInfo serviceInfo) {}

			@Override public void onDiscoveryStopped(String serviceType) {}

			@Override
			public void onStartDiscoveryFailed(String serviceType, int errorCode) {
				finishDiscovery();
			}

			@Override
			public void onStopDiscoveryFailed(String serviceType, int errorCode) {
				stopping = true;
			}
		};
	}

	private void resolveNext() {
		// Does nothing once finishDiscovery has cleared activeCall, leaving any queued entries
		// unresolved.
		if (activeCall == null || resolving || resolveQueue.isEmpty()) {
			return;
		}
		resolving = true;
		NsdServiceInfo serviceInfo = resolveQueue.removeFirst();
		nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
			@Override
			public void onResolveFailed(NsdServiceInfo failedService, int errorCode) {
				// A failed resolve only frees the slot and moves on to the next queued service.
				resolving = false;
				resolveNext();
			}

			@Override
			public void onServiceResolved(NsdServiceInfo resolvedService) {
				InetAddress host = resolvedService.getHost();
				int port = resolvedService.getPort();
				// Only hosts on port 80 become candidates; services on other ports are resolved
				// but dropped.
				if (host != null && port == 80) {
					String address = host.getHostAddress();
					if (address != null && !address.isEmpty()) {
						// IPv6 addresses lose their zone suffix and gain brackets for use in a
						// URL, so fe80::1%wlan0 becomes [fe80::1]; IPv4 addresses stay as they
						// are.
						String urlAddress = host instanceof Inet6Address
								? "[" + address.split("%", 2)[0] + "]"
								: address;
						candidates.add(urlAddress);
					}
				}
				resolving = false;
				resolveNext();
			}
		});
	}

	private void acquireMulticastLock(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifi == null) {
				return;
			}
			multicastLock = wifi.createMulticastLock("elvaren-mdns-discovery");
			// Not reference counted, so the single release in finishDiscovery frees the lock.
			multicastLock.setReferenceCounted(false);
			multicastLock.acquire();
		} catch (SecurityException error) {
			multicastLock = null;
		}
	}

	private synchronized void finishDiscovery() {
		// Later calls from the timeout, a listener failure or destroy return here once the call is
		// already settled.
		if (activeCall == null) {
			return;
		}
		// Cancels the pending timeout so it cannot fire into a later scan.
		handler.removeCallbacksAndMessages(null);
		PluginCall call = activeCall;
		// Cleared before stopping, so callbacks that arrive during teardown see no active scan.
		activeCall = null;
		if (discoveryListener != null && nsdManager != null && !stopping) {
			stopping = true;
			try {
				nsdManager.stopServiceDiscovery(discoveryListener);
			} catch (IllegalArgumentException ignored) {}
		}
		discoveryListener = null;
		if (multicastLock != null && multicastLock.isHeld()) {
			multicastLock.release();
		}
		multicastLock = null;

		JSArray result = new JSArray();
		for (String candidate : candidates) {
			result.put(candidate);
		}
		JSObject response = new JSObject();
		response.put("candidates", result);
		call.resolve(response);
	}

	@Override
	protected void handleOnDestroy() {
		// Settles any pending call with the candidates found so far before the plugin goes away.
		finishDiscovery();
		super.handleOnDestroy();
	}
}
