/*
 * Capacitor bridge activity that hosts the app's web content.
 */
package com.elvaren.app;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
