/*
 * Holds payment types as an open set: ALIPAY, WECHAT and APPLE_PAY are shared constants, and of
 * creates further instances after checking the label's characters.
 */
package com.drarelia.analyticssdk.enums;

import java.util.regex.Pattern;

/**
 * 支付类型 enum
 *
 * 已内置：
 * - 支付宝：PayTypeEnum.ALIPAY
 * - 微信：PayTypeEnum.WECHAT
 * - 苹果支付：PayTypeEnum.APPLE_PAY
 *
 * 支持自定义：任意不重复的 label，只允许字母、数字、下划线和横杠
 */
public final class PayTypeEnum {

    private static final Pattern KEY_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");

    // 预定义常量
    public static final PayTypeEnum ALIPAY   = new PayTypeEnum("alipay");
    public static final PayTypeEnum WECHAT   = new PayTypeEnum("wechat");
    public static final PayTypeEnum APPLE_PAY = new PayTypeEnum("apple_pay");

    private final String label;

    private PayTypeEnum(String label) {
        this.label = label;
    }

    /**
     * 自定义支付类型
     * @param label 不重复的 label，只允许字母、数字、下划线和横杠，例如 "custom", "payme" 等
     * @return PayTypeEnum 实例
     * @throws IllegalArgumentException 如果 label 不符合格式
     */
    public static PayTypeEnum of(String label) {
        // A null label fails here before any matcher is built, and the message then ends in
        // "null"; "apple pay" fails on its space.
        if (label == null || !KEY_PATTERN.matcher(label).matches()) {
            throw new IllegalArgumentException(
                    "PayTypeEnum label 只允许字母、数字、_ 和 -：" + label
            );
        }
        // Label uniqueness is not checked and no registry is kept, so no lookup leads from a label
        // back to an instance.
        return new PayTypeEnum(label);
    }

    public String getLabel() { return label; }

    @Override
    public String toString() { return label; }
}
