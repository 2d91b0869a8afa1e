/*
 * Reads one-time codes from an incoming SMS through the Play services user-consent flow and
 * reports them to JavaScript as events. startListening arms the SMS retriever and the listening
 * flag. The receiver registered in load turns the retriever broadcast into a stored consent intent
 * plus a consentRequired event, or into an otpAutofillError event. requestConsent then shows the
 * consent screen, and handleConsentResult pulls a six-digit code from the approved message and
 * emits otpReceived; requestConsent rejects until a consent intent is waiting.
 */
package com.elvaren.smsautofill;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@CapacitorPlugin(name = "ElvaRenSmsAutofill")
public final class ElvaRenSmsAutofillPlugin extends Plugin {
	private static final String SMS_RETRIEVED_ACTION =
			"com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
	/**
	 * Matches a run of exactly six digits that does not touch other digits: "Code 123456." yields
	 * 123456, while 1234567 yields no match.
	 */
	private static final Pattern OTP_PATTERN = Pattern.compile("(?<![0-9])([0-9]{6})(?![0-9])");
	private BroadcastReceiver receiver;
	private Intent consentIntent;
	/**
	 * Gates the receiver, which ignores any broadcast that arrives while this is false.
	 */
	private boolean listening = false;

	@Override
	public void load() {
		super.load();
		IntentFilter filter = new IntentFilter(SMS_RETRIEVED_ACTION);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!SMS_RETRIEVED_ACTION.equals(intent.getAction()) || !listening) {
					return;
				}
				Bundle extras = intent.getExtras();
				if (extras == null) {
					return;
				}
				Status status = extras.getParcelable(SmsRetriever.EXTRA_STATUS);
				if (status == null) {
					return;
				}
				// Any status ends listening, so each startListening yields at most one prompt or
				// error; status codes other than success and timeout end it without an event.
				listening = false;
				if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
					consentIntent = getConsentIntent(extras);
					if (consentIntent == null) {
						notifyError("consent_unavailable");
					} else {
						notifyListeners("consentRequired", new JSObject());
					}
				} else if (status.getStatusCode() == CommonStatusCodes.TIMEOUT) {
					notifyError("timeout");
				}
			}
		};
		// Broadcasts are accepted only from senders holding the retriever send permission; the
		// receiver is exported so that broadcasts from outside the app can arrive.
		ContextCompat.registerReceiver(
				getContext(),
				receiver,
				filter,
				SmsRetriever.SEND_PERMISSION,
				null,
				ContextCompat.RECEIVER_EXPORTED
		);
	}

	@PluginMethod
	public void startListening(PluginCall call) {
		listening = true;
		// A null sender lets the consent cover messages from any number; the call resolves once
		// the client starts, not when an SMS arrives.
		SmsRetriever.getClient(getContext())
				.startSmsUserConsent(null)
				.addOnSuccessListener(ignored -> call.resolve())
				.addOnFailureListener(error -> {
					listening = false;
					call.reject("Could not start OTP autofill listener", error);
				});
	}

	@PluginMethod
	public void requestConsent(PluginCall call) {
		Intent intent = consentIntent;
		if (intent == null) {
			call.reject("No OTP SMS is awaiting consent");
			return;
		}
		// Cleared before launching, so each consent intent drives only one consent screen.
		consentIntent = null;
		startActivityForResult(call, intent, "handleConsentResult");
	}

	@ActivityCallback
	private void handleConsentResult(PluginCall call, ActivityResult result) {
		if (call == null) {
			return;
		}
		// A cancelled screen or a result without data counts as declined and only rejects, with no
		// error event.
		if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
			call.reject("SMS consent was declined");
			return;
		}
		String message = result.getData().getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
		Matcher matcher = OTP_PATTERN.matcher(message != null ? message : "");
		if (!matcher.find()) {
			// Here both an error event and a rejection are sent.
			notifyError("code_not_found");
			call.reject("No six-digit OTP found in the approved SMS");
			return;
		}
		JSObject event = new JSObject();
		event.put("code", matcher.group(1));
		notifyListeners("otpReceived", event);
		call.resolve();
	}

	private Intent getConsentIntent(Bundle extras) {
		// Android 13 and later use the typed getParcelable, and older versions use the untyped
		// one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT, Intent.class);
		}
		@SuppressWarnings("deprecation")
		Intent legacyIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
		return legacyIntent;
	}

	@PluginMethod
	public void stopListening(PluginCall call) {
		// Does not stop the retriever client; it only makes the receiver ignore later broadcasts
		// and drops any consent intent that is waiting.
		listening = false;
		consentIntent = null;
		call.resolve();
	}

	private void notifyError(String reason) {
		JSObject event = new JSObject();
		event.put("reason", reason);
		notifyListeners("otpAutofillError", event);
	}

	@Override
	protected void handleOnDestroy() {
		listening = false;
		consentIntent = null;
		if (receiver != null) {
			try {
				getContext().unregisterReceiver(receiver);
			} catch (IllegalArgumentException ignored) {
				// The receiver was not registered if plugin load did not complete.
			}
			receiver = null;
		}
		super.handleOnDestroy();
	}
}
