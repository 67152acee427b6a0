/*
 * Describes one short-drama playback action. Both public constructors go through a static builder
 * that checks the behavior, fills defaults and returns an ordered map. The private constructor
 * derives AbstractEvent's string list from that map's values and keeps the map for buildPayload.
 * fromJson reads the same keys back, from either a flat object or one wrapped under "payload", and
 * calls the full constructor again so the same defaults apply.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.DramaContentTypeEnum;
import com.drarelia.analyticssdk.enums.DramaPlayBehaviorEnum;
import com.drarelia.analyticssdk.enums.EventType;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** 短剧事件。 */
public final class DramaEvent extends AbstractEvent {
    /**
     * A LinkedHashMap, so the order of its values, and with it the order of the string list,
     * follows the put order in payload().
     */
    private final Map<String, Object> payload;

    public DramaEvent(String dramaId, String dramaTitle, int episode, int totalEpisode,
            String mediaId, String videoId, int dramaDuration, int playDuration, int playProgress,
            DramaPlayBehaviorEnum playBehavior) {
        // Fills the type and tag fields with their defaults, SHORT_DRAMA as content type, an empty
        // trace id and a play speed of 100.
        this(dramaId, dramaTitle, episode, totalEpisode, mediaId, videoId, dramaDuration, playDuration, playProgress,
                playBehavior, "default", "默认分类", "default", "默认标签", DramaContentTypeEnum.SHORT_DRAMA, "", 100);
    }

    public DramaEvent(String dramaId, String dramaTitle, int episode, int totalEpisode,
            String mediaId, String videoId, int dramaDuration, int playDuration, int playProgress,
            DramaPlayBehaviorEnum playBehavior, String dramaTypeId, String dramaTypeName,
            String dramaTagKey, String dramaTagName, DramaContentTypeEnum dramaContentType,
            String recommendTraceId, int playSpeed) {
        this(payload(dramaId, dramaTitle, episode, totalEpisode, mediaId, videoId, dramaDuration, playDuration,
                playProgress, playBehavior, dramaTypeId, dramaTypeName, dramaTagKey, dramaTagName, dramaContentType,
                recommendTraceId, playSpeed));
    }

    /**
     * Building the map before super lets one map feed both the string list and the payload.
     */
    private DramaEvent(Map<String, Object> payload) {
        super(EventType.DRAMA_EVENT.getEvent(), EventPayloadSupport.factors(payload));
        this.payload = payload;
    }

    private static Map<String, Object> payload(String dramaId, String dramaTitle, int episode, int totalEpisode,
            String mediaId, String videoId, int dramaDuration, int playDuration, int playProgress,
            DramaPlayBehaviorEnum playBehavior, String dramaTypeId, String dramaTypeName, String dramaTagKey,
            String dramaTagName, DramaContentTypeEnum dramaContentType, String recommendTraceId, int playSpeed) {
        // A null behavior is rejected, while a null content type becomes SHORT_DRAMA.
        if (playBehavior == null) throw new IllegalArgumentException("playBehavior 不能为空");
        if (dramaContentType == null) dramaContentType = DramaContentTypeEnum.SHORT_DRAMA;
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("drama_id", EventPayloadSupport.orEmpty(dramaId));
        payload.put("drama_title", EventPayloadSupport.orEmpty(dramaTitle));
        payload.put("episode", episode);
        payload.put("total_episode", totalEpisode);
        payload.put("media_id", EventPayloadSupport.orEmpty(mediaId));
        payload.put("video_id", EventPayloadSupport.orEmpty(videoId));
        // Null, empty or whitespace-only type and tag values take the default, whereas the id,
        // title, media and video fields only turn null into "".
        payload.put("drama_type_id", EventPayloadSupport.defaultIfBlank(dramaTypeId, "default"));
        payload.put("drama_type_name", EventPayloadSupport.defaultIfBlank(dramaTypeName, "默认分类"));
        payload.put("drama_content_type", dramaContentType.getLabel());
        payload.put("recommend_trace_id", EventPayloadSupport.orEmpty(recommendTraceId));
        payload.put("drama_tag_key", EventPayloadSupport.defaultIfBlank(dramaTagKey, "default"));
        payload.put("drama_tag_name", EventPayloadSupport.defaultIfBlank(dramaTagName, "默认标签"));
        payload.put("drama_duration", dramaDuration);
        payload.put("play_duration", playDuration);
        payload.put("play_progress", playProgress);
        payload.put("play_speed", playSpeed);
        payload.put("play_behavior_key", playBehavior.getKey());
        payload.put("play_behavior_name", playBehavior.getDisplayName());
        return payload;
    }

    /**
     * Copies the map into a new JSONObject on each call.
     */
    @Override protected JSONObject buildPayload() { return new JSONObject(payload); }

    /**
     * drama_id, drama_title, media_id, video_id, the episode and timing integers and both behavior
     * fields are required with exact types; otherwise JSONException is thrown. The rest fall back
     * when absent or JSON null. An empty drama_type_id still ends up as "default", because the
     * constructor applies defaultIfBlank again.
     */
    public static DramaEvent fromJson(JSONObject json) throws JSONException {
        JSONObject payload = EventPayloadSupport.source(json);
        return new DramaEvent(EventPayloadSupport.string(payload, "drama_id"),
                EventPayloadSupport.string(payload, "drama_title"),
                EventPayloadSupport.integer(payload, "episode"),
                EventPayloadSupport.integer(payload, "total_episode"),
                EventPayloadSupport.string(payload, "media_id"),
                EventPayloadSupport.string(payload, "video_id"),
                EventPayloadSupport.integer(payload, "drama_duration"),
                EventPayloadSupport.integer(payload, "play_duration"),
                EventPayloadSupport.integer(payload, "play_progress"),
                DramaPlayBehaviorEnum.of(EventPayloadSupport.string(payload, "play_behavior_key"),
                        EventPayloadSupport.string(payload, "play_behavior_name")),
                EventPayloadSupport.string(payload, "drama_type_id", "default"),
                EventPayloadSupport.string(payload, "drama_type_name", "默认分类"),
                EventPayloadSupport.string(payload, "drama_tag_key", "default"),
                EventPayloadSupport.string(payload, "drama_tag_name", "默认标签"),
                DramaContentTypeEnum.of(EventPayloadSupport.string(payload, "drama_content_type", "short_drama")),
                EventPayloadSupport.string(payload, "recommend_trace_id", ""),
                EventPayloadSupport.integer(payload, "play_speed", 100));
    }

    /**
     * Wraps the map in a JSONObject and parses it the same way.
     */
    public static DramaEvent fromJson(Map<String, ?> json) throws JSONException {
        return fromJson(new JSONObject(json));
    }
}
