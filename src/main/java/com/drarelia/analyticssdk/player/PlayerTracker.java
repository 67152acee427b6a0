/*
 * Turns adapter callbacks and manual notify calls into video analytics events, and keeps a net
 * play-time stopwatch for each video. Every path funnels through the private handle methods, which
 * return at once after detach() and catch their own exceptions. They update isPlayingIntent,
 * playStartMs and accumulatedMs, then build a VideoEvent in doTrack and hand it to the EventSink.
 * Duration, progress and total time are read fresh for each event, from the providers or the
 * adapter. Meta comes from the MetadataProvider when one is set, otherwise from the cached
 * currentMeta. Instances are made only through Builder, and the constructor registers the listener
 * with the adapter.
 */
package com.drarelia.analyticssdk.player;

import com.drarelia.analyticssdk.core.AnalyticsSdk;
import com.drarelia.analyticssdk.entity.BaseEvent;
import com.drarelia.analyticssdk.entity.VideoEvent;
import com.drarelia.analyticssdk.entity.VideoMetadata;
import com.drarelia.analyticssdk.enums.VideoEventEnum;
import com.drarelia.analyticssdk.utils.SdkLog;

/**
 * 播放器状态机，框架内部组件。
 *
 * 接入方创建并持有本对象，按需调用以下方法。
 *
 * 推荐接入方式（四步）：
 * <pre>{@code
 * // 1. initActivity() 中创建，整个 Activity 生命周期复用，支持切集
 * playerTracker = PlayerTracker.attach(adapter, this::buildMeta);
 *
 * // 2. 切集时清空缓存，触发结束事件 + 记录新 meta
 * playerTracker.updateMeta(buildMeta());
 *
 * // 3. initListener() 中添加手动触发点（可选）
 * ivPlay.setOnClickListener(v -> playerTracker.notifyPlay());
 * ivPause.setOnClickListener(v -> playerTracker.notifyPause());
 *
 * // 4. Activity 销毁时解绑，防止回调泄漏
 * playerTracker.detach();
 * }</pre>
 *
 * 内部持有 {@link IPlayerAdapter}（播放器能力）和 {@link MetadataProvider}（业务元数据），
 * 宿主业务逻辑（initPlayer/initListener/buildMeta 等）完全不变。
 */
public class PlayerTracker {

    private static final String TAG = "PlayerTracker";

    /** 视频错误事件，通过 VideoEventEnum.of("video_error") 获取 */
    private static final VideoEventEnum VIDEO_ERROR = VideoEventEnum.of("video_error");

    // ─── 依赖 ─────────────────────────────────────────────────────────

    private final IPlayerAdapter      adapter;
    /**
     * When non-null, resolveMeta asks this provider on every event, so any meta passed to
     * updateMeta or metadata() is never read for events.
     */
    private final MetadataProvider    metadataProvider;      // 链式 Builder 路径
    private final PlayerEventConfig   config;
    /**
     * Optional override for playDuration in seconds; when null, the value is accumulatedMs / 1000.
     */
    private final IntProvider playDurationProvider;
    /**
     * Optional override for playProgress; when null, progress is worked out from the adapter's
     * position and duration.
     */
    private final IntProvider playProgressProvider;
    private final EventSink           eventSink;
    /**
     * Only differences between two readings are used, so any monotonic or wall-clock millisecond
     * source works.
     */
    private final Clock               clock;

    // ─── 缓存元数据（updateMeta 路径使用）────────────────────────────
    private volatile PlayerVideoMeta currentMeta;

    // ── 列表模式：最后一次发出事件时使用的 meta ──────────────────────
    // 本字段专用于 onMediaItemTransition 的旧视频结束事件，与 currentMeta 完全独立。
    //
    // 更新时机：每次经 doTrack(behavior) 发出视频事件时，
    //           将本次使用的 meta 快照写入此字段。
    //
    // 使用时机：onMediaItemTransition 触发时，优先用它来发旧视频结束事件；
    //           若为 null（从未发过事件）则降级为 resolveMeta() 兜底。
    private volatile PlayerVideoMeta lastDispatchedMeta;

    // ─── 防冗余 ───────────────────────────────────────────────────────

    /** true = 已调用 detach()，所有回调直接忽略 */
    private volatile boolean detached = false;

