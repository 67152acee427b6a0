/*
 * Holds currency codes as labels. CNY, USD and EUR are preset, and of accepts any other code made
 * of letters, digits, underscore or hyphen, with no check on length or case.
 */
package com.drarelia.analyticssdk.enums;

import java.util.regex.Pattern;

/**
 * 消费币种枚举。
 *
 * <p>仅允许字母、数字、{@code _}、{@code -}，不支持中文。</p>
 */
public final class CurrencyEnum {

    private static final Pattern KEY_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");

    public static final CurrencyEnum CNY = new CurrencyEnum("CNY");
    public static final CurrencyEnum USD = new CurrencyEnum("USD");
    public static final CurrencyEnum EUR = new CurrencyEnum("EUR");

    private final String label;

    private CurrencyEnum(String label) {
        this.label = label;
    }

    /** 工厂方法：新建自定义币种。仅允许字母、数字、_、-。 */
    public static CurrencyEnum of(String label) {
        if (label == null || !KEY_PATTERN.matcher(label).matches()) {
            throw new IllegalArgumentException(
                    "CurrencyEnum label 只允许字母、数字、_ 和 -：" + label);
        }
        // Nothing caches or registers the result, so of("USD") is a different object from USD.
        return new CurrencyEnum(label);
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
