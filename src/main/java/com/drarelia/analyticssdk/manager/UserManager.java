/*
 * Keeps the current user type in a static volatile string that is only ever set to the VIP or
 * NORMAL label, and hands the user id and channel to AnalyticsUtils. Every string or enum input
 * goes through normalizeUserType, so a null enum, an unknown label or a null string always falls
 * back to NORMAL. Logging out clears the uid and resets the type.
 */
package com.drarelia.analyticssdk.manager;

import com.drarelia.analyticssdk.enums.UserTypeEnum;
import com.drarelia.analyticssdk.utils.AnalyticsUtils;

import java.util.Locale;

/**
 * 用户管理器 - 维护用户ID与用户类型
 */
public class UserManager {

    // 用户类型
    private static volatile String userType = UserTypeEnum.NORMAL.getLabel();

    /**
     * 获取当前用户类型
     */
    public static String getUserType() {
        return userType;
    }

    /**
     * 更新用户类型
     */
    public static void updateUserType(String newUserType) {
        userType = normalizeUserType(newUserType);
    }

    /**
     * 更新用户状态
     */
    public static void updateUserType(UserTypeEnum userTypeEnum) {
        userType = userTypeEnum == null ? UserTypeEnum.NORMAL.getLabel() : normalizeUserType(userTypeEnum.getLabel());
    }

    /**
     * 设置用户ID和用户类型
     */
    public static void setUserIdAndType(String uid, UserTypeEnum userTypeEnum) {
        // A null uid leaves the stored uid untouched, but the type is still overwritten below, so
        // passing a null enum resets it to NORMAL.
        if (uid != null) {
            AnalyticsUtils.setUid(uid);
        }
        if (userTypeEnum != null) {
            userType = normalizeUserType(userTypeEnum.getLabel());
        } else {
            userType = UserTypeEnum.NORMAL.getLabel();
        }
    }

    /**
     * 设置渠道
     */
    public static void setChannel(String channel) {
        AnalyticsUtils.setChannel(channel);
    }

    /**
     * 登出用户
     * 清除用户ID并恢复为普通用户类型
     */
    public static void logoutUser() {
        AnalyticsUtils.clearUid();
        userType = UserTypeEnum.NORMAL.getLabel();
    }

    public static String normalizeUserType(String value) {
        // Trimmed and lowercased with Locale.ROOT so device locale cannot alter the comparison;
        // for example " VIP " becomes "vip" and maps to VIP, while "gold" or null map to NORMAL.
        if (value != null && "vip".equals(value.trim().toLowerCase(Locale.ROOT))) {
            return UserTypeEnum.VIP.getLabel();
        }
        return UserTypeEnum.NORMAL.getLabel();
    }

    /**
     * 登出用户
     * 清除用户ID并恢复为普通用户类型
     */
    public static void logout() {
        logoutUser();
    }
}
