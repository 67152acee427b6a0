/*
 * Tracks, per page scope, which ad ids have already been reported, so each ad impression is
 * reported at most once per page. Every method splits a comma-separated id string with splitAdIds
 * and then reads or changes one shared map under a single lock. checkAndMarkUnreported is the call
 * to use when reporting, because it filters out reported ids and marks the rest in one step. Each
 * page keeps at most MAX_PAGE_CACHE_SIZE ids and drops the oldest first. clearPage and clear let
 * ids on a page be reported again.
 */
package com.drarelia.analyticssdk.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 广告曝光管理器。
 *
 * 按页面维度缓存已上报的 ad_id，实现页面级去重；
 * 支持单个或批量曝光处理。
 *
 * 线程安全：内部使用 {@link ReentrantLock} 保护状态，单例采用双重检查锁定。
 *
 * <p>典型用法：</p>
 * <pre>{@code
 * // checkAndMarkUnreported：原子地过滤+标记
 * List<String> toReport = AdImpressionManager.getInstance()
 *     .checkAndMarkUnreported(adId, "/home");
 * }</pre>
 */
public class AdImpressionManager {

    /** 每页最多缓存多少条 ad_id（FIFO 淘汰） */
    private static final int MAX_PAGE_CACHE_SIZE = 1000;

    /**
     * volatile makes sure that a thread which sees a non-null INSTANCE also sees a fully
     * constructed object under double-checked locking.
     */
    private static volatile AdImpressionManager INSTANCE;

