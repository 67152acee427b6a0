/*
 * Holds one process-wide session id and replaces it when the gap since the last recorded activity,
 * or the time spent in the background, is more than 30 minutes. Callers stamp activity with
 * recordActivity and report transitions with onAppBackground and onAppForeground. The inactivity
 * check runs lazily inside getSessionId, so a new id appears only when something asks for one.
 * Every replacement goes through createNewSession, which also notifies the registered listeners,
 * and the clock is read through an overridable currentTimeMillis.
 */
package com.drarelia.analyticssdk.manager;

import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 会话管理器
 * <p>
 * 负责管理 App 会话（Session）的生命周期，提供会话ID的生成、维护和超时管理功能。
 * 采用单例模式设计，通过行为驱动的方式管理应用会话状态。
 * <p>
 * 核心功能：
 * 1. 会话ID生成：生成唯一的会话标识符
 * 2. 行为监听：记录用户行为时间，判断会话超时状态
 * 3. 生命周期处理：处理应用前后台切换，计算后台停留时长
 * 4. 超时管理：如果用户长时间无行为或后台时间过长，自动创建新会话
 * <p>
 * 会话超时判断规则：
 * - 如果用户超过 30 分钟无任何行为，生成新的 session_id
 * - 如果应用后台停留超过 30 分钟，再次回到前台时生成新的 session_id
 * <p>
 * 设计特点：
 * - 行为驱动：以用户行为时间判断会话状态，而非应用启动时间
 * - 精确控制：支持30分钟超时的精确控制
 * - 线程安全：使用 synchronized 确保线程安全
 * - 单例模式确保全局唯一
 *
 */
public class SessionManager {
    private static final String TAG = "SessionManager";

    /** 单例实例 */
    private static volatile SessionManager instance;

    /** 会话超时时间：30分钟 = 30 * 60 * 1000毫秒 */
    public static final long SESSION_TIMEOUT_MS = 30 * 60 * 1000; // 30分钟

    /** 当前会话ID */
    private volatile String sessionId;

    /** 最后一次用户行为时间戳（毫秒） */
    private volatile long lastActivityTime = 0;

    /** 后台开始时间戳（毫秒），用于计算后台停留时长 */
    private volatile long backgroundStartTime = -1;

    /** 新会话监听器列表 */
    private final List<OnNewSessionListener> newSessionListeners = new ArrayList<>();

    /** 会话结束监听器列表 */
    private final List<OnSessionEndingListener> sessionEndingListeners = new ArrayList<>();

    /** True while the ending listeners run; getSessionId then keeps the ending sid. */
    private boolean ending = false;

    /**
     * 获取 SessionManager 单例实例
     *
     * @return SessionManager 实例
     */
    public static SessionManager getInstance() {
        // Double-checked locking: once the instance exists, the outer check skips the class lock,
        // and the volatile field makes other threads see a fully built object.
        if (instance == null) {
            synchronized (SessionManager.class) {
                if (instance == null) {
                    instance = new SessionManager();
                }
            }
        }
        return instance;
    }

    /**
     * 构造函数，供单例和子类使用
     */
    protected SessionManager() {
        // 不自动创建会话
    }

    /**
     * 添加新会话监听器
     * <p>
     * 当 SessionManager 创建新的会话时，会回调所有已注册的监听器。
     *
     * @param listener 新会话监听器
     */
    public synchronized void addNewSessionListener(OnNewSessionListener listener) {
        // Null listeners and already registered ones (compared with equals) are ignored, so a
        // listener added twice is still called only once per new session.
        if (listener != null && !newSessionListeners.contains(listener)) {
            newSessionListeners.add(listener);
        }
    }

    /**
     * Listeners run with the ending reason while the ending sid is still current, before it is
     * dropped or replaced; a listener added twice is called once.
     */
    public synchronized void addSessionEndingListener(OnSessionEndingListener listener) {
        if (listener != null && !sessionEndingListeners.contains(listener)) {
            sessionEndingListeners.add(listener);
        }
    }

    /**
     * Ends the current session: the ending listeners run, then the sid is dropped, so the next
     * getSessionId or initialize starts a new one. Without a session nothing happens.
     */
    public synchronized void endCurrentSession(String reason) {
        if (sessionId == null || ending) return;
        notifySessionEnding(reason);
        sessionId = null;
        lastActivityTime = 0;
        backgroundStartTime = -1;
    }

    /**
     * The current sid, or "" when there is none; never creates or replaces one.
     */
    public synchronized String peekSessionId() {
        return sessionId == null ? "" : sessionId;
    }

    /**
     * For "idle", when the session went idle: the later of the last activity and the start of the
     * background stay. For any other reason, now.
     */
    public synchronized long getSessionEndTimeForReason(String reason) {
        long now = currentTimeMillis();
        if (!"idle".equals(reason)) return now;
        long idleSince = Math.max(lastActivityTime, backgroundStartTime);
        return idleSince > 0 ? idleSince : now;
    }

    /**
     * An accepted event counts as activity, except the session summary itself.
     */
    public synchronized void recordActivityForEvent(JSONObject event) {
        if (event != null && "app_session_summary".equals(event.optString("event", ""))) return;
        recordActivity();
    }

    /**
     * QA only: as if the app had gone to the background elapsedMs ago; false when there is no
     * session or the time can't be set.
     */
    public synchronized boolean debugSetBackgroundElapsedForQa(long elapsedMs) {
        long start = currentTimeMillis() - elapsedMs;
        if (sessionId == null || elapsedMs <= 0 || start <= 0) return false;
        backgroundStartTime = start;
        return true;
    }