    // ─── 播放时长统计 ─────────────────────────────────────────────────
    //
    //  playDuration 的统计按 "净播放时间"原则：
    //   • 只统计实际在播放中的时间段
    //   • 暂停期间不计时（onPause 累计后停表）
    //   • 缓冲期间按缓冲配置决定是否停表
    //   • 每次视频结束事件后清零（resetTimer()），新视频从 0 开始
    //  设置了 playDurationProvider 时优先使用其值；否则用累计 accumulatedMs/1000。

    /** 本次计时段的起始 elapsedMs，-1 表示当前未在计时 */
    private volatile long playStartMs   = -1;

    /** 当前视频已累积的有效播放毫秒数（不含当前正在计时的段）*/
    private volatile long accumulatedMs = 0L;

    /**
     * 当前"媒体意图"状态：true = onPlay 已触发、onPause/Complete 未到达。
     * 用于 onBufferEnd() 判断是否需要恢复计时，以及在 handlePlay() 中
     * 避免重复发出 VIDEO_PLAY 事件。
     */
    private volatile boolean isPlayingIntent = false;

    // ─── 内部 PlayerStateListener 实现（传入 adapter）────────────────

    private final PlayerStateListener stateListener = new PlayerStateListener() {

        /** 状态机 → VIDEO_PLAY */
        @Override public void onPlay() { handlePlay(); }

        /** 状态机 → VIDEO_PAUSE */
        @Override public void onPause() { handlePause(); }

        /** 状态机 → VIDEO_REWIND（后退）或 VIDEO_FORWARD（前进），方向由 toMs<fromMs 判断 */
        @Override public void onSeek(long fromMs, long toMs) { handleSeek(fromMs, toMs); }

        /** 状态机 → VIDEO_COMPLETE，重置播放时长计时 */
        @Override public void onComplete() { handleComplete(); }

        /** 缓冲开始：开启缓冲配置时停止计时 */
        @Override public void onBufferStart() { handleBufferStart(); }

        /** 缓冲结束：开启缓冲配置且 isPlayingIntent=true 时恢复计时 */
        @Override public void onBufferEnd() { handleBufferEnd(); }

        /** 触发 video_error，重置计时 */
        @Override public void onError(String errorMsg) { handleError(errorMsg); }

        /**
         * 列表模式：播放项切换。
         * 流程：发结束事件(旧数据) → 重置计时 → 拉新 meta → autoAdvance 时发 VIDEO_PLAY
         */
        @Override
        public void onMediaItemTransition(boolean autoAdvance) {
            handleMediaItemTransition(autoAdvance);
        }
    };

    // ─── 构造（由 Builder 调用）─────────────────────────────────────

    private PlayerTracker(Builder b) {
        // Builder.build() has already rejected a null adapter, so this field is never null.
        this.adapter              = b.adapter;
        this.metadataProvider     = b.metadataProvider;
        this.config               = b.config != null ? b.config : PlayerEventConfig.defaults();
        this.playDurationProvider = b.playDurationProvider;
        this.playProgressProvider = b.playProgressProvider;
        // Filled only by the static-meta path; stays null when only a provider was given, and
        // resolveMeta then falls back to PlayerVideoMeta.empty().
        this.currentMeta          = b.staticMeta; // updateMeta 路径时预填
        // The default sink forwards each event to the AnalyticsSdk singleton at send time, not at
        // construction.
        this.eventSink            = b.eventSink != null ? b.eventSink : evt -> AnalyticsSdk.getInstance().track(evt);
        // The default clock is the wall clock; tests can pass a fake through Builder.clock().
        this.clock                = b.clock != null ? b.clock : System::currentTimeMillis;

        // 注册回调
        adapter.attachListener(stateListener);
    }

    // ─── 静态工厂 ─────────────────────────────────────────────────────

    /**
     * 创建 PlayerTracker（简化入口，静态 Meta）。
     * 适合元数据不随集数变化的场景。
     */
    public static PlayerTracker attach(IPlayerAdapter adapter, PlayerVideoMeta meta) {
        // No provider is set on this path, so this meta becomes currentMeta and stays in use until
        // updateMeta replaces it.
        return new Builder()
                .adapter(adapter)
                .metadata(meta)
                .build();
    }

    /**
     * 创建 PlayerTracker（完整入口）。
     * 传入 {@link MetadataProvider}，每次事件触发时动态拉取最新元数据（支持多集/登录态变化）。
     */
    public static PlayerTracker attach(IPlayerAdapter adapter, MetadataProvider provider) {
        // The provider is queried on every event and on each media-item transition, so it must
        // return the meta of the item playing at that moment.
        return new Builder()
                .adapter(adapter)
                .metadataProvider(provider)
                .build();
    }

