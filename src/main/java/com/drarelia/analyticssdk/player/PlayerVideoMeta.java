package com.drarelia.analyticssdk.player;

import com.drarelia.analyticssdk.entity.VideoMetadata;
import com.drarelia.analyticssdk.enums.VideoContentTypeEnum;

/**
 * The video that PlayerTracker reports on, as the app describes it: the video's metadata, its
 * content type, media id and recommendation trace.
 */
public final class PlayerVideoMeta extends VideoMetadata {
    public final VideoContentTypeEnum videoContentType;
    public final String mediaId;
    public final String recommendTraceId;

    public PlayerVideoMeta(String videoId, String videoTitle, String videoTypeId, String videoTypeName,
                           String videoTagKey, String videoTagName, VideoContentTypeEnum videoContentType,
                           String mediaId, String recommendTraceId) {
        super(videoId, videoTitle, videoTypeId, videoTypeName, videoTagKey, videoTagName);
        this.videoContentType = videoContentType;
        this.mediaId = mediaId;
        this.recommendTraceId = recommendTraceId;
    }

    /** No video known: empty fields and the plain video content type. */
    public static PlayerVideoMeta empty() {
        return new PlayerVideoMeta("", "", "", "", "", "", VideoContentTypeEnum.VIDEO, "", "");
    }
}
