/*
 * Records a click with its position, click percentages, screen, viewport and page sizes, and
 * scroll offsets. Every constructor funnels into the full one. That constructor normalizes each
 * value once for the superclass factor list and again, identically, for the fields, so factors and
 * payload agree. Negative numbers mean "unknown" and collapse to -1. Percentages are clamped to
 * the range 0 to 100. scrollLeft is checked against the page and viewport widths. The page key is
 * formatted by AnalyticsUtils.formatPageKey for the factors at construction, and for the payload
 * in buildPayload.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;
import com.drarelia.analyticssdk.utils.AnalyticsUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class PageClickEvent extends AbstractEvent {

    private final String pageKey;
    private final String pageName;
    private final int clickPageX;
    private final int clickPageY;
    private final int clickXPercent;
    private final int clickYPercent;
    private final int screenWidth;
    private final int screenHeight;
    private final String recommendTraceId;

    private final int clickViewportX;
    private final int clickViewportY;
    private final int clickDocumentX;
    private final int clickDocumentY;
    private final int viewportWidth;
    private final int viewportHeight;
    private final int pageWidth;
    private final int pageHeight;
    private final int scrollTop;
    private final int scrollLeft;

    public PageClickEvent(String pageKey, String pageName, int clickPageX, int clickPageY,
                          int clickXPercent, int clickYPercent,
                          int screenWidth, int screenHeight) {
        // Uses an empty recommendation trace id.
        this(pageKey, pageName, clickPageX, clickPageY, clickXPercent, clickYPercent, screenWidth, screenHeight, "");
    }

    public PageClickEvent(String pageKey, String pageName, int clickPageX, int clickPageY,
                          int clickXPercent, int clickYPercent,
                          int screenWidth, int screenHeight, String recommendTraceId) {
        // Supplies defaults. The viewport click copies the page click, the viewport size copies
        // the screen size, and document coordinates, page size and scroll offsets are -1. For
        // example, a click at (120, 300) on a 1080x2340 screen yields viewport (120, 300), a
        // 1080x2340 viewport and -1 for the rest.
        this(pageKey, pageName, clickPageX, clickPageY, clickXPercent, clickYPercent,
                screenWidth, screenHeight,
                clickPageX, clickPageY,
                -1, -1,
                screenWidth, screenHeight,
                -1, -1, -1, -1,
                recommendTraceId);
    }

    public PageClickEvent(String pageKey,
                          String pageName,
                          int clickPageX,
                          int clickPageY,
                          int clickXPercent,
                          int clickYPercent,
                          int screenWidth,
                          int screenHeight,
                          int clickViewportX,
                          int clickViewportY,
                          int clickDocumentX,
                          int clickDocumentY,
                          int viewportWidth,
                          int viewportHeight,
                          int pageWidth,
                          int pageHeight,
                          int scrollTop,
                          int scrollLeft,
                          String recommendTraceId) {
        // The factor order differs from the payload key order. clickPageX and clickPageY are the
        // only coordinates passed through without normalizing, so a negative value stays as is.
        // keyForId turns a null formatted key into "".
        super(EventType.PAGE_CLICK.getEvent(), Arrays.asList(
                keyForId(pageKey),
                safe(pageName),
                String.valueOf(clickPageX),
                String.valueOf(clickPageY),
                String.valueOf(normalizeCoordinate(clickViewportX)),
                String.valueOf(normalizeCoordinate(clickViewportY)),
                String.valueOf(normalizeUnknown(clickDocumentX)),
                String.valueOf(normalizeUnknown(clickDocumentY)),
                String.valueOf(clampPercent(clickXPercent)),
                String.valueOf(clampPercent(clickYPercent)),
                String.valueOf(normalizeDimension(screenWidth)),
                String.valueOf(normalizeDimension(screenHeight)),
                String.valueOf(normalizeDimension(viewportWidth)),
                String.valueOf(normalizeDimension(viewportHeight)),
                String.valueOf(normalizeUnknown(pageWidth)),
                String.valueOf(normalizeUnknown(pageHeight)),
                String.valueOf(normalizeUnknown(scrollTop)),
                String.valueOf(validScrollLeft(pageWidth, viewportWidth, scrollLeft)),
                safe(recommendTraceId)
        ));
        // Holds the unformatted key (null becomes ""). Formatting happens later in buildPayload.
        this.pageKey = safe(pageKey);
        this.pageName = safe(pageName);
        this.clickPageX = clickPageX;
        this.clickPageY = clickPageY;
        this.clickXPercent = clampPercent(clickXPercent);
        this.clickYPercent = clampPercent(clickYPercent);
        this.screenWidth = normalizeDimension(screenWidth);
        this.screenHeight = normalizeDimension(screenHeight);
        this.clickViewportX = normalizeCoordinate(clickViewportX);
        this.clickViewportY = normalizeCoordinate(clickViewportY);
        this.clickDocumentX = normalizeUnknown(clickDocumentX);
        this.clickDocumentY = normalizeUnknown(clickDocumentY);
        this.viewportWidth = normalizeDimension(viewportWidth);
        this.viewportHeight = normalizeDimension(viewportHeight);
        this.pageWidth = normalizeUnknown(pageWidth);
        this.pageHeight = normalizeUnknown(pageHeight);
        this.scrollTop = normalizeUnknown(scrollTop);
        // Receives the raw widths. A negative width makes the bounds check skip, which matches
        // treating it as unknown.
        this.scrollLeft = validScrollLeft(pageWidth, viewportWidth, scrollLeft);
        this.recommendTraceId = safe(recommendTraceId);
    }

    @Override
    protected JSONObject buildPayload() throws JSONException {
        JSONObject p = new JSONObject();
        // Unlike keyForId, there is no null guard here. A null from formatPageKey would make
        // JSONObject.put drop page_key from the payload.
        p.put("page_key", AnalyticsUtils.formatPageKey(pageKey));
        p.put("page_name", pageName);
        p.put("click_page_x", clickPageX);
        p.put("click_page_y", clickPageY);
        p.put("click_viewport_x", clickViewportX);
        p.put("click_viewport_y", clickViewportY);
        p.put("click_document_x", clickDocumentX);
        p.put("click_document_y", clickDocumentY);
        p.put("click_x_percent", clickXPercent);
        p.put("click_y_percent", clickYPercent);
        p.put("screen_width", screenWidth);
        p.put("screen_height", screenHeight);
        p.put("viewport_width", viewportWidth);
        p.put("viewport_height", viewportHeight);
        p.put("page_width", pageWidth);
        p.put("page_height", pageHeight);
        p.put("scroll_top", scrollTop);
        p.put("scroll_left", scrollLeft);
        p.put("recommend_trace_id", recommendTraceId);
        return p;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static String keyForId(String value) {
        String key = AnalyticsUtils.formatPageKey(value);
        return key == null ? "" : key;
    }

    /**
     * For example, 130 becomes 100, -5 becomes 0 and 42 stays 42.
     */
    private static int clampPercent(int value) {
        return Math.max(0, Math.min(100, value));
    }

    /**
     * Any negative value, for example -7, becomes -1. Zero and positive values are kept. The next
     * two helpers follow the same rule.
     */
    private static int normalizeCoordinate(int value) {
        return value < 0 ? -1 : value;
    }

    private static int normalizeDimension(int value) {
        return value < 0 ? -1 : value;
    }

    private static int normalizeUnknown(int value) {
        return value < 0 ? -1 : value;
    }

    /**
     * A negative scrollLeft gives -1. When both widths are known and scrollLeft is positive, the
     * value is rejected if the page is narrower than the viewport or if it exceeds the maximum
     * pageWidth - viewportWidth. For example, with page 1500 and viewport 1080 the maximum is 420,
     * so 400 is kept and 500 becomes -1. Zero is always kept.
     */
    private static int validScrollLeft(int pageWidth, int viewportWidth, int scrollLeft) {
        if (scrollLeft < 0) return -1;
        if (pageWidth >= 0 && viewportWidth >= 0 && scrollLeft > 0
                && (pageWidth < viewportWidth || scrollLeft > pageWidth - viewportWidth)) {
            return -1;
        }
        return scrollLeft;
    }
}