    // ─── 公开控制 API ─────────────────────────────────────────────────

    /**
     * 更新视频元数据（updateMeta 路径专用；设置了 MetadataProvider 时新 meta 不会被使用）。
     *
     * 调用时序（切集时）：
     * <pre>
     *   // 旧视频结束事件
     *   flushLastEvent();
     *   resetTimer();          // 重置计时，新视频从 0 开始
     *   isPlayingIntent = false;
     *   // 换集：更新缓存 meta
     *   currentMeta = newMeta;
     * </pre>
     */
    public void updateMeta(PlayerVideoMeta meta) {
        // After detach() the meta is not swapped either, so later calls have no effect at all.
        if (detached) return;
        try {
            // The flush runs before currentMeta is replaced and uses the meta last sent, so the
            // end event carries the old video's meta, with or without a provider.
            flushLastEvent();   // 普通关闭界面/切集结束事件
            resetTimer();
            // Clearing the intent makes the next onPlay count as a fresh start, so the new video
            // gets its own VIDEO_PLAY.
            isPlayingIntent = false;
            currentMeta = meta;
        } catch (Exception e) {
            SdkLog.e(TAG, "updateMeta 异常", e);
        }
    }

    /**
     * 手动触发播放事件（调用方持有播放按钮点击事件时调用）。
     */
    public void notifyPlay() {
        // Goes through the same listener as adapter callbacks, so a click plus an adapter onPlay
        // still yields a single VIDEO_PLAY because of the isPlayingIntent check.
        stateListener.onPlay();
    }

    /**
     * 手动触发暂停事件（调用方持有暂停按钮点击事件时调用）。
     */
    public void notifyPause() {
        // Goes through the same listener as adapter callbacks, so a click plus an adapter onPause
        // still yields a single VIDEO_PAUSE because of the isPlayingIntent check.
        stateListener.onPause();
    }

    /**
     * 解除所有回调绑定，由调用方在页面销毁时手动调用。
     *
     * 调用后：
     * - detached=true 防止迟到的回调继续触发事件
     * - adapter.detachListener() 被调用，播放器所有回调被清空
     * - 可安全地多次调用
     */
    public void detach() {
        if (detached) return;
        // The flag is set before the adapter is detached, so a callback arriving during or after
        // detachListener() is dropped by the handle methods' guard.
        detached = true;
        try {
            adapter.detachListener();
        } catch (Exception e) {
            SdkLog.e(TAG, "detach 异常", e);
        }
    }

    // ─── 状态机逻辑（所有回调经过 detach 守卫）────────────────────────

    /** 播放开始/恢复 → VIDEO_PLAY */
    private void handlePlay() {
        if (detached) return;
        try {
            // The old value is read before it is overwritten; it decides whether this onPlay is a
            // new start or a repeat.
            boolean wasAlreadyPlaying = isPlayingIntent;
            isPlayingIntent = true;

            // The stopwatch starts only if it is not already running, so a repeated onPlay does
            // not discard the segment in progress.
            if (playStartMs < 0) {
                playStartMs = clock.elapsedMs();
            }

            // Example: onPlay, onPlay, onPause, onPlay sends PLAY, PAUSE, PLAY; the second onPlay
            // sends nothing.
            if (!wasAlreadyPlaying) {
                trackEvent(VideoEventEnum.VIDEO_PLAY);
            }
        } catch (Exception e) {
            SdkLog.e(TAG, "handlePlay 异常", e);
        }
    }

    /** 暂停 → VIDEO_PAUSE，停止时长计时 */
    private void handlePause() {
        if (detached) return;
        try {
            // The clock is stopped before the event is built, so the pause event's playDuration
            // includes the segment that just ended. As with play, a repeated pause sends nothing.
            boolean wasPlaying = isPlayingIntent;
            isPlayingIntent = false;
            accumulateTime();
            if (wasPlaying) {
                trackEvent(VideoEventEnum.VIDEO_PAUSE);
            }
        } catch (Exception e) {
            SdkLog.e(TAG, "handlePause 异常", e);
        }
    }

