/*
 * Represents ad placement actions as label holders. SHOW, CLICK and DISMISS are fixed instances,
 * and of accepts other labels only if they consist of letters, digits, underscore or hyphen;
 * anything else throws IllegalArgumentException.
 */
package com.drarelia.analyticssdk.enums;

import java.util.regex.Pattern;

/**
 * 广告位事件枚举：用于标记广告触达的动作。
 *
 * <p>仅允许字母、数字、{@code _}、{@code -}，不支持中文。</p>
 */
public final class BannerEventEnum {

    private static final Pattern KEY_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");

    public static final BannerEventEnum SHOW = new BannerEventEnum("show");
    public static final BannerEventEnum CLICK = new BannerEventEnum("click");
    public static final BannerEventEnum DISMISS = new BannerEventEnum("dismiss");

    private final String label;

    private BannerEventEnum(String label) {
        this.label = label;
    }

    /** 工厂方法：新建自定义动作。仅允许字母、数字、_、-。 */
    public static BannerEventEnum of(String label) {
        if (label == null || !KEY_PATTERN.matcher(label).matches()) {
            throw new IllegalArgumentException(
                    "BannerEventEnum label 只允许字母、数字、_ 和 -：" + label);
        }
        // No registry exists, so a custom instance labelled click is a separate object from CLICK
        // and does not match it by reference.
        return new BannerEventEnum(label);
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
