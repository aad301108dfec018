package com.zaltatia.tracker;

import org.json.JSONObject;

/**
 * One step of a group's chain in the bulk log. It keeps its predecessor's step name and the time
 * since that step, so the server can see the order and the time between steps.
 */
public class StepObject {

    protected String group;
    protected String keyName;
    protected String stepStatus;
    protected String stepName;
    protected String param1;
    protected String value;
    protected String param2;
    protected String param3;
    protected String param4;
    protected long actionTime;
    protected String lastStepName;
    protected long timeFromLastStep;

    public StepObject(String group, String keyName, String stepStatus, String stepName, String param1, String value,
                      StepObject last, String param2, String param3, String param4) {
        this.group = group;
        this.keyName = keyName;
        this.stepStatus = stepStatus;
        this.stepName = stepName;
        this.param1 = param1;
        this.value = value;
        this.param2 = param2;
        this.param3 = param3;
        this.param4 = param4;
        // Taken when the step is built, so the gap measures the time between building steps, not
        // between sending them.
        actionTime = System.currentTimeMillis();
        // The first step of a chain has no predecessor: an empty name and no time since it.
        lastStepName = last == null ? "" : last.stepName;
        // For example, a predecessor built at 1000 ms and this step at 1250 ms gives 250.
        timeFromLastStep = last == null ? 0 : actionTime - last.actionTime;
    }

    /**
     * The group becomes the top-level ActionType. Every other field goes under ActionData, so
     * entries from different groups share one shape.
     */
    public JSONObject generateLog() {
        try {
            JSONObject data = new JSONObject();
            data.put("KeyName", keyName);
            data.put("StepStatus", stepStatus);
            data.put("StepName", stepName);
            data.put("Value", value);
            data.put("Param1", param1);
            data.put("Param2", param2);
            data.put("Param3", param3);
            data.put("Param4", param4);
            data.put("LastStepName", lastStepName);
            data.put("TimeFromLastStep", timeFromLastStep);

            JSONObject results = new JSONObject();
            results.put("ActionType", group);
            results.put("ActionTime", actionTime);
            results.put("ActionData", data);
            return results;
        }
        catch (Exception e) {}
        // Null makes BulkLogMgr.scanLog skip this entry.
        return null;
    }
}
