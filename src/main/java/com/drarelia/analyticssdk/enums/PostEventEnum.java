/*
 * Describes post event kinds in two parts: a restricted ASCII key, which toString returns, and a
 * displayName for people that may contain Chinese. VIEW is the only preset, and of builds others
 * after validating both parts.
 */
package com.drarelia.analyticssdk.enums;

/**
 * 帖子事件类型枚举
 * key 只能由字母、数字、下划线 "_" 和横杠 "-" 组成，中文不能用于 key
 * displayName 支持中文，用于人类可读展示，可与 key 不同
 */
public final class PostEventEnum {

    // 预定义常量
    public static final PostEventEnum VIEW = new PostEventEnum("view", "展示");

    private final String key;
    private final String displayName;

    private PostEventEnum(String key, String displayName) {
        this.key = key;
        this.displayName = displayName;
    }

    /**
     * 创建自定义帖子事件类型。
     *
     * key 只能由字母、数字、下划线 "_" 和横杠 "-" 组成，英文逗号/空格等非法字符将被拒绝。
     * 中文可用于 displayName（人类可读展示名称），不影响 key 的值。
     *
     * @param key          事件唯一标识，必填，不可包含中文
     * @param displayName  展示名称，可包含中文
     */
    public static PostEventEnum of(String key, String displayName) {
        // The key is checked first, so when both arguments are bad the exception names the key.
        if (key == null || !key.matches("^[A-Za-z0-9_-]+$")) {
            throw new IllegalArgumentException(
                    "PostEventEnum key 只允许字母、数字、_ 和 -：" + key
            );
        }
        if (displayName == null || !displayName.matches("^[\\u4e00-\\u9fa5A-Za-z0-9_-]+$")) {
            throw new IllegalArgumentException(
                    "PostEventEnum displayName 格式不合法：" + displayName
            );
        }
        return new PostEventEnum(key, displayName);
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
