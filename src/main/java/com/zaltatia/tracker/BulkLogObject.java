/*
 * Wraps one custom log entry. The constructor parses JSON text that has a string ActionType and an
 * object ActionData, then stamps the current time. generateLog rebuilds those three fields as a
 * JSONObject.
 */
package com.zaltatia.tracker;

import org.json.JSONObject;

public class BulkLogObject {

    protected String actionType;
    protected long actionTime;
    protected JSONObject actionData;

    public BulkLogObject(String jsonString) {
        try {
            JSONObject jsonLog = new JSONObject(jsonString);
            actionType = jsonLog.getString("ActionType");
            actionTime = System.currentTimeMillis();
            actionData = jsonLog.getJSONObject("ActionData");
        }
        catch (Exception e) {
            // Any parse failure, such as invalid JSON or a missing key, replaces all fields with a
            // LOG_DEBUG entry that holds the raw text.
            createErrorLog(jsonString);
        }
    }

    public void createErrorLog(String jsonString) {
        try {
            actionType = "LOG_DEBUG";
            actionTime = System.currentTimeMillis();
            jsonString = jsonString == null ? "empty" : jsonString;
            JSONObject data = new JSONObject();
            data.put("DebugString", jsonString);
            actionData = data;
        }
        catch (Exception e) {}
    }

    public JSONObject generateLog() {
        try {
            JSONObject results = new JSONObject();
            results.put("ActionType", actionType);
            results.put("ActionTime", actionTime);
            results.put("ActionData", actionData);
            return results;
        }
        catch (Exception e) {}
        // A null result makes BulkLogMgr.scanLog skip this entry.
        return null;
    }
}
