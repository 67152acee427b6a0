/*
 * Bridges an IjkMediaPlayer to the tracker by installing itself as the player's completion, error,
 * seek-complete and info listener and forwarding those callbacks. Play, pause and list switches
 * are never reported from here; callers drive them through PlayerTracker.notifyPlay/notifyPause.
 * Each callback returns at once while no listener is attached and logs its own exceptions. Seeks
 * always report -1 as the start position, so the tracker always classifies them as forward.
 */
package com.drarelia.analyticssdk.player.adapters;

import com.drarelia.analyticssdk.player.IPlayerAdapter;
import com.drarelia.analyticssdk.player.PlayerStateListener;
import com.drarelia.analyticssdk.utils.SdkLog;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * ijkplayer 播放器适配器。
 *
 * 将 {@link IMediaPlayer} 的各回调翻译为 {@link PlayerStateListener} 语义，
 * 供 {@link com.drarelia.analyticssdk.player.PlayerTracker} 消费。
 *
 * <h3>回调映射</h3>
 * <pre>
 *   IMediaPlayer.OnCompletionListener.onCompletion()
 *       → listener.onComplete()
 *
 *   IMediaPlayer.OnErrorListener.onError(what, extra)
 *       → listener.onError("what=" + what + " extra=" + extra)
 *       // ⚠ 返回 false：不消费该错误
 *
 *   IMediaPlayer.OnSeekCompleteListener.onSeekComplete()
 *       → listener.onSeek(-1, position)      // 方向由 PlayerTracker 判断
 *       // seek 完成后取当前进度作为跳转后位置。
 *       //   fromMs=-1 表示"来源位置未知"，PlayerTracker 在 fromMs<0 时默认视为前进。
 *
 *   IMediaPlayer.OnInfoListener.onInfo(MEDIA_INFO_BUFFERING_START)
 *       → listener.onBufferStart()
 *   IMediaPlayer.OnInfoListener.onInfo(MEDIA_INFO_BUFFERING_END)
 *       → listener.onBufferEnd()
 * </pre>
 *
 * <h3>未覆盖回调（已知缺失）</h3>
 * <ul>
 *   <li><b>onPlay / onPause</b>：本适配器不监听播放/暂停；调用方需在 UI 事件监听器（如点击按钮等）中
 *       手动调用 {@link com.drarelia.analyticssdk.player.PlayerTracker#notifyPlay()} /
 *       {@link com.drarelia.analyticssdk.player.PlayerTracker#notifyPause()}。</li>
 *   <li><b>onMediaItemTransition（列表切换）</b>：本适配器不触发此回调。</li>
 * </ul>
 */
public class IjkPlayerAdapter implements IPlayerAdapter,
        IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnSeekCompleteListener,
        IMediaPlayer.OnInfoListener {

    private static final String TAG = "IjkPlayerAdapter";

    /**
     * Borrowed from the caller; release() only clears the callbacks and never releases the player.
     */
    private final IjkMediaPlayer player;

    /** 状态回调目标，由 PlayerTracker 通过 attachListener() 注入 */
    private PlayerStateListener listener;

    // ─── 构造 ────────────────────────────────────────────────────────

    /**
     * @param player ijkplayer IjkMediaPlayer 实例，不能为 null
     */
    public IjkPlayerAdapter(IjkMediaPlayer player) {
        if (player == null) throw new IllegalArgumentException("player 不能为 null");
        this.player = player;
    }

    // ─── IPlayerAdapter 实现 ──────────────────────────────────────────

    @Override
    public void attachListener(PlayerStateListener l) {
        this.listener = l;
        // The player holds a single listener of each kind, so these setters replace whatever the
        // caller had installed.
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnInfoListener(this);
    }

    @Override
    public void detachListener() {
        // Clears all four player listeners before listener, so no callback reaches this object
        // afterwards.
        player.setOnCompletionListener(null);
        player.setOnErrorListener(null);
        player.setOnSeekCompleteListener(null);
        player.setOnInfoListener(null);
        listener = null;
    }

    @Override
    public long getDurationMs() {
        try {
            // The raw value is passed through; the tracker turns a value of 0 or less into
            // progress 0 and totalTime 0.
            return player.getDuration();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public long getCurrentPositionMs() {
        try {
            return player.getCurrentPosition();
        } catch (Exception e) {
            // A failing read gives 0, so progress becomes 0 for that event.
            return 0;
        }
    }

    @Override
    public void release() {
        detachListener();
    }

    // ─── IMediaPlayer 回调 ────────────────────────────────────────────

    /**
     * 播放完成。
     * 对应 VIDEO_COMPLETE。
     */
    @Override
    public void onCompletion(IMediaPlayer mp) {
        if (listener == null) return;
        try {
            // Reports the end of the current item; the tracker emits COMPLETE and zeroes its
            // play-time totals.
            listener.onComplete();
        } catch (Exception e) {
            SdkLog.e(TAG, "onCompletion 异常", e);
        }
    }

    /**
     * 播放错误（解码失败、网络错误等）。
     *
     * 返回 {@code false}：不自行消费错误。
     * 错误描述通过 {@code "what=" + what + " extra=" + extra} 透出。
     */
    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        // Still returns false without a listener, so error handling on the player side is not
        // changed by a missing listener.
        if (listener == null) return false;
        try {
            listener.onError("what=" + what + " extra=" + extra);
        } catch (Exception e) {
            SdkLog.e(TAG, "onError 异常", e);
        }
        // 返回 false：不主动消费错误
        return false;
    }

    /**
     * seek 操作完成，取当前进度作为跳转后位置。
     *
     * <p>fromMs 传 -1：OnSeekCompleteListener 不提供跳转前位置，
     * PlayerTracker 在 fromMs&lt;0 时默认视为前进。
     */
    @Override
    public void onSeekComplete(IMediaPlayer mp) {
        if (listener == null) return;
        // The position is read after the seek has finished, so it is the landing point; the start
        // point is unknown and reported as -1.
        try {
            // fromMs=-1：起始位置未知
            listener.onSeek(-1, player.getCurrentPosition());
        } catch (Exception e) {
            SdkLog.e(TAG, "onSeekComplete 异常", e);
        }
    }

    /**
     * 播放器通知信息（缓冲开始/结束等）。
     *
     * 当前订阅：
     * <ul>
     *   <li>{@code MEDIA_INFO_BUFFERING_START} → {@link PlayerStateListener#onBufferStart()}</li>
     *   <li>{@code MEDIA_INFO_BUFFERING_END}   → {@link PlayerStateListener#onBufferEnd()}</li>
     * </ul>
     *
     * 其余 info 码静默忽略。
     *
     * @return 始终返回 {@code false}，不消费事件
     */
    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        if (listener == null) return false;
        try {
            // Only the two buffering codes are forwarded; all other info codes are ignored, and
            // false is always returned so the player's own handling goes on.
            if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                listener.onBufferStart();
            } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                listener.onBufferEnd();
            }
        } catch (Exception e) {
            SdkLog.e(TAG, "onInfo 异常", e);
        }
        return false;
    }
}
