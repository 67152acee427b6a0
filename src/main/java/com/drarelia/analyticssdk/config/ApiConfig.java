/*
 * Builds the batch event report URL from a base domain, dropping one trailing slash and adding an
 * appId query parameter only when one is given.
 */
package com.drarelia.analyticssdk.config;

public class ApiConfig {

    private ApiConfig() {
    }

    public static final String DEFAULT_REPORT_PATH = "/api/eventTracking/batchReport.json";

    public static String getReportUrl(String baseDomain, String appId) {
        // A missing or empty domain yields null rather than a path-only URL.
        if (baseDomain == null || baseDomain.isEmpty()) {
            return null;
        }
        String domain = baseDomain.endsWith("/")
                ? baseDomain.substring(0, baseDomain.length() - 1)
                : baseDomain;
        if (appId == null || appId.isEmpty()) {
            return domain + DEFAULT_REPORT_PATH;
        }
        return domain + DEFAULT_REPORT_PATH + "?appId=" + appId;
    }
}
