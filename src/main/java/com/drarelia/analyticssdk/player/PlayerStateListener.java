package com.drarelia.analyticssdk.player;

/**
 * 播放器状态回调接口。
 *
 * 由 {@link PlayerTracker} 实现，传入 {@link IPlayerAdapter#attachListener(PlayerStateListener)}，
 * 供适配器在播放器状态变化时反向回调，推动 PlayerTracker 的事件打点状态机运转。
 *
 * 接入方无需直接操作本接口，由框架内部处理即可。
 */
public interface PlayerStateListener {

    /**
     * 播放开始 / 恢复
     * 对应 VideoEventEnum.VIDEO_PLAY
     */
    void onPlay();

    /**
     * 暂停
     * 对应 VideoEventEnum.VIDEO_PAUSE
     */
    void onPause();

    /**
     * 进度跳转完成（对应 VIDEO_REWIND 或 VIDEO_FORWARD）。
     *
     * 方向判断由 PlayerTracker 内部处理（toMs < fromMs 为后退，否则前进），
     * 适配器只需如实上报跳转前后的进度位置，不需要自行判断方向。
     *
     * @param fromMs 跳转前的播放位置（毫秒，未知时传 -1）
     * @param toMs   跳转后的播放位置（毫秒）
     */
    void onSeek(long fromMs, long toMs);

    /**
     * 播放完成（并重置播放时长统计）
     * 对应 VideoEventEnum.VIDEO_COMPLETE
     */
    void onComplete();

    /**
     * 缓冲开始（不产生事件；开启缓冲配置时停止播放时长计时）。
     */
    void onBufferStart();

    /**
     * 缓冲结束（开启缓冲配置且仍在播放意图中时恢复播放时长计时）
     */
    void onBufferEnd();

    /**
     * 播放错误（触发 video_error 事件）
     *
     * @param errorMsg 错误描述
     */
    void onError(String errorMsg);

    /**
     * 列表模式下播放项切换。
     *
     * <p>PlayerTracker 收到此回调后会执行以下流程：
     * <ol>
     *   <li>用旧缓存 meta 发出当前视频的结束事件（VIDEO_COMPLETE 或 VIDEO_PAUSE）</li>
     *   <li>重置播放时长统计</li>
     *   <li>通过 {@link com.drarelia.analyticssdk.player.MetadataProvider} 拉取新视频的 meta 并更新缓存</li>
     *   <li>若 autoAdvance=true，自动向新视频发送 VIDEO_PLAY 事件（用户不可感知）</li>
     * </ol>
     * 若 ListPlayer 适配器不调用此回调，此行为均不触发。
     *
     * @param autoAdvance true = 自动播完进入下一项，false = 用户手动切换集数或调用 next()/prev()
     */
    void onMediaItemTransition(boolean autoAdvance);
}
