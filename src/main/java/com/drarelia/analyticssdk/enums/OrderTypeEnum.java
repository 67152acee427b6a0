/*
 * Models order types as an open set: three shared constants plus instances made at runtime by of.
 * Each instance holds one validated label, which getLabel and toString return.
 */
package com.drarelia.analyticssdk.enums;

import java.util.regex.Pattern;

/**
 * 订单类型 enum
 *
 * 已内置：
 * - 普通订单：OrderTypeEnum.NORMAL ("normal")
 * - 礼物订单：OrderTypeEnum.GIFT   ("gift")
 * - 充值：OrderTypeEnum.RECHARGE   ("recharge")
 *
 * 支持自定义：任意不重复的 label，只允许字母、数字、下划线和横杠
 */
public final class OrderTypeEnum {

    /**
     * matches() already requires the whole string to fit and + needs at least one character, so ""
     * and "my test" are rejected while "ad_pay" and "video-pay" pass.
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");

    // 预定义常量
    public static final OrderTypeEnum NORMAL = new OrderTypeEnum("normal");
    public static final OrderTypeEnum GIFT   = new OrderTypeEnum("gift");
    public static final OrderTypeEnum RECHARGE = new OrderTypeEnum("recharge");

    private final String label;

    private OrderTypeEnum(String label) {
        this.label = label;
    }

    /**
     * 自定义订单类型
     * @param label 不重复的 label，只允许字母、数字、下划线和横杠，例如 "custom"、"ad_pay"、"video_pay" 等
     * @return OrderTypeEnum 实例
     * @throws IllegalArgumentException 如果 label 不符合格式
     */
    public static OrderTypeEnum of(String label) {
        if (label == null || !KEY_PATTERN.matcher(label).matches()) {
            throw new IllegalArgumentException(
                    "OrderTypeEnum label 只允许字母、数字、_ 和 -：" + label
            );
        }
        // Each call builds a new instance and equals is not overridden, so of("gift") is a
        // different object from GIFT; match instances by getLabel().
        return new OrderTypeEnum(label);
    }

    public String getLabel() { return label; }

    @Override
    public String toString() { return label; }
}
