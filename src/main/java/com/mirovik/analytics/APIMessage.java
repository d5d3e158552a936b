/*
 * Holds one analytics API call as an API name and a parameter string, with a send time, a database
 * row id and a priority. The priority is derived from the API name only in the constructors, so
 * changing the name later through setApi leaves the priority unchanged.
 */
package com.mirovik.analytics;

/**
 * Analytics API information class
 */
public class APIMessage {
    public static final String apiOnStart = "Service.Start";
    public static final String apiUserFeedback = "Service.UserFeedback";
    public static final String apiCustomEvent = "Service.CustomEvent";
    public static final String apiSendPackage = "Service.SendPackage";
    public static final String apiErrorReport = "Service.ErrorReport";

    String api = "";
    String params = "";
    long time;
    int priority = 0;
    long dbId = -1;

    public APIMessage(String api, String params) {
        this.api = api;
        this.params = params;
        this.dbId = -1;

        setPriority();
    }

    public APIMessage(String api, String params, long id) {
        this.api = api;
        this.params = params;
        // Only a non-negative id is kept; for example, an id of -5 leaves dbId at its default of
        // -1, the value used for messages not yet read from the database.
        if (id >= 0)
            dbId = id;

        setPriority();
    }

    private void setPriority() {
        // Ranks by API name: error reports get 3, send-package and feedback get 2, custom events
        // get 1, and start or any unknown name gets 0.
        if (api.equals(apiErrorReport))
            priority = 3;
        else if (api.equals(apiSendPackage) ||
                api.equals(apiUserFeedback))
            priority = 2;
        else if (api.equals(apiCustomEvent))
            priority = 1;
        else
            priority = 0;
    }

    public int getPriority() {
        return priority;
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public boolean checkValid() {
        return true;
    }
}
