package com.elvaren.networkdiscovery;

public final class R {
	private R() {}
}
