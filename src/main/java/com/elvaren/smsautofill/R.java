package com.elvaren.smsautofill;

public final class R {
	private R() {}
}
