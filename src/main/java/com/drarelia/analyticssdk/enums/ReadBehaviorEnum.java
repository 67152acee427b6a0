/*
 * Lists reading actions as keys with display names. The four presets are created through preset,
 * which also records them in REGISTRY, and fromKey searches only that list. Instances made by of
 * are not recorded, so fromKey returns null for any custom key.
 */
package com.drarelia.analyticssdk.enums;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 阅读行为枚举
 * key 只能由字母、数字、下划线 "_" 和横杠 "-" 组成
 */
public final class ReadBehaviorEnum {

    private static final Pattern KEY_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");

    // 注册表（保证 fromKey 能找到预定义常量）
    private static final List<ReadBehaviorEnum> REGISTRY = new ArrayList<>();

    // 预定义常量
    public static final ReadBehaviorEnum VIEW         = preset("view", "展示");
    public static final ReadBehaviorEnum PAGE_NEXT    = preset("page_next", "下一页");
    public static final ReadBehaviorEnum PAGE_PREV    = preset("page_prev", "上一页");
    public static final ReadBehaviorEnum COMPLETE     = preset("complete", "读完");

    private static ReadBehaviorEnum preset(String key, String displayName) {
        ReadBehaviorEnum val = new ReadBehaviorEnum(key, displayName);
        REGISTRY.add(val);
        return val;
    }

    private final String key;
    private final String displayName;

    private ReadBehaviorEnum(String key, String displayName) {
        this.key = key;
        this.displayName = displayName;
    }

    /**
     * 自定义阅读行为
     *
     * key 规则：只能包含字母、数字、下划线 _ 和横杠 -
     * 示例：ReadBehaviorEnum.of("slide_next")
     *      - 合法：view, page_next, my-test
     *      - 非法：my test, page@next
     */
    public static ReadBehaviorEnum of(String key) {
        if (key == null || !KEY_PATTERN.matcher(key).matches()) {
            throw new IllegalArgumentException(
                    "ReadBehaviorEnum key 只允许字母、数字、_ 和 -：" + key
            );
        }
        // The key doubles as the display name, so of("slide_next") has displayName "slide_next";
        // this class gives a custom behavior no separate name.
        return new ReadBehaviorEnum(key, key);
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static ReadBehaviorEnum fromKey(String key) {
        if (key == null) return null;
        // Returns the first match. fromKey("page_next") yields the PAGE_NEXT preset itself, so ==
        // against the constant holds for values found this way.
        for (ReadBehaviorEnum item : REGISTRY) {
            if (item.key.equals(key)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return key;
    }
}