    /**
     * 获取全局单例。
     *
     * @return 单例实例
     */
    public static AdImpressionManager getInstance() {
        // The first check avoids taking the class lock once the instance exists. The second check,
        // under the lock, stops two racing threads from both constructing it.
        if (INSTANCE == null) {
            synchronized (AdImpressionManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AdImpressionManager();
                }
            }
        }
        return INSTANCE;
    }

    private AdImpressionManager() {}

    /** 保护 reportedByPage，多步操作统一加锁 */
    private final ReentrantLock lock = new ReentrantLock();

    /** adPageScope → 已上报 ad_id 集合（LinkedHashSet 保持 FIFO 顺序） */
    private final Map<String, Set<String>> reportedByPage = new HashMap<>();

    // ========== 内部工具 ==========

    /**
     * 将 "," 分隔的 ad_id 字符串拆分为列表。
     *
     * @param adId 单个或多个 ad_id
     * @return 拆分后的列表，永不为 null
     */
    private static List<String> splitAdIds(String adId) {
        List<String> result = new ArrayList<>();
        if (adId == null || adId.isEmpty()) return result;
        // String.split drops trailing empty parts, and parts that are empty after trimming are
        // skipped, so " a, ,b," yields ["a","b"].
        for (String part : adId.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }

    // ========== 查询 ==========

    /**
     * 查询 ad_id 是否已在指定页面上报过。
     * 支持逗号分隔的多 ad_id，任一已上报即返回 true。
     *
     * @param adId      ad_id 字符串（单个或逗号分隔）
     * @param pageScope 页面标识
     * @return 是否已上报（参数无效时返回 false）
     */
    public boolean isReported(String adId, String pageScope) {
        // Invalid arguments return false without taking the lock.
        if (adId == null || adId.isEmpty() || pageScope == null) return false;
        lock.lock();
        try {
            Set<String> reported = reportedByPage.get(pageScope);
            if (reported == null) return false;
            List<String> ids = splitAdIds(adId);
            for (String id : ids) {
                // A single hit is enough, so "a,b" returns true when only "b" has been reported on
                // the page.
                if (reported.contains(id)) return true;
            }
            return false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 查询单个 ad_id 是否在指定页面已上报（直接字符串比较，不做拆分）。
     *
     * @param adId      ad_id（单个值，不含逗号拆分）
     * @param pageScope 页面标识
     * @return 是否已上报
     */
    public boolean contains(String adId, String pageScope) {
        if (adId == null || adId.isEmpty() || pageScope == null) return false;
        lock.lock();
        try {
            Set<String> reported = reportedByPage.get(pageScope);
            // Unlike isReported, the string is trimmed but not split, so " a " matches "a" while
            // "a,b" is looked up as one literal id.
            return reported != null && reported.contains(adId.trim());
        } finally {
            lock.unlock();
        }
    }

    /**
     * 过滤已上报 ad_id 列表，仅返回未上报的部分（只读，不标记）。
     *
     * @param adIdString 单个或逗号分隔的 ad_id
     * @param pageScope  页面标识
     * @return 未上报的 ad_id 列表
     */
    public List<String> getUnreportedAdIds(String adIdString, String pageScope) {
        List<String> unreported = new ArrayList<>();
        if (adIdString == null || adIdString.isEmpty()) return unreported;
        if (pageScope == null) return unreported;
        lock.lock();
        try {
            Set<String> reported = reportedByPage.get(pageScope);
            for (String id : splitAdIds(adIdString)) {
                // A page with no set yet treats every id as unreported. The result can be stale
                // once the lock is released, so it should not be used to decide what to send.
                if ((reported == null || !reported.contains(id)) && !unreported.contains(id)) {
                    unreported.add(id);
                }
            }
        } finally {
            lock.unlock();
        }
        return unreported;
    }

    /**
     * 原子操作：过滤已上报 ad_id 并立即标记剩余 ad_id，保证同一时刻只有一个调用者
     * 能拿到特定的未上报 ad_id。
     *
     * @param adIdString 单个或逗号分隔的 ad_id
     * @param pageScope  页面标识
     * @return 未上报的 ad_id 列表
     */
    public List<String> checkAndMarkUnreported(String adIdString, String pageScope) {
        List<String> unreported = new ArrayList<>();
        if (adIdString == null || adIdString.isEmpty()) return unreported;
        if (pageScope == null) return unreported;
        lock.lock();
        try {
            // 第一遍：过滤
            Set<String> reported = reportedByPage.get(pageScope);
            // Filtering and marking happen under one lock hold. If two threads both pass "a,b" and
            // "a" is already reported, only the first of them gets ["b"] back and the second gets
            // an empty list.
            for (String id : splitAdIds(adIdString)) {
                if ((reported == null || !reported.contains(id)) && !unreported.contains(id)) {
                    unreported.add(id);
                }
            }
            // 第二遍：标记并执行 FIFO 淘汰
            if (!unreported.isEmpty()) {
                // The page set is created lazily, and only when something needs marking, so a call
                // whose ids were all reported leaves the map unchanged.
                if (reported == null) {
                    reported = new LinkedHashSet<>();
                    reportedByPage.put(pageScope, reported);
                }
                for (String id : unreported) {
                    // A LinkedHashSet iterates in insertion order, so the first element is the
                    // oldest. Removing it before adding keeps the set at 1000 entries, and an
                    // evicted id counts as unreported again.
                    if (reported.size() >= MAX_PAGE_CACHE_SIZE) {
                        reported.remove(reported.iterator().next());
                    }
                    reported.add(id);
                }
            }
        } finally {
            lock.unlock();
        }
        return unreported;
    }

    // ========== 写入 ==========

    /**
     * 将 ad_id 字符串中的所有 id 批量标记为已上报。
     * 整批操作只加一次锁。
     *
     * @param adIdString 单个或逗号分隔的 ad_id
     * @param pageScope  页面标识
     */
    public void markAsReportedBatch(String adIdString, String pageScope) {
        if (adIdString == null || adIdString.isEmpty()) return;
        if (pageScope == null) return;
        lock.lock();
        try {
            // Unlike checkAndMarkUnreported, this marks every id without filtering and returns
            // nothing.
            Set<String> reported = reportedByPage.get(pageScope);
            if (reported == null) {
                reported = new LinkedHashSet<>();
                reportedByPage.put(pageScope, reported);
            }
            for (String id : splitAdIds(adIdString)) {
                // 已满时淘汰最早加入的 ad_id
                if (reported.size() >= MAX_PAGE_CACHE_SIZE) {
                    reported.remove(reported.iterator().next());
                }
                reported.add(id);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 清除指定页面的所有广告缓存。
     *
     * @param pageScope 页面标识
     */
    public void clearPage(String pageScope) {
        if (pageScope == null) return;
        lock.lock();
        try {
            // Dropping the whole set lets every id on that page be reported again.
            reportedByPage.remove(pageScope);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 清除所有页面的广告缓存。
     */
    public void clear() {
        lock.lock();
        try {
            reportedByPage.clear();
        } finally {
            lock.unlock();
        }
    }
}
