/*
 * Builds a post interaction event from an insertion-ordered map that payload() creates once. The
 * map supplies the superclass factors through EventPayloadSupport.factors and is also the source
 * of buildPayload. The short constructor fills in the default type and tag, an empty trace id and
 * VIEW. fromJson reverses the mapping: it reads keys through EventPayloadSupport.source and turns
 * the stored label and behaviour back into enums. The defaults used by the constructor, payload()
 * and fromJson are the same values, so a round trip keeps them.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;
import com.drarelia.analyticssdk.enums.PostContentTypeEnum;
import com.drarelia.analyticssdk.enums.PostEventEnum;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PostEvent extends AbstractEvent {

    /**
     * Key order follows insertion in payload(), and the factors are derived from this same map.
     */
    private final Map<String, Object> payload;

    public PostEvent(
            String mediaId,
            String postId,
            String postTitle,
            long postCreateTimeEpochMs,
            String postUserId,
            String postUserNick,
            PostContentTypeEnum postContentType
    ) {
        // These defaults equal the ones payload() substitutes for blank values, so both paths
        // produce identical maps.
        this(
                mediaId, postId, postTitle, postCreateTimeEpochMs, postUserId, postUserNick,
                postContentType,
                "default",
                "默认分类",
                "default",
                "默认标签",
                "",
                PostEventEnum.VIEW
        );
    }

    public PostEvent(
            String mediaId,
            String postId,
            String postTitle,
            long postCreateTimeEpochMs,
            String postUserId,
            String postUserNick,
            PostContentTypeEnum postContentType,
            String postTypeId,
            String postTypeName,
            String postTagKey,
            String postTagName,
            String recommendTraceId,
            PostEventEnum postBehavior
    ) {
        this(payload(
                mediaId, postId, postTitle, postCreateTimeEpochMs, postUserId, postUserNick,
                postContentType, postTypeId, postTypeName, postTagKey, postTagName, recommendTraceId, postBehavior
        ));
    }

    /**
     * The factors are computed from the map before it is stored, so the factors and the payload
     * come from one source.
     */
    private PostEvent(Map<String, Object> payload) {
        super(EventType.POST_EVENT.getEvent(), EventPayloadSupport.factors(payload));
        this.payload = payload;
    }

    private static Map<String, Object> payload(
            String mediaId,
            String postId,
            String postTitle,
            long postCreateTimeEpochMs,
            String postUserId,
            String postUserNick,
            PostContentTypeEnum postContentType,
            String postTypeId,
            String postTypeName,
            String postTagKey,
            String postTagName,
            String recommendTraceId,
            PostEventEnum postBehavior
    ) {
        // The content type is mandatory. Null throws before any map is built, and nothing else is
        // checked here.
        if (postContentType == null) throw new IllegalArgumentException("postContentType 不能为空");
        // A null behaviour becomes VIEW, matching the short constructor.
        PostEventEnum finalBehavior = postBehavior == null ? PostEventEnum.VIEW : postBehavior;
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("media_id", EventPayloadSupport.orEmpty(mediaId));
        p.put("post_id", EventPayloadSupport.orEmpty(postId));
        p.put("post_title", EventPayloadSupport.orEmpty(postTitle));
        // Stored in seconds, the unit that EventValidator keeps for post_create_time.
        p.put("post_create_time", postCreateTimeEpochMs / 1000);
        p.put("post_user_id", EventPayloadSupport.orEmpty(postUserId));
        p.put("post_user_nick", EventPayloadSupport.orEmpty(postUserNick));
        // The type and tag fields go through defaultIfBlank with the short constructor's defaults,
        // while the id, title, user and trace fields only map null to "" through orEmpty.
        p.put("post_type_id", EventPayloadSupport.defaultIfBlank(postTypeId, "default"));
        p.put("post_type_name", EventPayloadSupport.defaultIfBlank(postTypeName, "默认分类"));
        p.put("post_content_type", postContentType.getLabel());
        p.put("recommend_trace_id", EventPayloadSupport.orEmpty(recommendTraceId));
        p.put("post_tag_key", EventPayloadSupport.defaultIfBlank(postTagKey, "default"));
        p.put("post_tag_name", EventPayloadSupport.defaultIfBlank(postTagName, "默认标签"));
        p.put("post_behavior_key", finalBehavior.getKey());
        p.put("post_behavior_name", finalBehavior.getDisplayName());
        return p;
    }

    @Override
    protected JSONObject buildPayload() {
        // new JSONObject(map) builds a fresh object on each call, so edits to the result do not
        // reach the stored map.
        return new JSONObject(payload);
    }

    public static PostEvent fromJson(JSONObject json) throws JSONException {
        JSONObject p = EventPayloadSupport.source(json);
        // Missing type, tag and trace keys fall back to the same defaults used at construction.
        // post_create_time is read back from seconds into the constructor's milliseconds.
        return new PostEvent(
                EventPayloadSupport.string(p, "media_id"),
                EventPayloadSupport.string(p, "post_id"),
                EventPayloadSupport.string(p, "post_title"),
                EventPayloadSupport.longValue(p, "post_create_time") * 1000,
                EventPayloadSupport.string(p, "post_user_id"),
                EventPayloadSupport.string(p, "post_user_nick"),
                PostContentTypeEnum.of(EventPayloadSupport.string(p, "post_content_type")),
                EventPayloadSupport.string(p, "post_type_id", "default"),
                EventPayloadSupport.string(p, "post_type_name", "默认分类"),
                EventPayloadSupport.string(p, "post_tag_key", "default"),
                EventPayloadSupport.string(p, "post_tag_name", "默认标签"),
                EventPayloadSupport.string(p, "recommend_trace_id", ""),
                PostEventEnum.of(
                        EventPayloadSupport.defaultIfBlank(EventPayloadSupport.string(p, "post_behavior_key", ""), "view"),
                        EventPayloadSupport.defaultIfBlank(EventPayloadSupport.string(p, "post_behavior_name", ""), "展示")
                )
        );
    }

    /**
     * Wraps the map in a JSONObject and delegates, so both overloads parse identically.
     */
    public static PostEvent fromJson(Map<String, ?> json) throws JSONException {
        return fromJson(new JSONObject(json));
    }
}
