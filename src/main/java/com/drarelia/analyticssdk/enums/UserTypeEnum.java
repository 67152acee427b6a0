/*
 * Keeps user types as labels. NORMAL and VIP are registered through preset so that fromLabel can
 * map a label back to those shared instances, while of creates unregistered instances that
 * fromLabel never finds.
 */
package com.drarelia.analyticssdk.enums;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 用户类型枚举
 * label 支持自定义
 * label 只能由字母、数字、下划线 "_" 和横杠 "-" 组成
 */
public final class UserTypeEnum {

    private static final Pattern KEY_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");

    // 注册表（保证 fromLabel 能找到预定义常量）
    private static final List<UserTypeEnum> REGISTRY = new ArrayList<>();

    public static final UserTypeEnum NORMAL = preset("normal");
    public static final UserTypeEnum VIP    = preset("vip");

    private static UserTypeEnum preset(String label) {
        UserTypeEnum val = new UserTypeEnum(label);
        REGISTRY.add(val);
        return val;
    }

    private final String label;

    private UserTypeEnum(String label) {
        this.label = label;
    }

    /**
     * 自定义用户类型
     * @param label 不重复的 label，只允许字母、数字、下划线和横杠，例如 "custom"、"admin" 等
     * @return UserTypeEnum 实例
     * @throws IllegalArgumentException 如果 label 不符合格式
     */
    public static UserTypeEnum of(String label) {
        if (label == null || !KEY_PATTERN.matcher(label).matches()) {
            throw new IllegalArgumentException(
                    "UserTypeEnum label 只允许字母、数字、_ 和 -：" + label
            );
        }
        return new UserTypeEnum(label);
    }

    public String getLabel() { 
        return label; 
    }
    /**
     * Null and unknown labels both give null. fromLabel("vip") returns VIP, but fromLabel("admin")
     * returns null even after of("admin") has been called.
     */
    public static UserTypeEnum fromLabel(String label) {
        if (label == null) return null;
        for (UserTypeEnum item : REGISTRY) {
            if (item.label.equals(label)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public String toString() { 
        return label; 
    }
}
