/*
 * Checks the tracker's pure rules on hand-set fields, with no server involved. It covers how
 * signatures are built, how values are filtered and URL-encoded, and which service answers clear
 * stored state. It also covers how a bulk entry falls back to a debug entry and how referrer
 * parameters are looked up. Robolectric supplies the activity and preferences that the response
 * handling needs.
 */
package com.zaltatia.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.TrackingServerRule.md5;

import android.app.Activity;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackerRulesTest {
    @Test
    public void signaturesTakeTheSixTrailingDigitsOfTheTimeAndTheBulkOneThoseOfTheAdvertisingId() {
        // generateActionTime keeps the last six characters of actionTime, so "1700000123456" gives
        // "123456", and a value shorter than six, such as "12345", comes back whole.
        GSNTrackerServices services = new GSNTrackerServices();
        services.actionTime = "1700000123456";
        assertEquals("123456", services.generateActionTime());
        services.actionTime = "12345";
        assertEquals("12345", services.generateActionTime());
        GSNTracker tracker = new GSNTracker();
        tracker.partnerId = "P";
        tracker.appName = "A";
        tracker.uniqueId = "U";
        tracker.actionTime = "1700000123456";
        assertEquals("123456", tracker.generateActionTime());
        // The bulk signature hashes partnerId, appName and uniqueId, then the trailing six
        // characters of AAIDorIDFV, then the log text. Here that is "P" + "A" + "U" + "123456" +
        // "[]".
        tracker.AAIDorIDFV = "abcdef123456";
        assertEquals(md5("PAU123456[]"), tracker.generateBulkLogSignature("[]"));
        // With an empty AAIDorIDFV nothing is inserted between the unique id and the log text.
        tracker.AAIDorIDFV = "";
        assertEquals(md5("PAU[]"), tracker.generateBulkLogSignature("[]"));
    }

    @Test
    public void valuesAreFilteredThenUrlEncoded() {
        // GSNTracker.filterString drops carriage returns, line feeds and pipes, so "a\r\n|b"
        // becomes "ab". It passes null through as null.
        assertEquals("ab", GSNTracker.filterString("a\r\n|b"));
        assertEquals("", GSNTracker.filterString("%7%7CC"));
        assertNull(GSNTracker.filterString(null));
        // formatString turns null into "" and filters before it encodes. The pipe vanishes, then
        // space becomes "+", "&" becomes "%26" and "=" becomes "%3D".
        assertEquals("", GSNTracker.formatString(null));
        assertEquals("a+b%26c%3D", GSNTracker.formatString("a b&c=|"));
        // GSNTrackerServices has its own filterString and formatString, with rules that differ
        // from GSNTracker's, so both are pinned separately.
        assertEquals("ab", GSNTrackerServices.filterString("a%5Cr%5Cn|b"));
        assertEquals("", GSNTrackerServices.filterString("%5C%5Crr"));
        assertEquals("", GSNTrackerServices.formatString(null));
        assertEquals("a+b%26c", GSNTrackerServices.formatString("a b&c\n"));
    }

    @Test
    public void onlyAResultOfOneAcknowledgesAndAnAnswerThatIsNotJsonIsIgnored() {
        GSNTracker tracker = new GSNTracker();
        tracker._activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = tracker._activity.getPreferences(Activity.MODE_PRIVATE);
        // Both source keys are seeded so the test can see exactly which answer removes which key.
        prefs.edit().putString(GSNTracker.KEY_SOURCE, "s").putString(GSNTracker.KEY_SOURCE_FB, "f").commit();

        // A Result of "0", a body that is not JSON, a Result of "2" and an empty body all leave
        // the first-open flag and the stored source untouched.
        tracker.onResponseService("INSTALL", "{\"Result\":\"0\"}");
        tracker.onResponseService("INSTALL", "not json");
        tracker.onResponseService("SOURCE", "{\"Result\":\"2\"}");
        tracker.onResponseService("SOURCE", "");
        assertTrue(tracker.checkFirstOpenApp());
        assertTrue(prefs.contains(GSNTracker.KEY_SOURCE));

        // A Result of "1" for SOURCEFB removes only KEY_SOURCE_FB; KEY_SOURCE stays until its own
        // SOURCE answer acknowledges it.
        tracker.onResponseService("SOURCEFB", "{\"Result\":\"1\"}");
        assertFalse(prefs.contains(GSNTracker.KEY_SOURCE_FB));
        assertTrue(prefs.contains(GSNTracker.KEY_SOURCE));
        tracker.onResponseService("SOURCE", "{\"Result\":\"1\"}");
        assertFalse(prefs.contains(GSNTracker.KEY_SOURCE));
        // Only an acknowledged INSTALL ends the first-open state.
        tracker.onResponseService("INSTALL", "{\"Result\":\"1\"}");
        assertFalse(tracker.checkFirstOpenApp());
    }

    @Test
    public void aBulkEntryThatIsNotTheExpectedJsonBecomesADebugEntry() throws Exception {
        // An entry with both ActionType and ActionData is passed through as its own JSON.
        JSONObject log = new BulkLogObject("{\"ActionType\":\"T\",\"ActionData\":{\"k\":1}}").generateLog();
        assertEquals("T", log.getString("ActionType"));
        assertEquals(1, log.getJSONObject("ActionData").getInt("k"));

        // Without ActionData the entry becomes a LOG_DEBUG action that carries the raw text under
        // DebugString. A null entry carries "empty" instead.
        log = new BulkLogObject("{\"ActionType\":\"T\"}").generateLog();
        assertEquals("LOG_DEBUG", log.getString("ActionType"));
        assertEquals("{\"ActionType\":\"T\"}", log.getJSONObject("ActionData").getString("DebugString"));
        assertEquals("empty", new BulkLogObject(null).generateLog().getJSONObject("ActionData").getString("DebugString"));
    }

    @Test
    public void referrerParamsTakeTheFirstValueOfAnExactKey() {
        GSNInstallReferrer referrer = new GSNInstallReferrer(RuntimeEnvironment.getApplication());
        // In this referrer, the first utm_source value is "x=y", cut at its own "=" to "x", and
        // the later "z" is ignored. "utm_medium" has no "=" and so yields "". "utm" is a different
        // key and never matches "utm_source".
        referrer.referrerURL = "utm_medium&utm_source=x=y&utm_source=z&utm=w";
        assertEquals("x", referrer.getKeyReferrerParam("utm_source"));
        assertEquals("", referrer.getKeyReferrerParam("utm_medium"));
        assertEquals("", referrer.getKeyReferrerParam("utm_campaign"));
        // A missing referrer gives "" rather than null or an exception.
        referrer.referrerURL = null;
        assertEquals("", referrer.getKeyReferrerParam("utm_source"));
    }
}
