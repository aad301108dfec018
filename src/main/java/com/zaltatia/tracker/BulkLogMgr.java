/*
 * Batches tracking events and sends them together. addLog and addCustomLog queue entries and arm a
 * single timer through delayLog; when the timer fires, scanLog drains both queues into one JSON
 * array for GSNTracker.processBulkLog. init must run first: every entry point returns early while
 * isInit is false, and the timer's Handler and Runnable are only built by init's UI-thread task.
 * For each group and key, addLog keeps the latest StepObject so each new step is built with a link
 * to the one before it.
 */
package com.zaltatia.tracker;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BulkLogMgr {

    private Activity _act;
    private Handler _handlerLog;
    private Runnable _runableLog;
    /**
     * Both queues are synchronized lists, so a single add needs no extra lock, while scanLog locks
     * each list to read and clear it as one step.
     */
    private List<StepObject> logQueues = Collections.synchronizedList(new ArrayList<StepObject>());
    private List<BulkLogObject> logCustomQueues = Collections.synchronizedList(new ArrayList<BulkLogObject>());

    /**
     * Holds the most recent step for each group_keyName key and is never cleared by scanLog, so a
     * step logged after a send still links to its predecessor; access is guarded by locking the
     * map itself.
     */
    private HashMap<String, StepObject> stepLasts = new HashMap<>();

    /**
     * Stays true from the moment a flush is scheduled until the timer runs, so a burst of logs
     * schedules only one flush.
     */
    private boolean isDelay = false;
    private boolean isInit  = false;

    private static BulkLogMgr _inst;

    public BulkLogMgr() { isInit = false; }

    public static BulkLogMgr getInstance() {
        if(_inst == null)
            _inst = new BulkLogMgr();
        return _inst;
    }

    public void init(Activity act) {
        try {
            _act = act;

            isDelay = false;
            isInit = true;

            // Creating the Handler on the UI thread ties it to that thread's looper, so the
            // delayed Runnable and its scanLog call run there.
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _runableLog = new Runnable() {
                        @Override
                        public void run() {
                            isDelay = false;
                            scanLog();
                        }
                    };

                    _handlerLog = new Handler();
                }
            });
        } catch (Exception e) {
            Log.i(GSNTracker.SDK_VERSION,"BulkLog init error " + e.getMessage());
        }
    }

    public void delayLog() {
        try {
            if(!isDelay) {
                isDelay = true;

                _act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // These are set only once init's UI task has run; before that, this post
                        // does nothing.
                        if(_handlerLog != null && _runableLog != null)
                            _handlerLog.postDelayed(_runableLog, GSNTracker.TIME_INTERVAL_BULK_LOG);
                    }
                });
            }
        } catch (Exception e) {
            Log.i(GSNTracker.SDK_VERSION,"delayLog error " + e.getMessage());
        }
    }

    public void addLog(String group, String keyName, String step_status, String step_name, String value, String param1, String param2, String param3, String param4) {
        if (!isInit)
            return;

        delayLog();

        String stepGroupKey = generateStepGroupKey(group, keyName);
        StepObject newLog;
        synchronized (stepLasts) {
            // The previous step for this key, or null for its first one, goes into the new
            // StepObject; queueing it and recording it as latest under one lock keeps each chain
            // in call order.
            StepObject last = stepLasts.containsKey(stepGroupKey) ? stepLasts.get(stepGroupKey) : null;
            newLog = new StepObject(group, keyName, step_status, step_name, param1, value, last, param2, param3, param4);

            logQueues.add(newLog);
            stepLasts.put(stepGroupKey, newLog);
        }

        Log.i(GSNTracker.SDK_VERSION,"BulkLog " + stepGroupKey + " : " + newLog.generateLog().toString());
    }

    public void addCustomLog(String logJson) {
        if (!isInit)
            return;

        delayLog();

        BulkLogObject newLog = new BulkLogObject(logJson);
        logCustomQueues.add(newLog);

        Log.i(GSNTracker.SDK_VERSION,"BulkLog custom : " + newLog.generateLog().toString());
    }

    public void scanLog() {
        if (!isInit)
            return;

        try {
            JSONArray buffer = new JSONArray();
            // Copy and clear hold the list's lock, so a log added meanwhile waits for the next
            // flush.
            synchronized (logQueues) {
                for(int i = 0; i < logQueues.size(); i++) {
                    JSONObject log = logQueues.get(i).generateLog();
                    if (log != null)
                        buffer.put(log);
                }
                logQueues.clear();
            }

            synchronized (logCustomQueues) {
                for(int i = 0; i < logCustomQueues.size(); i++) {
                    JSONObject log = logCustomQueues.get(i).generateLog();
                    if (log != null)
                        buffer.put(log);
                }
                logCustomQueues.clear();
            }

            // Nothing is sent when both queues were empty or every entry produced null.
            if(buffer.length() > 0)
                GSNTracker.processBulkLog(buffer.toString());
        }
        catch (Exception e) {
            // On any failure both queues are emptied, so their entries are dropped rather than
            // retried.
            logQueues.clear();
            logCustomQueues.clear();
            Log.i(GSNTracker.SDK_VERSION,"scan bulk log error " + e.getMessage());
        }
    }

    private String generateStepGroupKey(String group, String keyName) {
        // For group "login" and keyName "fb" the key is "login_fb".
        return group + "_" + keyName;
    }
}