    /** 拖动进度条跳转 → VIDEO_REWIND（后退）或 VIDEO_FORWARD（前进）*/
    private void handleSeek(long fromMs, long toMs) {
        if (detached) return;
        try {
            // toMs < fromMs 视为后退；fromMs=-1（未知）默认视为前进
            VideoEventEnum behavior = (fromMs >= 0 && toMs < fromMs)
                    ? VideoEventEnum.VIDEO_REWIND
                    : VideoEventEnum.VIDEO_FORWARD;
            // doTrack skips the config check, so it is done here. Example: from 50000 to 20000
            // gives REWIND; from -1 to 20000 gives FORWARD. Seeking never touches the stopwatch.
            if (config.isEnabled(behavior)) doTrack(behavior);
        } catch (Exception e) {
            SdkLog.e(TAG, "handleSeek 异常", e);
        }
    }

    /** 播放完成 → VIDEO_COMPLETE，重置统计 */
    private void handleComplete() {
        if (detached) return;
        try {
            // The order matters: stop the clock, emit COMPLETE with the full total, then zero the
            // totals so a replay starts from 0.
            isPlayingIntent = false;
            accumulateTime();
            trackEvent(VideoEventEnum.VIDEO_COMPLETE);
            resetTimer();
        } catch (Exception e) {
            SdkLog.e(TAG, "handleComplete 异常", e);
        }
    }

    /**
     * 缓冲开始：开启缓冲配置时停止时长计时，缓冲时间不计入 playDuration。
     */
    private void handleBufferStart() {
        // With buffering config off this returns early and the stopwatch keeps running, so
        // buffering time counts toward playDuration.
        if (detached || !config.isBufferEnabled()) return;
        try {
            accumulateTime();   // 停止计时，缓冲时间不纳入 playDuration
        } catch (Exception e) {
            SdkLog.e(TAG, "handleBufferStart 异常", e);
        }
    }

    /**
     * 缓冲结束：若仍在播放意图中（isPlayingIntent=true），恢复计时。
     * 若用户在缓冲期间已触发暂停，计时不恢复。
     */
    private void handleBufferEnd() {
        if (detached || !config.isBufferEnabled()) return;
        try {
            // 恢复时长计时（仍在播放状态时）
            if (isPlayingIntent) {
                // Restarts the segment from now. Example: buffering from 10000 to 13000 with the
                // config on means those 3000 ms are never added, because handleBufferStart already
                // closed the earlier segment.
                playStartMs = clock.elapsedMs();
            }
        } catch (Exception e) {
            SdkLog.e(TAG, "handleBufferEnd 异常", e);
        }
    }

    /** 播放错误 → video_error，重置计时 */
    private void handleError(String errorMsg) {
        // When error tracking is disabled, the whole handler is skipped, and intent and stopwatch
        // are left as they were.
        if (detached || !config.isErrorEnabled()) return;
        try {
            isPlayingIntent = false;
            accumulateTime();
            // Error events skip trackEvent, so isErrorEnabled is their only gate; errorMsg is not
            // put into the event.
            doTrack(VIDEO_ERROR);
            resetTimer();
        } catch (Exception e) {
            SdkLog.e(TAG, "handleError 异常", e);
        }
    }

    /**
     * 列表模式播放项切换（由 ListPlayer 适配器触发）。
     *
     * 只在 autoAdvance=true（自动播完）时为新视频发送 VIDEO_PLAY。
     */
    private void handleMediaItemTransition(boolean autoAdvance) {
        if (detached) return;
        try {
            // ── 1. 确定旧缓存 meta（用于发旧视频结束事件）─────────
            // 优先级：
            //   1st: lastDispatchedMeta —— 最后一次发出的事件 meta
            //   2nd: resolveMeta()      —— 兜底：从未发过任何事件时才降级使用
            PlayerVideoMeta oldMeta = (lastDispatchedMeta != null)
                    ? lastDispatchedMeta
                    : resolveMeta();

            // ── 2. 停止计时（防旧视频结束事件上传 0ms playDuration）──
            accumulateTime();

            // ── 3. 发旧视频结束事件 ────────────────────────────────
            // 自动播完 → COMPLETE；手动换集 → PAUSE
            VideoEventEnum endEvt = autoAdvance ? VideoEventEnum.VIDEO_COMPLETE : VideoEventEnum.VIDEO_PAUSE;
            // The two-argument doTrack neither checks config nor updates lastDispatchedMeta, so
            // the old item's end event always goes out with the chosen oldMeta.
            doTrack(endEvt, oldMeta);
            resetTimer();

            // ── 4. 更新缓存 meta 至新视频──
            if (metadataProvider != null) {
                // Only the provider path refreshes the cache here; without a provider, currentMeta
                // is unchanged and the new item's events reuse the previous meta.
                PlayerVideoMeta newMeta = metadataProvider.getMetadata();
                currentMeta = (newMeta != null) ? newMeta : PlayerVideoMeta.empty();
            }

            // Clearing the intent ensures that handlePlay below sees wasAlreadyPlaying=false and
            // emits VIDEO_PLAY for the new item.
            isPlayingIntent = false;

            // ── 5. 为新视频发送播放事件 ────────────────────────────
            if (autoAdvance) {
                // For a manual switch no play event is sent here; the adapter's next onPlay
                // produces it.
                handlePlay();   // 触发 VIDEO_PLAY 事件并记录 playStartMs
            }

        } catch (Exception e) {
            SdkLog.e(TAG, "handleMediaItemTransition 异常", e);
        }
    }

