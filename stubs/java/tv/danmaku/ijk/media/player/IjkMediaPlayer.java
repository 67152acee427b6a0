/*
 * Stand-in for ijkplayer's IjkMediaPlayer, a native player that can't be had here: it keeps the
 * listeners it is given and plays nothing, so its duration and position stay 0.
 */
package tv.danmaku.ijk.media.player;

public class IjkMediaPlayer implements IMediaPlayer {
    protected OnCompletionListener onCompletionListener;
    protected OnErrorListener onErrorListener;
    protected OnSeekCompleteListener onSeekCompleteListener;
    protected OnInfoListener onInfoListener;

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public long getDuration() {
        return 0L;
    }

    public long getCurrentPosition() {
        return 0L;
    }
}
