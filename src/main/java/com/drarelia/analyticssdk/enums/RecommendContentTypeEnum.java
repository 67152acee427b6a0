/*
 * Names the content categories carried by recommendation lists as an open set of labels: VIDEO,
 * NOVEL and COMIC are shared, and of adds others whose label passes KEY_PATTERN.
 */
package com.drarelia.analyticssdk.enums;

import java.util.regex.Pattern;

/**
 * 推荐位内容类型枚举。
 *
 * 预定义：VIDEO / NOVEL / COMIC；同时支持自定义扩展。
 * 用于记录推荐列表、推荐位等承载的内容类别。
 *
 * key 只能由字母、数字、下划线 "_" 和横杠 "-" 组成。
 */
public final class RecommendContentTypeEnum {

    private static final Pattern KEY_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");

    public static final RecommendContentTypeEnum VIDEO = new RecommendContentTypeEnum("video");
    public static final RecommendContentTypeEnum NOVEL = new RecommendContentTypeEnum("novel");
    public static final RecommendContentTypeEnum COMIC = new RecommendContentTypeEnum("comic");

    private final String label;

    private RecommendContentTypeEnum(String label) {
        this.label = label;
    }

    /**
     * Throws IllegalArgumentException for null or for any character outside letters, digits, _ and
     * -. Each accepted call returns a new instance, and equals is not overridden, so of("video")
     * is neither the same object as VIDEO nor equal to it.
     */
    public static RecommendContentTypeEnum of(String label) {
        if (label == null || !KEY_PATTERN.matcher(label).matches()) {
            throw new IllegalArgumentException(
                    "RecommendContentTypeEnum label 只允许字母、数字、_ 和 -：" + label
            );
        }
        return new RecommendContentTypeEnum(label);
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
