/*
 * Checks the two request shapes GSNTrackerServices sends. A custom log goes to the step path with
 * signed query parameters, and a client log is posted to the portal with a MAC over its action and
 * params. Wi-Fi is connected first so that the IP field has an address to report.
 */
package com.zaltatia.tracker;

import static org.junit.Assert.assertEquals;
import static testsupport.TrackingServerRule.connectWifi;
import static testsupport.TrackingServerRule.md5;
import static testsupport.TrackingServerRule.param;
import static testsupport.TrackingServerRule.to;

import android.app.Activity;
import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.TrackingServer.Request;
import testsupport.TrackingServerRule;

@RunWith(RobolectricTestRunner.class)
public class GSNTrackerServicesTest {
    @Rule
    public TrackingServerRule server = new TrackingServerRule();

    @Test
    public void customLogsGoToTheStepUrlAndClientLogsArePostedWithTheirMac() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        connectWifi(activity, "192.168.1.20");
        // As a Context: an Activity would pick GSNTracker's initTracker(Activity).
        GSNTrackerServices.initTracker((Context) activity);
        GSNTrackerServices.setPartnerID("P9");
        // The app name's non-ASCII letters must come back unchanged in the query and are hashed as
        // the same characters inside the signature.
        GSNTrackerServices.setAppInfo("Ti\u1ebfn L\u00ean", "2");
        GSNTrackerServices.logCustom("open", "{\"x\":1}");
        Request custom = server.await(to("/trackingvn.tracker.example/TrackClickInstall/log_directstep.php", "CUSTOM_LOG"), 1).get(0);
        assertEquals("P9", param(custom.query, "partnerid"));
        assertEquals("Ti\u1ebfn L\u00ean", param(custom.query, "appname"));
        assertEquals("2", param(custom.query, "appVersion"));
        String time = param(custom.query, "actiontime");
        // The signature is the MD5 of partner ID, app name, unique ID, the last six characters of
        // the action time and the action type, joined without separators.
        assertEquals(md5("P9Ti\u1ebfn L\u00ean" + param(custom.query, "uniqueid") + time.substring(time.length() - 6) + "CUSTOM_LOG"),
                param(custom.query, "sig"));
        assertEquals("192.168.1.20", param(custom.query, "IP"));
        assertEquals("Android", param(custom.query, "appOS"));
        assertEquals("open", param(custom.query, "LogName"));
        assertEquals("{\"x\":1}", param(custom.query, "ExtraData"));

        GSNTrackerServices.logClientCustom(activity, "notifyOffline", "OPEN", "g1", "vn", "label");
        Request client = server.await(to("/portal-sea.portal.example/api/log/logclient2", null), 1).get(0);
        assertEquals("POST", client.method);
        assertEquals("notifyOffline", param(client.body, "action"));
        String params = param(client.body, "param");
        // The fields are platform, package name, an empty field, then the four values passed after
        // the action, all joined by $.
        assertEquals("Android$gsn.game.zingplaynew$$OPEN$g1$vn$label", params);
        // The MAC is recomputed with the class's own hmacSha256 over the action followed by the
        // params, then trimmed.
        assertEquals(new GSNTrackerServices().hmacSha256("notifyOffline" + params).trim(), param(client.body, "mac"));
    }
}