    /**
     * 初始化 SessionManager
     * <p>
     * 创建初始会话，使 SessionManager 处于可用状态。
     *
     */
    public synchronized void initialize() {
        // Always creates a fresh id, replacing any existing one, and only notifies the listeners
        // registered before this call.
        createNewSession();
    }

    /**
     * 获取当前会话 ID
     * <p>
     * 处理规则：
     * - 若距离上一行为超过 SESSION_TIMEOUT_MS，则生成新会话
     * - 若尚无会话，则生成新会话
     * - 否则返回当前 sid
     *
     * @return 当前会话ID
     */
    public synchronized String getSessionId() {
        if (ending) return sessionId;
        // 检查行为超时
        if (sessionId != null && lastActivityTime > 0) {
            // The check is skipped while lastActivityTime is 0, which holds only before the first
            // session or after reset.
            long currentTime = currentTimeMillis();
            long timeSinceLastActivity = currentTime - lastActivityTime;
            // Example: last activity at 1,000,000 ms and now 2,900,000 ms gives a gap of 1,900,000
            // > 1,800,000 (30 × 60 × 1000), so a new id is made. A gap of exactly 1,800,000 keeps
            // the current id.
            if (timeSinceLastActivity > SESSION_TIMEOUT_MS) {
                Log.d(TAG, "行为超时，生成新会话");
                notifySessionEnding("idle");
                createNewSession();
            }
        }

        if (sessionId == null) {
            createNewSession();
        }
        return sessionId;
    }

    /**
     * 记录用户行为
     * <p>
     * 在用户操作时调用，用于更新最后一次行为时间。
     */
    public synchronized void recordActivity() {
        // Only stamps the time and checks no timeout; getSessionId measures the inactivity gap
        // from the latest stamp.
        lastActivityTime = currentTimeMillis();
    }

    /**
     * 应用进入后台时的处理
     * <p>
     * 记录后台开始时间，用于计算后台停留时长。
     * 如果后台停留时间超过 30 分钟，再次回到前台时将生成新的 session_id。
     */
    public synchronized void onAppBackground() {
        backgroundStartTime = currentTimeMillis();
        Log.d(TAG, "App 进入后台");
    }

    /**
     * 应用回到前台时的处理
     * <p>
     * 计算后台停留时长，如果超过 30 分钟，生成新的 session_id。
     * 同时更新最后一次行为时间。
     */
    public synchronized void onAppForeground() {
        // -1 means no background period is pending, so a foreground call without an earlier
        // onAppBackground never replaces the session.
        if (backgroundStartTime > 0) {
            long backgroundDuration = currentTimeMillis() - backgroundStartTime;
            if (backgroundDuration > SESSION_TIMEOUT_MS) {
                Log.d(TAG, "后台超时 " + backgroundDuration + "ms，生成新会话");
                notifySessionEnding("idle");
                createNewSession();
            }
        }
        backgroundStartTime = -1;
        // Restarting the activity clock means a background stay of up to 30 minutes is not later
        // counted as inactivity by getSessionId.
        lastActivityTime = currentTimeMillis();
    }

    /**
     * 重置会话管理器
     * <p>
     * 清除所有会话相关状态及已注册的监听器。
     */
    public synchronized void reset() {
        sessionId = null;
        lastActivityTime = 0;
        backgroundStartTime = -1;
        // Listeners are dropped as well, so anything that must hear about new sessions has to
        // register again after reset.
        newSessionListeners.clear();
        sessionEndingListeners.clear();
    }

    /**
     * Runs the ending listeners for the current sid; a listener that throws does not stop the
     * others.
     */
    private void notifySessionEnding(String reason) {
        if (sessionId == null) return;
        ending = true;
        try {
            for (OnSessionEndingListener listener : new ArrayList<>(sessionEndingListeners)) {
                try {
                    listener.onSessionEnding(reason);
                } catch (Exception e) {
                    Log.w(TAG, "会话结束监听器执行失败", e);
                }
            }
        } finally {
            ending = false;
        }
    }

    /**
     * 内部方法：生成新的会话ID
     * <p>
     * 生成唯一的会话标识符，更新最后活跃时间并通知监听器。
     */
    private void createNewSession() {
        // A random UUID with its dashes stripped gives a 32-character hex id.
        sessionId = UUID.randomUUID().toString().replace("-", "");
        lastActivityTime = currentTimeMillis();
        // 回调所有新会话监听器
        for (OnNewSessionListener listener : newSessionListeners) {
            // Listeners run on the caller's thread while the instance lock is held. A listener
            // that calls getSessionId re-enters the lock and sees the new id. A listener that
            // throws is logged and does not stop the others.
            try {
                listener.onNewSession();
            } catch (Exception e) {
                Log.w(TAG, "新会话监听器执行失败", e);
            }
        }

        Log.d(TAG, "新会话: " + sessionId);
    }

    /**
     * 获取当前时间戳
     * <p>
     * 设计为 protected，子类可重写以模拟时间推进场景。
     *
     * @return 当前时间戳（毫秒）
     */
    protected long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * 新会话监听器接口
     * <p>
     * 当 SessionManager 创建新的会话时，会回调此接口的 onNewSession 方法。
     */
    public interface OnNewSessionListener {
        /**
         * 当新会话创建时调用
         * <p>
         * 在 SessionManager 创建新的 sessionId 后，会立即回调此方法。
         * 此时可以通过 SessionManager.getInstance().getSessionId() 获取最新的 sessionId。
         */
        void onNewSession();
    }

    /**
     * 会话结束监听器接口：在旧 sid 被替换或清除之前回调。
     */
    public interface OnSessionEndingListener {
        /**
         * @param reason idle, forced or app_exit
         */
        void onSessionEnding(String reason);
    }
}
