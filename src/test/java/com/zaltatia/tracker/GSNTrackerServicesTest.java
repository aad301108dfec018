package com.zaltatia.tracker;

import static org.junit.Assert.assertEquals;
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
        // As a Context: an Activity would pick GSNTracker's initTracker(Activity).
        GSNTrackerServices.initTracker((Context) activity);
        GSNTrackerServices.setPartnerID("P9");
        GSNTrackerServices.setAppInfo("Portal", "2");
        GSNTrackerServices.logCustom("open", "{\"x\":1}");
        Request custom = server.await(to("/trackingvn.tracker.example/TrackClickInstall/log_directstep.php", "CUSTOM_LOG"), 1).get(0);
        assertEquals("P9", param(custom.query, "partnerid"));
        assertEquals("Portal", param(custom.query, "appname"));
        assertEquals("2", param(custom.query, "appVersion"));
        assertEquals("Android", param(custom.query, "appOS"));
        assertEquals("open", param(custom.query, "LogName"));
        assertEquals("{\"x\":1}", param(custom.query, "ExtraData"));

        GSNTrackerServices.logClientCustom(activity, "notifyOffline", "OPEN", "g1", "vn", "label");
        Request client = server.await(to("/portal-sea.portal.example/api/log/logclient2", null), 1).get(0);
        assertEquals("POST", client.method);
        assertEquals("notifyOffline", param(client.body, "action"));
        String params = param(client.body, "param");
        assertEquals("Android$gsn.game.zingplaynew$$OPEN$g1$vn$label", params);
        assertEquals(new GSNTrackerServices().hmacSha265("notifyOffline" + params).trim(), param(client.body, "mac"));
    }
}