    /**
     * 在状态切换前，为当前视频补发一条结束事件（VIDEO_PAUSE）。
     *
     * 通常在 updateMeta() 换集前调用。
     * 若当前从未产生任何播放计时（如页面打开后立即切集），跳过补发。
     */
    private void flushLastEvent() {
        try {
            // Any of the three conditions means this video has played: intent set, time banked, or
            // a segment running. Example: a page opened and switched at once has none of them, so
            // no PAUSE is sent.
            if (isPlayingIntent || accumulatedMs != 0 || playStartMs >= 0) {
                accumulateTime();
                // This goes straight to doTrack, so this PAUSE is sent even when the config
                // disables VIDEO_PAUSE. Like a transition, it carries the meta last sent, because
                // a provider may already return the next episode's meta.
                doTrack(VideoEventEnum.VIDEO_PAUSE,
                        lastDispatchedMeta != null ? lastDispatchedMeta : resolveMeta());
            }
        } catch (Exception e) {
            SdkLog.e(TAG, "flushLastEvent 异常", e);
        }
    }

    // ─── 统计工具 ─────────────────────────────────────────────────────

    /** 重置计时（video 结束后）*/
    private void resetTimer() {
        // -1 is the "not timing" marker tested by handlePlay, accumulateTime and flushLastEvent.
        playStartMs   = -1;
        accumulatedMs = 0;
    }

    /**
     * 停止当前计时段，将增量累加到 accumulatedMs。
     * 调用方只需在"状态确定结束"时调用。
     */
    private void accumulateTime() {
        if (playStartMs >= 0) {
            // Example: playStartMs=1000, clock now 4500, accumulatedMs 2000 becomes 5500 and the
            // stopwatch stops. A second call adds nothing until a new start.
            accumulatedMs += clock.elapsedMs() - playStartMs;
            playStartMs = -1;  // 停表，等下次计时启动
        }
    }

    /** 检查 config 后触发 */
    private void trackEvent(VideoEventEnum event) {
        // Applies only to PLAY, PAUSE and COMPLETE; other paths call doTrack directly.
        if (!config.isEnabled(event)) return;
        doTrack(event);
    }

    /** 构建事件并通过 EventSink 上传，同时用实时 meta 更新 lastDispatchedMeta */
    private void doTrack(VideoEventEnum event) {
        PlayerVideoMeta meta = resolveMeta();
        // The snapshot is taken from the meta actually sent, so a later transition can still
        // attribute its end event to that video after the provider has moved on.
        lastDispatchedMeta = meta;   // 记录最后一次发出事件时的 meta 快照
        doTrack(event, meta);
    }

    /** 构建事件并通过 EventSink 上传（用指定的 meta，供旧视频结束事件等场景使用）*/
    private void doTrack(VideoEventEnum event, PlayerVideoMeta meta) {
        // playDuration：优先用接口提供的值，否则自算
        int duration = resolvePlayDuration();
        // playProgress：优先用接口提供的值，否则按 adapter 的位置与时长自算
        int progress = resolvePlayProgress();
        // totalTime：直接从 adapter 读取实际视频时长
        int totalSecs = (int)(adapter.getDurationMs() / 1000);

        // Example: a duration of 90500 ms gives totalSecs 90 (integer division), and accumulatedMs
        // 65400 gives playDuration 65.
        VideoEvent videoEvent = new VideoEvent(
                new VideoMetadata(
                        meta.videoId, meta.videoTitle,
                        meta.videoTypeId, meta.videoTypeName,
                        meta.videoTagKey, meta.videoTagName),
                totalSecs,
                duration,
                progress,
                event,
                meta.videoContentType,
                meta.mediaId,
                meta.recommendTraceId
        );
        // The sink is called on the same thread as the callback or notify call that led here.
        eventSink.track(videoEvent);
    }

