/*
 * Defines video player events, each with an ASCII key and a display name. The seven presets are
 * built through preset, which adds them to REGISTRY for fromKey. The of overloads validate and
 * build unregistered custom events; the one-argument form reuses the key as the display name.
 */
package com.drarelia.analyticssdk.enums;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 视频事件类型枚举
 *
 * 预定义事件类型：VIDEO_VIEW / VIDEO_PLAY / VIDEO_PAUSE / VIDEO_SHARE / VIDEO_COMPLETE / VIDEO_FORWARD / VIDEO_REWIND
 * 支持自定义：任意不重复的 key，只允许字母、数字、下划线和横杠
 */
public final class VideoEventEnum {

    private static final Pattern KEY_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");

    // 注册表（保证 fromKey 能找到预定义常量）
    private static final List<VideoEventEnum> REGISTRY = new ArrayList<>();

    // 预定义常量（displayName 为中文）
    public static final VideoEventEnum VIDEO_VIEW     = preset("video_view", "展示");
    public static final VideoEventEnum VIDEO_PLAY     = preset("video_play", "播放");
    public static final VideoEventEnum VIDEO_PAUSE    = preset("video_pause", "暂停");
    public static final VideoEventEnum VIDEO_SHARE    = preset("video_share", "分享");
    public static final VideoEventEnum VIDEO_COMPLETE = preset("video_complete", "播放完成");
    public static final VideoEventEnum VIDEO_FORWARD  = preset("video_forward", "快进");
    public static final VideoEventEnum VIDEO_REWIND   = preset("video_rewind", "快退");

    /**
     * Presets skip the checks in of; their keys and Chinese display names are written here
     * directly.
     */
    private static VideoEventEnum preset(String key, String displayName) {
        VideoEventEnum val = new VideoEventEnum(key, displayName);
        REGISTRY.add(val);
        return val;
    }

    private final String key;
    private final String displayName;

    private VideoEventEnum(String key, String displayName) {
        this.key = key;
        this.displayName = displayName;
    }

    /**
     * 自定义视频事件类型（displayName 默认等于 key）
     * @param key 不重复的事件标识，只允许字母、数字、下划线和横杠
     */
    public static VideoEventEnum of(String key) {
        // The characters allowed in a key are a subset of those allowed in displayName, so a key
        // that passes also passes as its own displayName. For example, of("video_like") gives key
        // and displayName both "video_like".
        return of(key, key);
    }

    /**
     * 自定义视频事件类型
     * @param key         不重复的事件标识，只允许字母、数字、下划线和横杠
     * @param displayName 展示名称，可包含中文
     */
    public static VideoEventEnum of(String key, String displayName) {
        if (key == null || !KEY_PATTERN.matcher(key).matches()) {
            throw new IllegalArgumentException(
                    "VideoEventEnum key 只允许字母、数字、_ 和 -：" + key
            );
        }
        if (displayName == null || !displayName.matches("^[\\u4e00-\\u9fa5A-Za-z0-9_-]+$")) {
            throw new IllegalArgumentException("VideoEventEnum displayName 格式不合法：" + displayName);
        }
        return new VideoEventEnum(key, displayName);
    }

    public String getKey() { return key; }
    public String getDisplayName() { return displayName; }

    /**
     * Searches only the presets: fromKey("video_play") returns VIDEO_PLAY, but a key made through
     * of gives null.
     */
    public static VideoEventEnum fromKey(String key) {
        if (key == null) return null;
        for (VideoEventEnum item : REGISTRY) {
            if (item.key.equals(key)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public String toString() { return key; }
}
