/*
 * Records a recommendation list being shown, with the same null-to-"" handling as the click event.
 * The six id factors passed to the superclass put the content type label third, before the trace
 * id, whereas the click event puts it fifth. buildPayload re-emits the stored fields with a
 * formatted page key and adds client_version from the inherited commonFields. The five-argument
 * constructor leaves the trace info empty.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;
import com.drarelia.analyticssdk.enums.RecommendContentTypeEnum;
import com.drarelia.analyticssdk.utils.AnalyticsUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendListViewEvent extends AbstractEvent {

    private final String pageKey;
    private final String pageName;
    /**
     * May stay null. Its label, or "", is what reaches the factors and the payload.
     */
    private final RecommendContentTypeEnum recommendContentType;
    private final String recommendTraceId;
    private final String recommendId;
    private final String recommendTraceInfo;

    public RecommendListViewEvent(
            String pageKey,
            String pageName,
            RecommendContentTypeEnum recommendContentType,
            String recommendTraceId,
            String recommendId
    ) {
        this(pageKey, pageName, recommendContentType, recommendTraceId, recommendId, "");
    }

    public RecommendListViewEvent(
            String pageKey,
            String pageName,
            RecommendContentTypeEnum recommendContentType,
            String recommendTraceId,
            String recommendId,
            String recommendTraceInfo
    ) {
        // The order here fixes the factor list: page key (unformatted), page name, type label,
        // trace id, id, trace info.
        super(EventType.RECOMMEND_LIST_VIEW.getEvent(), Arrays.asList(
                pageKey != null ? pageKey : "",
                pageName != null ? pageName : "",
                recommendContentType != null ? recommendContentType.getLabel() : "",
                recommendTraceId != null ? recommendTraceId : "",
                recommendId != null ? recommendId : "",
                recommendTraceInfo != null ? recommendTraceInfo : ""
        ));
        this.pageKey = pageKey != null ? pageKey : "";
        this.pageName = pageName != null ? pageName : "";
        this.recommendContentType = recommendContentType;
        this.recommendTraceId = recommendTraceId != null ? recommendTraceId : "";
        this.recommendId = recommendId != null ? recommendId : "";
        this.recommendTraceInfo = recommendTraceInfo != null ? recommendTraceInfo : "";
    }

    @Override
    protected JSONObject buildPayload() throws JSONException {
        JSONObject p = new JSONObject();
        // Only the payload formats the page key, and the factors keep the raw value.
        p.put("page_key", AnalyticsUtils.formatPageKey(pageKey));
        p.put("page_name", pageName);
        p.put("recommend_content_type", recommendContentType != null ? recommendContentType.getLabel() : "");
        p.put("recommend_trace_id", recommendTraceId);
        p.put("recommend_id", recommendId);
        p.put("recommend_trace_info", recommendTraceInfo);
        // Read from the inherited commonFields at payload time. A null value would leave
        // client_version out of the JSON.
        p.put("client_version", commonFields.get("client_version"));
        return p;
    }
}
