/*
 * Models consumption reasons as label holders with three fixed instances. of checks a custom label
 * against KEY_PATTERN and throws IllegalArgumentException for null, for any other character, and
 * for an empty string, since the pattern needs at least one character.
 */
package com.drarelia.analyticssdk.enums;

import java.util.regex.Pattern;

/**
 * 消费原因枚举。
 *
 * <p>仅允许字母、数字、{@code _}、{@code -}，不支持中文。</p>
 */
public final class ConsumeReasonEnum {

    private static final Pattern KEY_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");

    public static final ConsumeReasonEnum PURCHASE = new ConsumeReasonEnum("purchase");
    public static final ConsumeReasonEnum GIFT = new ConsumeReasonEnum("gift");
    public static final ConsumeReasonEnum REWARD = new ConsumeReasonEnum("reward");

    private final String label;

    private ConsumeReasonEnum(String label) {
        this.label = label;
    }

    /** 工厂方法：新建自定义消费原因。仅允许字母、数字、_、-。 */
    public static ConsumeReasonEnum of(String label) {
        if (label == null || !KEY_PATTERN.matcher(label).matches()) {
            throw new IllegalArgumentException(
                    "ConsumeReasonEnum label 只允许字母、数字、_ 和 -：" + label);
        }
        // Every call returns a fresh instance, with no registry or equals override to match it to
        // a preset.
        return new ConsumeReasonEnum(label);
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
