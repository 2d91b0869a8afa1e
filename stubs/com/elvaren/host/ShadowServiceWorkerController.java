/*
 * Stand-in for the WebView provider's service worker controller, which Robolectric lacks
 * (ServiceWorkerController.getInstance() throws there): it takes the bridge's client and serves nothing.
 */
package com.elvaren.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
	@Implementation
	protected static ServiceWorkerController getInstance() {
		return new ServiceWorkerController() {
			// Gives null here, where Android's controller returns the service workers' settings
			// object.
			@Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

			@Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
		};
	}
}
