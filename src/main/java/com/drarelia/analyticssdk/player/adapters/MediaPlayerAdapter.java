/*
 * Bridges an Android MediaPlayer to the tracker by installing itself as the completion, error,
 * seek-complete and info listener and forwarding those callbacks. Play, pause and list switches
 * are not reported here; callers use notifyPlay/notifyPause on the tracker. Each callback returns
 * while no listener is attached and logs its own exceptions. Seeks report -1 as the start
 * position, so the tracker always counts them as forward.
 */
package com.drarelia.analyticssdk.player.adapters;

import android.media.MediaPlayer;

import com.drarelia.analyticssdk.player.IPlayerAdapter;
import com.drarelia.analyticssdk.player.PlayerStateListener;
import com.drarelia.analyticssdk.utils.SdkLog;

/**
 * 原生 {@link MediaPlayer} 播放器适配器。
 *
 * 将原生 MediaPlayer 的各回调翻译为 {@link PlayerStateListener} 语义，
 * 供 {@link com.drarelia.analyticssdk.player.PlayerTracker} 消费。
 *
 * <h3>回调映射</h3>
 * <pre>
 *   OnCompletionListener.onCompletion()          → listener.onComplete()
 *   OnErrorListener.onError(mp, what, extra)     → listener.onError("what=..." + extra)
 *       // 注意：返回 false，不消费错误
 *   OnSeekCompleteListener.onSeekComplete()      → listener.onSeek(-1, getCurrentPosition())
 *       // fromMs=-1 表示"来源位置未知"，PlayerTracker 默认视为前进
 *   OnInfoListener.onInfo(MEDIA_INFO_BUFFERING_START) → listener.onBufferStart()
 *   OnInfoListener.onInfo(MEDIA_INFO_BUFFERING_END)   → listener.onBufferEnd()
 * </pre>
 *
 * <h3>无法覆盖的能力</h3>
 * <ul>
 *   <li>onPlay / onPause：本适配器不监听播放/暂停，
 *       需由接入方在 UI 事件中手动调用 {@link com.drarelia.analyticssdk.player.PlayerTracker}
 *       的 notifyPlay() / notifyPause()。</li>
 *   <li>多视频列表切换（没有 onMediaItemTransition 能力）</li>
 * </ul>
 */
public class MediaPlayerAdapter implements IPlayerAdapter,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnInfoListener {

    private static final String TAG = "MediaPlayerAdapter";

    /**
     * Borrowed from the caller; this adapter only sets and clears its listeners and never releases
     * the player.
     */
    private final MediaPlayer player;

    /** 状态回调目标，由 PlayerTracker 通过 attachListener() 注入 */
    private PlayerStateListener listener;

    // ─── 构造 ────────────────────────────────────────────────────────

    /**
     * @param player 原生 MediaPlayer 实例，不能为 null
     */
    public MediaPlayerAdapter(MediaPlayer player) {
        if (player == null) throw new IllegalArgumentException("player 不能为 null");
        this.player = player;
    }

    // ─── IPlayerAdapter 实现 ──────────────────────────────────────────

    @Override
    public void attachListener(PlayerStateListener l) {
        this.listener = l;
        // ⚠ 会覆盖接入方已注册的回调
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnInfoListener(this);
    }

    @Override
    public void detachListener() {
        // Clears all four callbacks on the player, so the adapter no longer receives events; the
        // caller has to set its own listeners again if it needs them.
        player.setOnCompletionListener(null);
        player.setOnErrorListener(null);
        player.setOnSeekCompleteListener(null);
        player.setOnInfoListener(null);
        listener = null;
    }

    @Override
    public long getDurationMs() {
        try {
            // MediaPlayer returns -1 when no duration is available; the tracker then reports
            // totalTime 0 and progress 0, since -1/1000 is 0 and totals of 0 or less are rejected.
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
            // Any exception is mapped to 0 rather than passed into the tracker.
            return 0;
        }
    }

    @Override
    public void release() {
        detachListener();
        // player.release() 由调用方负责，适配器不持有所有权，不在此调用
    }

    // ─── MediaPlayer 回调 ─────────────────────────────────────────────

    /**
     * 播放完成。
     * 对应 VIDEO_COMPLETE。
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (listener == null) return;
        try {
            // The tracker emits COMPLETE and resets its play-time totals for the next play.
            listener.onComplete();
        } catch (Exception e) {
            SdkLog.e(TAG, "onCompletion 异常", e);
        }
    }

    /**
     * 播放错误（解码失败、网络错误等）。
     *
     * 返回 {@code false}：不自行消费错误。
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false lets MediaPlayer go on to call OnCompletionListener, so an error is
        // followed by onCompletion and a COMPLETE event when both are enabled.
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
     * seek 操作完成。
     *
     * <p>fromMs 传 -1：原生 MediaPlayer.OnSeekCompleteListener 不提供跳转前位置，
     * PlayerTracker 在 fromMs&lt;0 时默认视为前进。
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (listener == null) return;
        try {
            // fromMs=-1 表示起始位置未知；
            listener.onSeek(-1, player.getCurrentPosition());
        } catch (Exception e) {
            SdkLog.e(TAG, "onSeekComplete 异常", e);
        }
    }

    /**
     * 播放器信息事件。
     * 当前订阅：缓冲开始/结束（MEDIA_INFO_BUFFERING_START / MEDIA_INFO_BUFFERING_END）。
     * 返回 {@code false} 表示不消耗事件。
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (listener == null) return false;
        try {
            // Only the buffering start and end codes are forwarded; the tracker acts on them only
            // when its buffering config is on.
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                listener.onBufferStart();
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                listener.onBufferEnd();
            }
        } catch (Exception e) {
            SdkLog.e(TAG, "onInfo 异常", e);
        }
        return false; // 不消耗事件
    }
}
