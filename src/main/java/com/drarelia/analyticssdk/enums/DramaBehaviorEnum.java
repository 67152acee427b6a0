/*
 * Pairs a short-drama behavior key with a display name. Five presets are built directly, while of
 * validates both parts before building a custom one. The key allows only ASCII letters, digits,
 * underscore and hyphen; the display name also allows CJK ideographs from U+4E00 to U+9FA5.
 */
package com.drarelia.analyticssdk.enums;

/**
 * 短剧行为枚举。
 *
 * <p>用于标记集数导航、自动连播、解锁等行为，key 需符合字母/数字/_/- 规则。</p>
 */
public final class DramaBehaviorEnum {
    /** 自动播放 */
    public static final DramaBehaviorEnum EP_AUTO_PLAY = new DramaBehaviorEnum("ep_auto_play", "自动播放");
    /** 上一集 */
    public static final DramaBehaviorEnum EP_PREVIOUS = new DramaBehaviorEnum("ep_previous", "上一集");
    /** 下一集 */
    public static final DramaBehaviorEnum EP_NEXT = new DramaBehaviorEnum("ep_next", "下一集");
    /** 切换剧集 */
    public static final DramaBehaviorEnum EP_SWITCH = new DramaBehaviorEnum("ep_switch", "切换剧集");
    /** 解锁 */
    public static final DramaBehaviorEnum EP_UNLOCK = new DramaBehaviorEnum("ep_unlock", "解锁");

    private final String key;
    private final String displayName;

    private DramaBehaviorEnum(String key, String displayName) {
        this.key = key;
        this.displayName = displayName;
    }

    public static DramaBehaviorEnum of(String key, String displayName) {
        if (key == null || !key.matches("^[A-Za-z0-9_-]+$")) {
            throw new IllegalArgumentException("DramaBehaviorEnum key 只允许字母、数字、_ 和 -：" + key);
        }
        // A display name that is empty or contains a space or a dot throws here.
        if (displayName == null || !displayName.matches("^[\\u4e00-\\u9fa5A-Za-z0-9_-]+$")) {
            throw new IllegalArgumentException("DramaBehaviorEnum displayName 格式不合法：" + displayName);
        }
        // Presets skip these checks, and there is no registry, so a custom instance is never the
        // same object as a preset.
        return new DramaBehaviorEnum(key, displayName);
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
