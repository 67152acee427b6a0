/*
 * Describes the content context of a click with a key and a display name. Five presets register
 * themselves in a static list as the class loads, of creates unregistered custom types, and
 * fromKey looks up presets by key only.
 */
package com.drarelia.analyticssdk.enums;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 点击项目类型枚举：用于标识点击发生时所在的内容上下文。
 *
 * <p>内建五个常驻类型（{@link #VIDEO} / {@link #NOVEL} / {@link #COMIC} /
 * {@link #POST} / {@link #SHORT_DRAMA}）；同时支持业务按需
 * {@link #of(String)} 创建自定义 type。仅允许字母、数字、{@code _}、{@code -}。</p>
 */
public final class ClickItemTypeEnum {

    private static final Pattern KEY_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");

    /**
     * Declared ahead of the presets because preset appends to it during static initialisation;
     * moved below them, it would still be null at that point.
     */
    private static final List<ClickItemTypeEnum> REGISTRY = new ArrayList<>();

    public static final ClickItemTypeEnum VIDEO = preset("video", "视频");
    public static final ClickItemTypeEnum NOVEL = preset("novel", "小说");
    public static final ClickItemTypeEnum COMIC = preset("comic", "漫画");
    public static final ClickItemTypeEnum POST = preset("post", "帖子");
    public static final ClickItemTypeEnum SHORT_DRAMA = preset("short_drama", "短剧");

    private final String key;
    private final String displayName;

    private ClickItemTypeEnum(String key, String displayName) {
        this.key = key;
        this.displayName = displayName;
    }

    private static ClickItemTypeEnum preset(String key, String displayName) {
        ClickItemTypeEnum e = new ClickItemTypeEnum(key, displayName);
        REGISTRY.add(e);
        return e;
    }

    /** 工厂方法：新建自定义 type。仅允许字母、数字、_、-。 */
    public static ClickItemTypeEnum of(String key) {
        if (key == null || !KEY_PATTERN.matcher(key).matches()) {
            throw new IllegalArgumentException(
                    "ClickItemTypeEnum key 只允许字母、数字、_ 和 -：" + key);
        }
        // Custom types reuse the key as the display name, so of("music") has "music" for both, and
        // fromKey("music") still returns null.
        return new ClickItemTypeEnum(key, key);
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * A null or unmatched key gives null; an empty key never matches because no preset has one.
     */
    public static ClickItemTypeEnum fromKey(String key) {
        if (key == null) {
            return null;
        }
        for (ClickItemTypeEnum e : REGISTRY) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return key;
    }
}
