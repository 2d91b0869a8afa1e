/*
 * Stand-in for Google Play services, which Robolectric lacks (there the real client fails with "API:
 * SmsRetriever.API is not available on this device"). SmsRetriever.getClient hands out a client whose
 * startSmsUserConsent succeeds, as Play services does when it takes the request; the static methods play Play
 * services' side: the broadcasts of an SMS or of the wait's end, and the user's answer on its consent screen.
 */
package com.elvaren.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(SmsRetriever.class)
public class ShadowSmsRetriever {
	@Implementation
	protected static SmsRetrieverClient getClient(Context context) {
		return new SmsRetrieverClient(context) {
			@Override public Task<Void> startSmsRetriever() { return Tasks.forResult(null); }

			// The sender number is ignored here, whereas Play services reports only SMS from that
			// sender when one is given.
			@Override public Task<Void> startSmsUserConsent(String senderPhoneNumber) { return Tasks.forResult(null); }
		};
	}

	/** An SMS arrives: success, with an intent for the consent screen that carries the SMS. */
	public static void receive(Context context, String text) {
		broadcast(context, CommonStatusCodes.SUCCESS, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text));
	}

	/**
	 * Sends the broadcast whenever called, even with no listening started, unlike Play services,
	 * which sends it only after a start call.
	 */
	public static void broadcast(Context context, int statusCode, Intent consentIntent) {
		Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
				.putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode));
		if (consentIntent != null) {
			intent.putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consentIntent);
		}
		context.sendBroadcast(intent, SmsRetriever.SEND_PERMISSION);
	}

	/** The user answers the consent screen that the app opened: allowing hands the app the SMS. */
	public static void answer(Activity activity, boolean allow) {
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
		if (screen == null) {
			return;
		}
		Intent data = new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE,
				screen.intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE));
		shadow.receiveResult(screen.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, allow ? data : null);
	}
}
