/*
 * Holds ad type labels. Six presets are registered in a static list when the class loads. of
 * builds further validated instances that are never registered, and fromLabel searches only the
 * registered presets. There is no equals override, so instances compare by identity.
 */
package com.drarelia.analyticssdk.enums;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 广告类型枚举。
 *
 * <p>内建六个常驻广告形态（{@link #ICON} / {@link #BANNER} / {@link #FEED} /
 * {@link #PLAYER} / {@link #SPLASH} / {@link #TEXT}）；同时支持业务按需 {@link #of(String)} 创建自定义 type。</p>
 *
 * <p>仅允许字母、数字、{@code _}、{@code -}，不支持中文。</p>
 */
public final class AdTypeEnum {

    private static final Pattern KEY_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");

    /**
     * Must be declared before the presets: static initialisers run in textual order and preset
     * adds to this list, which would still be null if declared later.
     */
    private static final List<AdTypeEnum> REGISTRY = new ArrayList<>();

    /** icon 类广告位置 */
    public static final AdTypeEnum ICON = preset("icon");
    /** Banner 类广告位置 */
    public static final AdTypeEnum BANNER = preset("banner");
    /** 信息流广告位置 */
    public static final AdTypeEnum FEED = preset("feed");
    /** 播放器广告 */
    public static final AdTypeEnum PLAYER = preset("player");
    /** 开屏广告位置 */
    public static final AdTypeEnum SPLASH = preset("splash");
    /** 文字链广告位置 */
    public static final AdTypeEnum TEXT = preset("text");

    private final String label;

    private AdTypeEnum(String label) {
        this.label = label;
    }

    private static AdTypeEnum preset(String label) {
        AdTypeEnum e = new AdTypeEnum(label);
        REGISTRY.add(e);
        return e;
    }

    /** 工厂方法：新建自定义 type。仅允许字母、数字、_、-。 */
    public static AdTypeEnum of(String label) {
        if (label == null || !KEY_PATTERN.matcher(label).matches()) {
            throw new IllegalArgumentException(
                    "AdTypeEnum label 只允许字母、数字、_ 和 -：" + label);
        }
        // The new instance is not added to REGISTRY, so fromLabel never returns it, and
        // of("banner") is a different object from BANNER.
        return new AdTypeEnum(label);
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns null for a null, empty or unknown label; for example, fromLabel("feed") returns
     * FEED.
     */
    public static AdTypeEnum fromLabel(String label) {
        if (label == null || label.isEmpty()) {
            return null;
        }
        for (AdTypeEnum e : REGISTRY) {
            if (e.label.equals(label)) {
                return e;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return label;
    }
}
