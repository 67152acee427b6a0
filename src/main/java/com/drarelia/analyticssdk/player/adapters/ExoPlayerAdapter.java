/*
 * Bridges a Media3 Player to the tracker by registering itself as a Player.Listener and turning
 * its callbacks into PlayerStateListener calls. Play and pause come from isPlaying changes,
 * completion and buffering from playback-state changes, seeks from position discontinuities, and
 * list switches from media-item transitions. The private bufferingActive flag is shared by the
 * state and isPlaying callbacks, so a stall caused by buffering does not look like a user pause.
 * Every callback returns at once while no listener is attached and logs its own exceptions.
 * Duration and position are read straight from the player.
 */
package com.drarelia.analyticssdk.player.adapters;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import com.drarelia.analyticssdk.player.IPlayerAdapter;
import com.drarelia.analyticssdk.player.PlayerStateListener;
import com.drarelia.analyticssdk.utils.SdkLog;

/**
 * ExoPlayer / AndroidX Media3 播放器适配器。
 *
 * 将 {@link Player.Listener} 回调翻译为 {@link PlayerStateListener} 语义，
 * 供 {@link com.drarelia.analyticssdk.player.PlayerTracker} 消费。
 *
 * <h3>回调映射</h3>
 * <pre>
 *   Player.Listener.onIsPlayingChanged(true)            → listener.onPlay()
 *   Player.Listener.onIsPlayingChanged(false)           → listener.onPause()
 *     ⚠ 保护：playbackState=STATE_ENDED 时，或 bufferingActive=true 且
 *       playWhenReady=true 时，不触发 onPause()
 *   Player.Listener.onPlaybackStateChanged(STATE_ENDED) → listener.onComplete()
 *   Player.Listener.onPlaybackStateChanged(STATE_BUFFERING) → 记录 bufferingActive=true，
 *                                                              listener.onBufferStart()
 *   Player.Listener.onPlaybackStateChanged(非BUFFERING,
 *       bufferingActive=true)                           → bufferingActive=false
 *                                                          listener.onBufferEnd()
 *   Player.Listener.onPlayerError                       → listener.onError(...)
 *   Player.Listener.onPositionDiscontinuity(SEEK)       → listener.onSeek(from, to)
 *   Player.Listener.onMediaItemTransition               → listener.onMediaItemTransition(auto)
 *
 *   auto 判断逻辑（MediaItemTransitionReason）：
 *     REASON_AUTO（播完自动进入下一项） → autoAdvance=true
 *     其它原因                          → autoAdvance=false
 * </pre>
 *
 */
public class ExoPlayerAdapter implements IPlayerAdapter, Player.Listener {

    private static final String TAG = "ExoPlayerAdapter";

    /**
     * Borrowed from the caller; the adapter adds and removes its listener but never releases the
     * player.
     */
    private final Player player;

    /** 状态回调目标，由 PlayerTracker 通过 attachListener() 注入 */
    private PlayerStateListener listener;

    /**
     * 缓冲状态标记，用于在 onIsPlayingChanged 中防止缓冲期间误触发 onPause。
     *
     * 时序示例：
     *   onPlaybackStateChanged(STATE_BUFFERING) → bufferingActive=true → listener.onBufferStart()
     *   isPlayingChanged(false)  ← bufferingActive=true 且 playWhenReady=true，静默跳过
     *   onPlaybackStateChanged(STATE_READY) → bufferingActive=false → listener.onBufferEnd()
     *   isPlayingChanged(true)   → onPlay()
     *
     * 说明：playWhenReady=false（用户主动暂停）时，isPlayingChanged(false) 正常触发 onPause()。
     */
    private boolean bufferingActive = false;

    // ─── 构造 ────────────────────────────────────────────────────────

    /**
     * @param player ExoPlayer 或 Media3 ExoPlayer 实例，不能为 null
     */
    public ExoPlayerAdapter(Player player) {
        if (player == null) throw new IllegalArgumentException("player 不能为 null");
        this.player = player;
    }

    // ─── IPlayerAdapter 实现 ──────────────────────────────────────────

    @Override
    public void attachListener(PlayerStateListener l) {
        this.listener = l;
        // Registers this object as a Player listener; callbacks can arrive from then on, so
        // listener is set first.
        player.addListener(this);
    }

    @Override
    public void detachListener() {
        // Removed from the player before listener is cleared, so no callback can reach a
        // half-detached state; bufferingActive is left as it was.
        player.removeListener(this);
        listener = null;
    }

    @Override
    public long getDurationMs() {
        try {
            // Player.getDuration() 在时长未知时返回 C.TIME_UNSET，此时返回 0
            long duration = player.getDuration();
            return duration == C.TIME_UNSET ? 0 : duration;
        } catch (Exception e) {
            // Any exception is mapped to 0, which the tracker treats as an unknown duration.
            return 0;
        }
    }

