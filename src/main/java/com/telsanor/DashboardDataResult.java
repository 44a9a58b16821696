package com.telsanor;

import com.telsanor.model.DashboardDataResponse;

/**
 * Data holder class to hold dashboard data together with its request id.
 */
public class DashboardDataResult {
    private DashboardDataResponse dashboardData;
    private String requestId;

    /**
     * Ties a dashboard response to the request id it answers, so a caller can match or drop
     * replies by that id. Both values are stored as given.
     */
    public DashboardDataResult(DashboardDataResponse dashboardDataResponse, String requestId) {
        this.dashboardData = dashboardDataResponse;
        this.requestId = requestId;
    }

    public DashboardDataResponse getDashboardData() {
        return dashboardData;
    }

    public String getRequestId() {
        return requestId;
    }

    // Callers read the response also as "response" and "data", and the request id (the region
    // the sync was made for) also as "region", "userId" and "recordKey".
    public DashboardDataResponse getResponse() {
        return dashboardData;
    }

    public DashboardDataResponse getData() {
        return dashboardData;
    }

    public String getRegion() {
        return requestId;
    }

    public String getUserId() {
        return requestId;
    }

    public String getRecordKey() {
        return requestId;
    }
}
