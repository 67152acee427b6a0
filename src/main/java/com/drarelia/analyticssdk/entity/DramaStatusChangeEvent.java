/*
 * Describes a change between drama episodes, built the same way as DramaEvent. A static builder
 * checks and orders the fields into a map, and that map feeds both AbstractEvent's string list and
 * the payload. fromJson reads the same keys back, flat or wrapped under "payload".
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.DramaBehaviorEnum;
import com.drarelia.analyticssdk.enums.EventType;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** 短剧状态变更事件。 */
public final class DramaStatusChangeEvent extends AbstractEvent {
    private final Map<String, Object> payload;

    public DramaStatusChangeEvent(String dramaId, String dramaTitle, int episode,
            String mediaId, String videoId, int preEpisode,
            DramaBehaviorEnum dramaBehavior) {
        this(payload(dramaId, dramaTitle, episode, mediaId, videoId, preEpisode, dramaBehavior));
    }

    /**
     * The string list is taken from the map's values in put order, so reordering the puts in
     * payload() reorders that list.
     */
    private DramaStatusChangeEvent(Map<String, Object> payload) {
        super(EventType.DRAMA_STATUS_CHANGE.getEvent(), EventPayloadSupport.factors(payload));
        this.payload = payload;
    }

    private static Map<String, Object> payload(String dramaId, String dramaTitle, int episode, String mediaId,
            String videoId, int preEpisode, DramaBehaviorEnum dramaBehavior) {
        // A null behavior is rejected, while the text ids only turn null into "".
        if (dramaBehavior == null) throw new IllegalArgumentException("dramaBehavior 不能为空");
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("drama_id", EventPayloadSupport.orEmpty(dramaId));
        payload.put("drama_title", EventPayloadSupport.orEmpty(dramaTitle));
        payload.put("episode", episode);
        payload.put("media_id", EventPayloadSupport.orEmpty(mediaId));
        payload.put("video_id", EventPayloadSupport.orEmpty(videoId));
        payload.put("pre_episode", preEpisode);
        payload.put("drama_behavior_key", dramaBehavior.getKey());
        payload.put("drama_behavior_name", dramaBehavior.getDisplayName());
        return payload;
    }

    /**
     * Copies the map into a new JSONObject on each call.
     */
    @Override protected JSONObject buildPayload() { return new JSONObject(payload); }

    /**
     * Every field is required here: a missing key, a non-String text field or a non-integral
     * number throws JSONException.
     */
    public static DramaStatusChangeEvent fromJson(JSONObject json) throws JSONException {
        JSONObject payload = EventPayloadSupport.source(json);
        return new DramaStatusChangeEvent(EventPayloadSupport.string(payload, "drama_id"),
                EventPayloadSupport.string(payload, "drama_title"),
                EventPayloadSupport.integer(payload, "episode"),
                EventPayloadSupport.string(payload, "media_id"),
                EventPayloadSupport.string(payload, "video_id"),
                EventPayloadSupport.integer(payload, "pre_episode"),
                DramaBehaviorEnum.of(EventPayloadSupport.string(payload, "drama_behavior_key"),
                        EventPayloadSupport.string(payload, "drama_behavior_name")));
    }

    public static DramaStatusChangeEvent fromJson(Map<String, ?> json) throws JSONException {
        return fromJson(new JSONObject(json));
    }
}
