/*
 * Pairs an in-episode playback action key with a display name. Seven presets cover view, play,
 * pause, forward, rewind, complete and share, and of builds custom pairs after checking both
 * strings. toString returns only the key, and instances compare by identity because equals is not
 * overridden.
 */
package com.drarelia.analyticssdk.enums;

/**
 * 短剧播放行为枚举。
 *
 * <p>用于标记短剧单集内的曝光、播放状态、播放完成以及分享动作，key 需符合字母/数字/_/- 规则。</p>
 */
public final class DramaPlayBehaviorEnum {
    /** 展示 */
    public static final DramaPlayBehaviorEnum EP_VIEW = new DramaPlayBehaviorEnum("ep_view", "展示");
    /** 播放 */
    public static final DramaPlayBehaviorEnum EP_PLAY = new DramaPlayBehaviorEnum("ep_play", "播放");
    /** 暂停 */
    public static final DramaPlayBehaviorEnum EP_PAUSE = new DramaPlayBehaviorEnum("ep_pause", "暂停");
    /** 快进 */
    public static final DramaPlayBehaviorEnum EP_FORWARD = new DramaPlayBehaviorEnum("ep_forward", "快进");
    /** 快退 */
    public static final DramaPlayBehaviorEnum EP_REWIND = new DramaPlayBehaviorEnum("ep_rewind", "快退");
    /** 播放完成 */
    public static final DramaPlayBehaviorEnum EP_COMPLETE = new DramaPlayBehaviorEnum("ep_complete", "播放完成");
    /** 分享 */
    public static final DramaPlayBehaviorEnum EP_SHARE = new DramaPlayBehaviorEnum("ep_share", "分享");

    private final String key;
    private final String displayName;

    private DramaPlayBehaviorEnum(String key, String displayName) {
        this.key = key;
        this.displayName = displayName;
    }

    public static DramaPlayBehaviorEnum of(String key, String displayName) {
        // String.matches compiles the pattern on every call. A null key short-circuits before that
        // call, and an empty key or one with accented letters fails the one-or-more ASCII rule.
        if (key == null || !key.matches("^[A-Za-z0-9_-]+$")) {
            throw new IllegalArgumentException("DramaPlayBehaviorEnum key 只允许字母、数字、_ 和 -：" + key);
        }
        // The display name may also use CJK ideographs from U+4E00 to U+9FA5; for example,
        // of("ep_loop", "loop") passes, while a display name containing a space throws.
        if (displayName == null || !displayName.matches("^[\\u4e00-\\u9fa5A-Za-z0-9_-]+$")) {
            throw new IllegalArgumentException("DramaPlayBehaviorEnum displayName 格式不合法：" + displayName);
        }
        return new DramaPlayBehaviorEnum(key, displayName);
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return key;
    }
}
