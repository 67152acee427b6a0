/*
 * Represents post content types: POST and VIDEO_POST are shared constants, and of adds runtime
 * instances whose label passes a character check.
 */
package com.drarelia.analyticssdk.enums;

/**
 * 帖子类型枚举
 * 预定义 POST / VIDEO_POST，支持自定义（可自己设置、不能重复）
 * key 只能由字母、数字、下划线 "_" 和横杠 "-" 组成
 */
public final class PostContentTypeEnum {

    // 预定义常量
    public static final PostContentTypeEnum POST      = new PostContentTypeEnum("post");
    public static final PostContentTypeEnum VIDEO_POST = new PostContentTypeEnum("video_post");

    private final String label;

    private PostContentTypeEnum(String label) {
        this.label = label;
    }

    /**
     * 创建自定义帖子类型
     *
     * label 规则：只能包含字母、数字、下划线 _ 和横杠 -
     */
    public static PostContentTypeEnum of(String label) {
        // String.matches compiles the pattern on every call, unlike the cached Pattern in the
        // sibling classes. The rule is the same, so "video_post" passes and "video post" throws.
        if (label == null || !label.matches("^[A-Za-z0-9_-]+$")) {
            throw new IllegalArgumentException(
                    "PostContentTypeEnum label 只允许字母、数字、_ 和 -：" + label
            );
        }
        return new PostContentTypeEnum(label);
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
