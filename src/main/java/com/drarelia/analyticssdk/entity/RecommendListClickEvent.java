/*
 * Records a click on a recommendation list item. The constructor turns each null string into ""
 * and passes those values, plus the content type's label, as six id factors. The fields hold the
 * same values, and buildPayload emits them along with client_version taken from the inherited
 * commonFields. The four-argument constructor leaves the content type null and the trace info
 * empty.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;
import com.drarelia.analyticssdk.enums.RecommendContentTypeEnum;
import com.drarelia.analyticssdk.utils.AnalyticsUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendListClickEvent extends AbstractEvent {

    private final String pageKey;
    private final String pageName;
    private final String recommendTraceId;
    private final String recommendId;
    /**
     * The only field allowed to stay null. Both the factors and the payload map a null type to "".
     */
    private final RecommendContentTypeEnum recommendContentType;
    private final String recommendTraceInfo;

    public RecommendListClickEvent(
            String pageKey,
            String pageName,
            String recommendTraceId,
            String recommendId
    ) {
        this(pageKey, pageName, recommendTraceId, recommendId, null, "");
    }

    public RecommendListClickEvent(
            String pageKey,
            String pageName,
            String recommendTraceId,
            String recommendId,
            RecommendContentTypeEnum recommendContentType,
            String recommendTraceInfo
    ) {
        // Factor order is page key, page name, trace id, id, type label, then trace info. The page
        // key is used unformatted here.
        super(EventType.RECOMMEND_LIST_CLICK.getEvent(), Arrays.asList(
                pageKey != null ? pageKey : "",
                pageName != null ? pageName : "",
                recommendTraceId != null ? recommendTraceId : "",
                recommendId != null ? recommendId : "",
                recommendContentType != null ? recommendContentType.getLabel() : "",
                recommendTraceInfo != null ? recommendTraceInfo : ""
        ));
        this.pageKey = pageKey != null ? pageKey : "";
        this.pageName = pageName != null ? pageName : "";
        this.recommendTraceId = recommendTraceId != null ? recommendTraceId : "";
        this.recommendId = recommendId != null ? recommendId : "";
        this.recommendContentType = recommendContentType;
        this.recommendTraceInfo = recommendTraceInfo != null ? recommendTraceInfo : "";
    }

    @Override
    protected JSONObject buildPayload() throws JSONException {
        JSONObject p = new JSONObject();
        // Formatting applies only to the payload, so the factor and the payload key can differ.
        p.put("page_key", AnalyticsUtils.formatPageKey(pageKey));
        p.put("page_name", pageName);
        p.put("recommend_trace_id", recommendTraceId);
        p.put("recommend_id", recommendId);
        p.put("recommend_content_type", recommendContentType != null ? recommendContentType.getLabel() : "");
        p.put("recommend_trace_info", recommendTraceInfo);
        // Depends on commonFields being filled before buildPayload runs. A null value would make
        // JSONObject.put leave client_version out.
        p.put("client_version", commonFields.get("client_version"));
        return p;
    }
}
