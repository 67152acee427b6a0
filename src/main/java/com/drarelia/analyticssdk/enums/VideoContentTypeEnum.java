/*
 * Represents video content types: VIDEO, SHORT_VIDEO and POST_VIDEO are shared constants, and of
 * creates more after checking the label against KEY_PATTERN.
 */
package com.drarelia.analyticssdk.enums;

import java.util.regex.Pattern;

/**
 * 视频内容类型枚举 enum
 *
 * 预定义：VIDEO / SHORT_VIDEO / POST_VIDEO
 * 支持自定义：任意不重复的 label，只允许字母、数字、下划线和横杠
 */
public final class VideoContentTypeEnum {

    private static final Pattern KEY_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");

    // 预定义常量
    public static final VideoContentTypeEnum VIDEO       = new VideoContentTypeEnum("video");
    public static final VideoContentTypeEnum SHORT_VIDEO = new VideoContentTypeEnum("short_video");
    public static final VideoContentTypeEnum POST_VIDEO  = new VideoContentTypeEnum("post_video");

    private final String label;

    private VideoContentTypeEnum(String label) {
        this.label = label;
    }

    /**
     * 自定义视频内容类型
     * @param label 不重复的 label，只允许字母、数字、下划线和横杠
     * @return VideoContentTypeEnum 实例
     * @throws IllegalArgumentException 如果 label 不符合格式
     */
    public static VideoContentTypeEnum of(String label) {
        // Null is tested first, so the matcher never receives it. "short_video" passes, and "short
        // video" throws with the label in the message.
        if (label == null || !KEY_PATTERN.matcher(label).matches()) {
            throw new IllegalArgumentException("VideoContentTypeEnum label 只允许字母、数字、_ 和 -：" + label);
        }
        // No registry is kept and equals is inherited, so a custom instance matches another only
        // when their getLabel() values are compared.
        return new VideoContentTypeEnum(label);
    }

    public String getLabel() { return label; }

    @Override
    public String toString() { return label; }
}
