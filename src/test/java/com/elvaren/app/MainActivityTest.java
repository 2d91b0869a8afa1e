package com.elvaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.elvaren.networkdiscovery.ElvaRenNetworkDiscoveryPlugin;
import com.elvaren.smsautofill.ElvaRenSmsAutofillPlugin;
import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startLoadsThePageAndRegistersBothPlugins() {
		// Constructing a Page already runs host.start(), so the activity is set up and its loopers
		// settled before the bridge is read.
		Bridge bridge = new Page().host.activity.getBridge();
		assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
		assertTrue(bridge.getPlugin("ElvaRenNetworkDiscovery").getInstance() instanceof ElvaRenNetworkDiscoveryPlugin);
		assertTrue(bridge.getPlugin("ElvaRenSmsAutofill").getInstance() instanceof ElvaRenSmsAutofillPlugin);
	}
}