    @Override
    public long getCurrentPositionMs() {
        try {
            return player.getCurrentPosition();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void release() {
        // Only unregisters; the player keeps running and stays usable by the caller.
        detachListener();
        // player 的 release() 由调用方负责，本适配器不持有其所有权，不在此调用
    }

    // ─── Player.Listener 回调 ─────────────────────────────────────────

    /**
     * 播放状态变化（isPlaying 标志翻转）。
     *
     * 此回调信号语义为"实际播放"（而非用户点击播放按钮），
     * 比 onPlaybackStateChanged 能更准确地反映视频实际画面状态。
     *
     * 保护：当 bufferingActive=true 且 playWhenReady=true 时，本次 isPlaying=false 属于
     * 缓冲导致的"播放中断"，不是用户主动暂停，静默跳过 onPause。
     * 后续 onPlaybackStateChanged → STATE_READY 会触发 onBufferEnd，
     * PlayerTracker 的 handleBufferEnd 会根据 isPlayingIntent 决定是否恢复计时。
     */
    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // Also covers callbacks queued before detachListener() cleared the listener.
        if (listener == null) return;
        try {
            if (isPlaying) {
                // isPlaying=true：直接触发 onPlay
                listener.onPlay();
            } else {
                // isPlaying=false 可能有以下原因：
                //   a) 播放结束   → 由 onPlaybackStateChanged(STATE_ENDED) 处理，此处忽略
                //   b) 正在缓冲   → bufferingActive + playWhenReady=true，静默
                //   c) 用户主动暂停（playWhenReady=false）→ 触发 onPause
                if (player.getPlaybackState() == Player.STATE_ENDED) {
                    // The end of playback is reported once, by
                    // onPlaybackStateChanged(STATE_ENDED), so no PAUSE is sent before COMPLETE.
                    return;
                }
                // onPause fires unless both hold: buffering is active and playWhenReady is still
                // true. Example: a stall with playWhenReady=true is skipped, while a pause during
                // buffering (playWhenReady=false) still reports.
                if (!bufferingActive || !player.getPlayWhenReady()) {
                    listener.onPause();
                }
            }
        } catch (Exception e) {
            SdkLog.e(TAG, "onIsPlayingChanged 异常", e);
        }
    }

    /**
     * 播放器状态变化。
     *
     * - playbackState=ENDED         → onComplete（触发视频完结事件）
     * - STATE_BUFFERING             → bufferingActive=true, onBufferStart
     * - bufferingActive=true + 其它状态 → bufferingActive=false, onBufferEnd
     */
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (listener == null) return;
        try {
            // bufferingActive stays set after ENDED, so the next non-buffering state such as IDLE
            // or READY after a replay will fire onBufferEnd.
            if (playbackState == Player.STATE_ENDED) {
                // ENDED 优先：不触发 onBufferEnd，也不清除 bufferingActive
                listener.onComplete();
            } else if (playbackState == Player.STATE_BUFFERING) {
                // Set before notifying, so an isPlaying=false arriving afterwards sees the
                // buffering state.
                bufferingActive = true;
                listener.onBufferStart();
            } else if (bufferingActive) {
                // 从 BUFFERING 恢复到 READY / IDLE 等状态，触发 onBufferEnd
                bufferingActive = false;
                // Only fires after a BUFFERING state was seen, so READY from a fresh prepare does
                // not produce an onBufferEnd.
                listener.onBufferEnd();
            }
        } catch (Exception e) {
            SdkLog.e(TAG, "onPlaybackStateChanged 异常", e);
        }
    }

    /**
     * 进度跳转（拖动进度条 / seekTo）。
     *
     * 方向判断由 PlayerTracker 内部处理；适配器只负责上报跳转前后位置。
     */
    @Override
    public void onPositionDiscontinuity(
            Player.PositionInfo oldPosition,
            Player.PositionInfo newPosition,
            int reason) {
        if (listener == null) return;
        try {
            // Discontinuities for other reasons, such as auto transitions, are ignored; only user
            // or API seeks are reported.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                // Both positions are known here, so the tracker can tell rewind from forward; the
                // adapter never sends -1.
                listener.onSeek(oldPosition.positionMs, newPosition.positionMs);
            }
        } catch (Exception e) {
            SdkLog.e(TAG, "onPositionDiscontinuity 异常", e);
        }
    }

    /**
     * 视频播放错误（解码失败、网络错误等）。
     *
     * 错误信息通过 error.getMessage() 传给 onError(String msg)。
     */
    @Override
    public void onPlayerError(PlaybackException error) {
        if (listener == null) return;
        try {
            // The tracker's error handler does not read the message, so its content has no effect
            // on the event.
            listener.onError(error.getMessage());
        } catch (Exception e) {
            SdkLog.e(TAG, "onPlayerError 异常", e);
        }
    }

    /**
     * 列表模式下，正在播放的媒体项发生切换时触发。
     *
     * <p>触发原因（MediaItemTransitionReason）与上报语义的映射：
     * <ul>
     *   <li>REASON_AUTO → autoAdvance=true（自动播完）</li>
     *   <li>其它原因（如 REASON_REPEAT / REASON_SEEK / REASON_PLAYLIST_CHANGED）→ autoAdvance=false</li>
     * </ul>
     *
     * @param mediaItem 新的当前播放项（可能为 null）
     * @param reason    触发原因（androidx.media3 MediaItemTransitionReason 常量）
     */
    @Override
    public void onMediaItemTransition(
            MediaItem mediaItem,
            int reason) {
        if (listener == null) return;
        try {
            // Only automatic advancement counts as completion; repeat, seek and playlist changes
            // are all reported as manual switches.
            boolean autoAdvance = (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO);
            listener.onMediaItemTransition(autoAdvance);
        } catch (Exception e) {
            SdkLog.e(TAG, "onMediaItemTransition 异常", e);
        }
    }
}
