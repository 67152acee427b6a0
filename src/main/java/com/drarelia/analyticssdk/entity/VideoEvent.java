/*
 * Records one video playback action as a VIDEO_EVENT. The constructors turn null inputs into empty
 * strings and derive an ordered list of id factors from the same values. That list goes with the
 * event name to AbstractEvent, while buildPayload writes the stored fields under snake_case keys.
 * fromJson reads those same keys back into a new event. The shorter constructors all funnel into
 * the ten-argument one, which gets an empty postId and a playSpeed of 100 when none is given.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;
import com.drarelia.analyticssdk.enums.VideoContentTypeEnum;
import com.drarelia.analyticssdk.enums.VideoEventEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoEvent extends AbstractEvent {
    private final String videoId;
    private final String videoTitle;
    private final String videoTypeId;
    private final String videoTypeName;
    private final String videoTagKey;
    private final String videoTagName;
    private final int videoDuration;
    private final int playDuration;
    private final int playProgress;
    private final VideoEventEnum videoBehavior;
    private final VideoContentTypeEnum videoContentType;
    private final String mediaId;
    private final String recommendTraceId;
    private final String postId;
    /**
     * Written as play_speed in every payload; the shorter constructors pass 100, and fromJson
     * passes 100 as the fallback for a missing key.
     */
    private final int playSpeed;

    /**
     * @param metadata     视频元数据；null 时视频维度字段为空值
     * @param mediaId      null 时按空字符串处理
     */
    public VideoEvent(VideoMetadata metadata,
                      int videoDuration,
                      int playDuration,
                      int playProgress,
                      VideoEventEnum videoBehavior,
                      VideoContentTypeEnum videoContentType,
                      String mediaId,
                      String recommendTraceId) {
        this(metadata, videoDuration, playDuration, playProgress, videoBehavior, videoContentType, mediaId, recommendTraceId, "", 100);
    }

    /**
     * 完整构造函数，支持 postId 和 playSpeed 可选字段。
     *
     * @param metadata         视频元数据；null 时视频维度字段为空值
     * @param mediaId          可选；null 时按空字符串处理
     * @param postId           videoContentType 为 POST_VIDEO 时生效，其他类型传 null 或空串均可
     * @param playSpeed        播放速度，简化构造函数默认传 100
     */
    public VideoEvent(VideoMetadata metadata,
                      int videoDuration,
                      int playDuration,
                      int playProgress,
                      VideoEventEnum videoBehavior,
                      VideoContentTypeEnum videoContentType,
                      String mediaId,
                      String recommendTraceId,
                      String postId,
                      int playSpeed) {
        // The id factors are computed from the raw arguments before any field is set, because the
        // super call must come first. idFactors therefore repeats the same null-to-empty rules
        // that the assignments below use.
        super(EventType.VIDEO_EVENT.getEvent(),
                idFactors(metadata, videoDuration, playDuration, playProgress,
                        videoBehavior, videoContentType, recommendTraceId, postId, playSpeed));

        // A null metadata yields empty strings for all six video dimensions; a non-null one is
        // copied field by field as given.
        this.videoId = metadata != null ? metadata.videoId : "";
        this.videoTitle = metadata != null ? metadata.videoTitle : "";
        this.videoTypeId = metadata != null ? metadata.videoTypeId : "";
        this.videoTypeName = metadata != null ? metadata.videoTypeName : "";
        this.videoTagKey = metadata != null ? metadata.videoTagKey : "";
        this.videoTagName = metadata != null ? metadata.videoTagName : "";
        this.videoDuration = videoDuration;
        this.playDuration = playDuration;
        this.playProgress = playProgress;
        // Behavior and content type are kept as given, possibly null; buildPayload writes empty
        // strings in their place.
        this.videoBehavior = videoBehavior;
        this.videoContentType = videoContentType;
        // mediaId, recommendTraceId and postId are stored as empty strings when null, so
        // buildPayload always has a string to write for them.
        this.mediaId = mediaId != null ? mediaId : "";
        this.recommendTraceId = recommendTraceId != null ? recommendTraceId : "";
        this.postId = postId != null ? postId : "";
        this.playSpeed = playSpeed;
    }

    /**
     * Builds the factors in a fixed order: the six metadata strings, the three integers as decimal
     * text, behavior key and display name, content type label, trace id, then postId only for post
     * videos, and playSpeed last. mediaId is not among them. Example: a non-post event with
     * playSpeed 150 yields 14 entries ending in "150"; the same event as a post video yields 15,
     * with postId just before "150".
     */
    private static List<String> idFactors(VideoMetadata metadata,
                                          int videoDuration,
                                          int playDuration,
                                          int playProgress,
                                          VideoEventEnum videoBehavior,
                                          VideoContentTypeEnum videoContentType,
                                          String recommendTraceId,
                                          String postId,
                                          int playSpeed) {
        // The fixed part goes into a fresh ArrayList because Arrays.asList is fixed-size, and the
        // add calls below would throw on it.
        List<String> factors = new ArrayList<String>(Arrays.asList(
                metadata != null ? metadata.videoId : "",
                metadata != null ? metadata.videoTitle : "",
                metadata != null ? metadata.videoTypeId : "",
                metadata != null ? metadata.videoTypeName : "",
                metadata != null ? metadata.videoTagKey : "",
                metadata != null ? metadata.videoTagName : "",
                String.valueOf(videoDuration),
                String.valueOf(playDuration),
                String.valueOf(playProgress),
                videoBehavior != null ? videoBehavior.getKey() : "",
                videoBehavior != null ? videoBehavior.getDisplayName() : "",
                videoContentType != null ? videoContentType.getLabel() : "",
                recommendTraceId != null ? recommendTraceId : ""
        ));
        if (isPostVideo(videoContentType)) {
            factors.add(postId != null ? postId : "");
        }
        factors.add(String.valueOf(playSpeed));
        return factors;
    }

    /**
     * Post videos are recognised by label rather than by instance, so any content type whose label
     * is post_video counts; null means not a post video.
     */
    private static boolean isPostVideo(VideoContentTypeEnum contentType) {
        return contentType != null && "post_video".equals(contentType.getLabel());
    }

    /**
     * 兼容构造：recommendTraceId、postId 使用空值。
     */
    public VideoEvent(String videoId,
                      String videoTitle,
                      String videoTypeId,
                      String videoTypeName,
                      String videoTagKey,
                      String videoTagName,
                      int videoDuration,
                      int playDuration,
                      int playProgress,
                      VideoEventEnum videoBehavior,
                      VideoContentTypeEnum videoContentType,
                      String mediaId) {
        // Wraps the six strings into a VideoMetadata and passes an empty recommendTraceId; the
        // eight-argument constructor then supplies an empty postId and playSpeed 100.
        this(new VideoMetadata(videoId, videoTitle, videoTypeId, videoTypeName, videoTagKey, videoTagName),
                videoDuration, playDuration, playProgress, videoBehavior, videoContentType, mediaId, "");
    }

    /**
     * 兼容构造（mediaId 使用空值，videoContentType 为 null）。
     */
    public VideoEvent(String videoId,
                      String videoTitle,
                      String videoTypeId,
                      String videoTypeName,
                      String videoTagKey,
                      String videoTagName,
                      int videoDuration,
                      int playDuration,
                      int playProgress,
                      VideoEventEnum videoBehavior) {
        // Like the constructor above, but with no content type and empty mediaId and
        // recommendTraceId. The payload's video_content_type is therefore empty and post_id is
        // never written.
        this(new VideoMetadata(videoId, videoTitle, videoTypeId, videoTypeName, videoTagKey, videoTagName),
                videoDuration, playDuration, playProgress, videoBehavior, null, "", "");
    }

    @Override
    protected JSONObject buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("video_id", videoId);
        payload.put("video_title", videoTitle);
        payload.put("video_type_id", videoTypeId);
        payload.put("video_type_name", videoTypeName);
        payload.put("video_tag_key", videoTagKey);
        payload.put("video_tag_name", videoTagName);
        payload.put("video_duration", videoDuration);
        payload.put("play_duration", playDuration);
        payload.put("play_speed", playSpeed);
        payload.put("play_progress", playProgress);
        payload.put("video_behavior_key", videoBehavior != null ? videoBehavior.getKey() : "");
        payload.put("video_behavior_name", videoBehavior != null ? videoBehavior.getDisplayName() : "");
        payload.put("video_content_type", videoContentType != null ? videoContentType.getLabel() : "");
        // post_id appears only for post videos, matching idFactors, so the payload and the factors
        // agree on when postId matters.
        if (isPostVideo(videoContentType)) {
            payload.put("post_id", postId);
        }
        payload.put("media_id", mediaId);
        payload.put("recommend_trace_id", recommendTraceId);
        return payload;
    }

    /**
     * Empty or missing behavior strings fall back to video_play and its default display name. The
     * key and the name are defaulted independently, so a payload with only a key keeps that key
     * and gets the default name. An empty content type becomes null instead of being passed to
     * VideoContentTypeEnum.of.
     */
    public static VideoEvent fromJson(JSONObject payload) throws JSONException {
        String behaviorKey = EventPayloadSupport.string(payload, "video_behavior_key", "");
        String behaviorName = EventPayloadSupport.string(payload, "video_behavior_name", "");
        String contentTypeLabel = EventPayloadSupport.string(payload, "video_content_type", "");
        VideoMetadata metadata = new VideoMetadata(
                EventPayloadSupport.string(payload, "video_id"),
                EventPayloadSupport.string(payload, "video_title"),
                EventPayloadSupport.string(payload, "video_type_id"),
                EventPayloadSupport.string(payload, "video_type_name"),
                EventPayloadSupport.string(payload, "video_tag_key"),
                EventPayloadSupport.string(payload, "video_tag_name")
        );
        return new VideoEvent(
                metadata,
                EventPayloadSupport.integer(payload, "video_duration"),
                EventPayloadSupport.integer(payload, "play_duration"),
                EventPayloadSupport.integer(payload, "play_progress"),
                VideoEventEnum.of(behaviorKey.isEmpty() ? "video_play" : behaviorKey,
                        behaviorName.isEmpty() ? "视频播放" : behaviorName),
                contentTypeLabel.isEmpty() ? null : VideoContentTypeEnum.of(contentTypeLabel),
                EventPayloadSupport.string(payload, "media_id", ""),
                EventPayloadSupport.string(payload, "recommend_trace_id", ""),
                EventPayloadSupport.string(payload, "post_id", ""),
                EventPayloadSupport.integer(payload, "play_speed", 100)
        );
    }

    public static VideoEvent fromJson(Map<String, ?> payload) throws JSONException {
        // Wraps the map in a JSONObject and reuses the JSONObject reader, so both overloads apply
        // the same defaults.
        return fromJson(new JSONObject(payload));
    }

}
