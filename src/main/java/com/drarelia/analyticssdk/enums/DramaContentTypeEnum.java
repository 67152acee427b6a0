/*
 * Wraps a short-drama content type label. SHORT_DRAMA is the only preset, and of builds a new,
 * unregistered instance after checking the label against letters, digits, underscore and hyphen;
 * null or empty input throws IllegalArgumentException.
 */
package com.drarelia.analyticssdk.enums;

/**
 * 短剧内容类型枚举。
 *
 * <p>可扩展，label 为稳定 key，仅允许字母、数字、下划线或中划线。</p>
 */
public final class DramaContentTypeEnum {
    /** 短剧 */
    public static final DramaContentTypeEnum SHORT_DRAMA = new DramaContentTypeEnum("short_drama");

    private final String label;

    private DramaContentTypeEnum(String label) {
        this.label = label;
    }

    public static DramaContentTypeEnum of(String label) {
        if (label == null || !label.matches("^[A-Za-z0-9_-]+$")) {
            throw new IllegalArgumentException("DramaContentTypeEnum label 只允许字母、数字、_ 和 -：" + label);
        }
        return new DramaContentTypeEnum(label);
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
