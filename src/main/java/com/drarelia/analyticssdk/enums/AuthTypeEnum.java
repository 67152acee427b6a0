/*
 * Represents login types as instances holding one label: three presets, plus of for custom labels
 * that must match KEY_PATTERN. getLabel and toString both return that label.
 */
package com.drarelia.analyticssdk.enums;

import java.util.regex.Pattern;

/**
 * 登录类型枚举。
 *
 * <p>仅允许字母、数字、{@code _}、{@code -}，不支持中文。</p>
 */
public final class AuthTypeEnum {

    private static final Pattern KEY_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");

    public static final AuthTypeEnum PHONE = new AuthTypeEnum("phone");
    public static final AuthTypeEnum EMAIL = new AuthTypeEnum("email");
    public static final AuthTypeEnum WECHAT = new AuthTypeEnum("wechat");

    private final String label;

    private AuthTypeEnum(String label) {
        this.label = label;
    }

    /** 工厂方法：新建自定义登录类型。仅允许字母、数字、_、-。 */
    public static AuthTypeEnum of(String label) {
        if (label == null || !KEY_PATTERN.matcher(label).matches()) {
            throw new IllegalArgumentException(
                    "AuthTypeEnum label 只允许字母、数字、_ 和 -：" + label);
        }
        // Each call creates a new instance, and there is no lookup table or equals override, so
        // of("phone") is not the same object as PHONE.
        return new AuthTypeEnum(label);
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
