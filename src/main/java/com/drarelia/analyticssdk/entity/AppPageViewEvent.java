/*
 * Records a page view with the user type, the page, referrer and current page with their names,
 * the load time, a page id, the entry time in seconds, the viewport size and a recommendation
 * trace. The two shorter constructors fill in defaults and chain to the full one. The full
 * constructor hands a 14-entry text list to the superclass and keeps the values in final fields.
 * Unlike the item events, the fields keep page keys unformatted: list entries are formatted
 * through keyForId, and buildPayload formats the keys again when it writes the JSON.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;
import com.drarelia.analyticssdk.utils.AnalyticsUtils;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 页面浏览事件
 */
public class AppPageViewEvent extends AbstractEvent {
    private final String userType;  // 用户类型
    private final String pageKey;  // 页面标识
    private final String pageName;    // 页面名称
    private final String referrerPageKey; // 来源页面的 key
    private final String referrerPageName;   // 来源页面名称
    private final String currentPageKey; // 当前页面的 key
    private final String currentPageName;  // 当前页面名称
    private final int pageLoadTime; // 页面加载时间
    private final String recommendTraceId;  // 推荐算法追踪标识
    private final String pageId;
    private final long pageEnterTs;
    private final int viewportWidth;
    private final int viewportHeight;

    /**
     * 创建页面浏览事件
     *
     * @param userType          用户类型
     * @param pageKey           页面 key
     * @param pageName          页面名称
     * @param referrerPageKey   来源页面 key
     * @param referrerPageName  来源页面名称
     * @param currentPageKey    当前页面 key
     * @param currentPageName   当前页面名称
     * @param pageLoadTime      页面加载时间
     * @param recommendTraceId  推荐算法标识
     */
    public AppPageViewEvent(String userType, String pageKey, String pageName, String referrerPageKey, String referrerPageName,
                            String currentPageKey, String currentPageName, int pageLoadTime, String recommendTraceId) {
        // Defaults are a random UUID with its dashes removed, giving a 32-character hex page id,
        // and the current time in seconds as the entry time. Both viewport dimensions default to
        // -1, the same value normalizeDimension produces for any negative size.
        this(userType, pageKey, pageName, referrerPageKey, referrerPageName,
                currentPageKey, currentPageName, pageLoadTime,
                UUID.randomUUID().toString().replace("-", ""), System.currentTimeMillis() / 1000L,
                -1, -1, recommendTraceId);
    }

    public AppPageViewEvent(String userType, String pageKey, String pageName, String referrerPageKey, String referrerPageName,
                            String currentPageKey, String currentPageName, int pageLoadTime) {
        // Shortest form: recommendTraceId becomes "", and the other defaults come from the
        // constructor above.
        this(userType, pageKey, pageName, referrerPageKey, referrerPageName,
                currentPageKey, currentPageName, pageLoadTime, "");
    }

    public AppPageViewEvent(String userType, String pageKey, String pageName, String referrerPageKey, String referrerPageName,
                            String currentPageKey, String currentPageName, int pageLoadTime,
                            String pageId, long pageEnterTs, int viewportWidth, int viewportHeight, String recommendTraceId) {
        // The entry order is fixed: page id, entry time, an empty slot, width, height and user
        // type. Then come key/name pairs for the page, the referrer and the current page, followed
        // by the load time and the trace. The third entry is always empty, and page_url is
        // likewise always "" in the payload. A pageEnterTs of 0 or less is listed as
        // System.currentTimeMillis() / 1000.
        super(EventType.APP_PAGE_VIEW.getEvent(), Arrays.asList(
                safe(pageId),
                String.valueOf(pageEnterTs > 0 ? pageEnterTs : System.currentTimeMillis() / 1000L),
                "",
                String.valueOf(normalizeDimension(viewportWidth)), String.valueOf(normalizeDimension(viewportHeight)),
                safe(userType),
                keyForId(pageKey), safe(pageName), keyForId(referrerPageKey), safe(referrerPageName),
                keyForId(currentPageKey), safe(currentPageName), String.valueOf(pageLoadTime), safe(recommendTraceId)
        ));
        this.userType = safe(userType);
        this.pageKey = safe(pageKey);
        this.pageName = safe(pageName);
        this.referrerPageKey = safe(referrerPageKey);
        this.referrerPageName = safe(referrerPageName);
        this.currentPageKey = safe(currentPageKey);
        this.currentPageName = safe(currentPageName);
        this.pageLoadTime = pageLoadTime;
        this.pageId = safe(pageId);
        // Applies the same fallback as the list entry, computed again here.
        this.pageEnterTs = pageEnterTs > 0 ? pageEnterTs : System.currentTimeMillis() / 1000L;
        this.viewportWidth = normalizeDimension(viewportWidth);
        this.viewportHeight = normalizeDimension(viewportHeight);
        this.recommendTraceId = safe(recommendTraceId);
    }

    /**
     * 构建页面浏览事件载荷信息
     *
     * @return 事件载荷信息
     */
    @Override
    protected JSONObject buildPayload() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("user_type", userType != null ? userType : "");
        // Keys are stored raw and formatted only at this point, so formatPageKey shapes both this
        // output and the list entries made through keyForId.
        object.put("page_key", AnalyticsUtils.formatPageKey(pageKey));
        object.put("page_name", pageName);
        object.put("referrer_page_key", AnalyticsUtils.formatPageKey(referrerPageKey));
        object.put("referrer_page_name", referrerPageName);
        object.put("current_page_key", AnalyticsUtils.formatPageKey(currentPageKey));
        object.put("current_page_name", currentPageName);
        object.put("page_load_time", pageLoadTime);
        object.put("page_id", pageId);
        object.put("page_enter_ts", pageEnterTs);
        object.put("page_url", "");
        object.put("viewport_width", viewportWidth);
        object.put("viewport_height", viewportHeight);
        object.put("recommend_trace_id", recommendTraceId);
        return object;
    }

    /**
     * Turns null into "" for every string field and list entry.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static String keyForId(String value) {
        // Unlike the payload path, a null from formatPageKey is turned into "", so the list never
        // holds null.
        String formatted = AnalyticsUtils.formatPageKey(value);
        return formatted == null ? "" : formatted;
    }

    private static int normalizeDimension(int value) {
        // Any negative size collapses to -1, while 0 and positive sizes pass through; for example,
        // -5 gives -1 and 1080 stays 1080.
        return value < 0 ? -1 : value;
    }
}
