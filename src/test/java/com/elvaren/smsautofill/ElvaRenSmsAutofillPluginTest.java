/*
 * Tests the SMS autofill plugin through the page. Before each test, three listeners are added. The
 * tests then start listening, feed SMS, timeout or consent lines to the host, and read each
 * callback's result with Page.answer. Events arrive on callbacks 1 to 3, and plugin calls use IDs
 * 4 to 6, so one test can check both in the same sent text.
 */
package com.elvaren.smsautofill;

import static com.elvaren.app.Page.answer;
import static org.junit.Assert.assertEquals;

import com.elvaren.app.Page;
import com.elvaren.host.ShadowSmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElvaRenSmsAutofillPluginTest {
	private final Page page = new Page();

	private String call(String id, String method) throws Exception {
		return page.call(id, "ElvaRenSmsAutofill", method, "{}");
	}

	/** The page listens for consentRequired, otpReceived and otpAutofillError as callbacks 1 to 3. */
	@Before
	public void addListeners() throws Exception {
		String[] events = {"consentRequired", "otpReceived", "otpAutofillError"};
		for (int i = 0; i < events.length; i++) {
			page.call(String.valueOf(i + 1), "ElvaRenSmsAutofill", "addListener", "{\"eventName\":\"" + events[i] + "\"}");
		}
	}

	private void listen() throws Exception {
		assertEquals("'success':true}", answer(call("4", "startListening"), "4"));
	}

	/** An SMS with TEXT asks for consent; the page requests it as callback 5 and the user gives REPLY. */
	private String consent(String text, String reply) throws Exception {
		listen();
		// The incoming SMS must first raise consentRequired with empty data before requestConsent
		// has a screen to open; the consent line then answers that screen through the host.
		assertEquals("'success':true,'data':{}}", answer(page.send("sms " + text), "1"));
		call("5", "requestConsent");
		return page.send("consent " + reply);
	}

	@Test
	public void consentedSmsEmitsItsCodeAndResolves() throws Exception {
		String sent = consent("Your code is 123456", "allow");
		assertEquals("'success':true,'data':{'code':'123456'}}", answer(sent, "2"));
		assertEquals("'success':true}", answer(sent, "5"));
	}

	@Test
	public void declinedOrCodelessConsentRejects() throws Exception {
		assertEquals("'success':false,'error':{'message':'SMS consent was declined'}}",
				answer(consent("Your code is 123456", "deny"), "5"));
		// 1234567 has seven digits, so the approved text holds no six-digit code: otpAutofillError
		// reports code_not_found and the consent call rejects.
		String sent = consent("Your code is 1234567", "allow");
		assertEquals("'success':true,'data':{'reason':'code_not_found'}}", answer(sent, "3"));
		assertEquals("'success':false,'error':{'message':'No six-digit OTP found in the approved SMS'}}", answer(sent, "5"));
	}

	@Test
	public void timeoutOrMissingConsentIntentEmitsItsReason() throws Exception {
		listen();
		assertEquals("'success':true,'data':{'reason':'timeout'}}", answer(page.send("sms-timeout"), "3"));
		listen();
		// A success broadcast without a consent intent, which the sms line never sends, is posted
		// directly; wait 0 only settles the loopers so the consent_unavailable event can be read.
		ShadowSmsRetriever.broadcast(page.host.activity, CommonStatusCodes.SUCCESS, null);
		assertEquals("'success':true,'data':{'reason':'consent_unavailable'}}", answer(page.send("wait 0"), "3"));
	}

	@Test
	public void afterStopListeningNoConsentStaysPendingAndSmsIsIgnored() throws Exception {
		listen();
		page.send("sms Your code is 123456");
		assertEquals("'success':true}", answer(call("5", "stopListening"), "5"));
		// Once stopped, a new SMS produces no script at all, and the first SMS no longer awaits
		// consent, so requestConsent rejects.
		assertEquals("", page.send("sms Your code is 654321"));
		assertEquals("'success':false,'error':{'message':'No OTP SMS is awaiting consent'}}",
				answer(call("6", "requestConsent"), "6"));
	}
}
