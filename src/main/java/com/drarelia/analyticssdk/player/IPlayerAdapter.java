package com.drarelia.analyticssdk.player;

/**
 * 播放器适配器接口。
 *
 * 所有内嵌播放器适配器均实现此接口，由 PlayerTracker 统一持有，
 * 宿主业务侧无需直接接触。
 */
public interface IPlayerAdapter {

    /**
     * 注册状态监听器，由 PlayerTracker 在初始化时调用。
     *
     * 适配器实现时：
     *  1. 将 listener 赋给本地变量
     *  2. 在所有内部回调中调用 listener 的对应方法
     */
    void attachListener(PlayerStateListener listener);

    /**
     * 解除状态监听器注册。
     *
     * 适配器实现时应：
     *  1. 清空在播放器上注册的所有回调
     *  2. 将 listener 置 null
     *
     * PlayerTracker.detach() 会先标记 detached=true，再调用此方法，拦截所有迟到的回调。
     */
    void detachListener();

    /**
     * 返回视频总时长（毫秒），对应 totalTime（秒）= getDurationMs() / 1000。
     *
     * @return 视频总时长（ms），未知时返回 0
     */
    long getDurationMs();

    /**
     * 返回当前播放进度（毫秒），用于计算 playProgress。
     *
     * @return 当前播放位置（ms）
     */
    long getCurrentPositionMs();

    /**
     * 释放适配器（框架可选调用，接入方手动集成时可不调用）。
     *
     * 适配器实现时解除监听器注册，播放器本身的 release() 由调用方负责。
     */
    void release();
}