    /**
     * 解析当前可用的 meta。
     *
     * MetadataProvider 返回 null 或缓存为空时返回 PlayerVideoMeta.empty()。
     */
    private PlayerVideoMeta resolveMeta() {
        // The provider wins whenever it is set, even if currentMeta is also filled.
        if (metadataProvider != null) {
            PlayerVideoMeta m = metadataProvider.getMetadata();
            return m != null ? m : PlayerVideoMeta.empty();
        }
        return currentMeta != null ? currentMeta : PlayerVideoMeta.empty();
    }

    private int resolvePlayDuration() {
        // A provider value is passed through unchanged; no range check is applied.
        if (playDurationProvider != null) return playDurationProvider.get();
        // 自算降级：accumulatedMs 转秒
        return (int)(accumulatedMs / 1000);
    }

    private int resolvePlayProgress() {
        if (playProgressProvider != null) return playProgressProvider.get();
        // 自算降级：需要已知视频总时长
        long total = adapter.getDurationMs();
        if (total <= 0) return 0;
        // The multiplication is done in long before dividing. Example: position 30000 and total
        // 120000 give 30000*100/120000 = 25. A total of 0 or less returns 0 above.
        return (int)(adapter.getCurrentPositionMs() * 100 / total);
    }

    // ─── Builder ──────────────────────────────────────────────────────

    public static class Builder {
        /**
         * Every field except adapter is optional; nulls fall back to defaults in the tracker's
         * constructor.
         */
        private IPlayerAdapter          adapter;
        private MetadataProvider        metadataProvider;
        private PlayerVideoMeta         staticMeta;
        private PlayerEventConfig           config;
        private IntProvider       playDurationProvider;
        private IntProvider       playProgressProvider;
        private EventSink               eventSink;
        private Clock                   clock;

        public Builder adapter(IPlayerAdapter v) {
            this.adapter = v; return this;
        }

        public Builder metadataProvider(MetadataProvider v) {
            this.metadataProvider = v; return this;
        }

        /** 简化入口：静态元数据，作为初始缓存 meta 使用 */
        public Builder metadata(PlayerVideoMeta v) {
            this.staticMeta = v; return this;
        }

        public Builder config(PlayerEventConfig v) {
            this.config = v; return this;
        }

        /**
         * 当前播放时长提供器。
         * 每次事件触发时调用，应返回从视频开始或上次重置到现在的有效播放时长（秒）。
         * 若不设置，由内部自算（基于 Clock 累计的播放时长）。
         */
        public Builder playDurationProvider(IntProvider v) {
            this.playDurationProvider = v; return this;
        }

        /**
         * 当前播放进度提供器。
         * 每次事件触发时调用，应返回当前视频进度百分比（0~100）。
         * 若不设置，由内部自算（adapter.getCurrentPositionMs() / adapter.getDurationMs() × 100）。
         */
        public Builder playProgressProvider(IntProvider v) {
            this.playProgressProvider = v; return this;
        }

        /** 注入事件分发器（默认走 AnalyticsSdk.track()） */
        public Builder eventSink(EventSink v) {
            this.eventSink = v; return this;
        }

        /** 注入时钟（默认 System.currentTimeMillis，可注入 fake clock 用于单测）*/
        public Builder clock(Clock v) {
            this.clock = v; return this;
        }

        public PlayerTracker build() {
            // A missing adapter fails here rather than with a NullPointerException on
            // attachListener in the constructor.
            if (adapter == null) throw new IllegalStateException("adapter 不能为 null");
            return new PlayerTracker(this);
        }
    }

    // ─── 功能接口 ─────────────────────────────────────────────────────

    /** 返回一个 int 值的提供器 */
    public interface IntProvider {
        /**
         * Called once per event, on the thread that triggers the event.
         */
        int get();
    }

    /** 返回当前时刻毫秒 */
    public interface Clock {
        /**
         * Only differences between two readings matter.
         */
        long elapsedMs();
    }

    /** 事件分发接口，默认委托 AnalyticsSdk.track() */
    public interface EventSink {
        /**
         * Receives every built VideoEvent; the default forwards to AnalyticsSdk.
         */
        void track(BaseEvent event);
    }
}
