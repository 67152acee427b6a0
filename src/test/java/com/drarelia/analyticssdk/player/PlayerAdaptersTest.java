/*
 * Runs a real android.media.MediaPlayer under Robolectric's shadow and an IjkMediaPlayer subclass
 * through their SDK adapters. Each adapter is wired into a PlayerTracker whose clock reads the now
 * array and whose event sink appends each event's payload to sent. Each test calls the tracker's
 * notify methods and the adapter's listener callbacks in a fixed order, moving now between calls,
 * and checks the behavior key and fields of the newest payload. JUnit builds a fresh instance for
 * each test, so sent starts empty and now starts at zero.
 */
package com.drarelia.analyticssdk.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.drarelia.analyticssdk.entity.BaseEvent;
import com.drarelia.analyticssdk.enums.VideoContentTypeEnum;
import com.drarelia.analyticssdk.player.adapters.IjkPlayerAdapter;
import com.drarelia.analyticssdk.player.adapters.MediaPlayerAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerAdaptersTest {
    private final List<JSONObject> sent = new ArrayList<>();
    /**
     * Milliseconds read by every tracker's clock, so setting now[0] moves the tracker's time
     * between calls.
     */
    private final long[] now = {0};

    private PlayerTracker track(IPlayerAdapter adapter, MetadataProvider provider) {
        return new PlayerTracker.Builder().adapter(adapter).metadataProvider(provider)
                .clock(() -> now[0]).eventSink(this::keep).build();
    }

    /**
     * Keeps only the event's "payload" object, and turns a JSON failure into an AssertionError so
     * the test fails rather than losing the event.
     */
    private void keep(BaseEvent event) {
        try {
            sent.add(event.toJson().getJSONObject("payload"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the newest payload after checking its behavior key; if nothing has been sent,
     * sent.get(-1) throws.
     */
    private JSONObject last(String behavior) {
        JSONObject last = sent.get(sent.size() - 1);
        assertEquals(behavior, last.optString("video_behavior_key"));
        return last;
    }

    private static PlayerVideoMeta meta(String id) {
        return new PlayerVideoMeta(id, "Video " + id, "t", "T", "g", "G", VideoContentTypeEnum.VIDEO, "m", "");
    }

    @Test
    public void mediaPlayerCallbacksBecomeVideoEvents() throws Exception {
        DataSource source = DataSource.toDataSource("http://media.test/video.mp4");
        // Gives that source a 200000 ms duration and no preparation delay, so prepare() returns at
        // once and progress has a length to divide by.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(200000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("http://media.test/video.mp4");
        player.prepare();
        MediaPlayerAdapter adapter = new MediaPlayerAdapter(player);
        PlayerTracker tracker = track(adapter, () -> meta("a1"));
        tracker.notifyPlay();
        assertEquals("a1", last("video_play").getString("video_id"));
        now[0] = 5000;
        adapter.onInfo(player, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        now[0] = 9000;
        adapter.onInfo(player, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        now[0] = 12000;
        shadowOf(player).setCurrentPosition(50000);
        tracker.notifyPause();
        JSONObject pause = last("video_pause");
        // Play began at 0 and paused at 12000, with 4000 ms of buffering between, so 8000 ms
        // counts as played and is reported as 8 seconds; progress is 50000 of 200000, or 25
        // percent.
        assertEquals(8, pause.getInt("play_duration"));
        assertEquals(25, pause.getInt("play_progress"));
        adapter.onSeekComplete(player);
        last("video_forward");
        adapter.onCompletion(player);
        last("video_complete");
        // 1 and -1004 are MediaPlayer's MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_IO codes.
        adapter.onError(player, 1, -1004);
        last("video_error");
        tracker.detach();
        adapter.onCompletion(player);
        // Play, pause, forward, complete and error make five events; the two buffering callbacks
        // added none, and the completion after detach adds none.
        assertEquals(5, sent.size());
    }

    /** The stand-in plays nothing; this one reports a fixed duration and position. */
    static class PlayingIjkPlayer extends IjkMediaPlayer {
        /**
         * These fixed values put the position at 40000 of 100000, so any progress read from this
         * player is 40.
         */
        @Override
        public long getDuration() {
            return 100000L;
        }

        @Override
        public long getCurrentPosition() {
            return 40000L;
        }
    }

    @Test
    public void ijkPlayerCallbacksBecomeVideoEventsAndMetaChangesEndTheOldVideo() throws Exception {
        PlayingIjkPlayer player = new PlayingIjkPlayer();
        IjkPlayerAdapter adapter = new IjkPlayerAdapter(player);
        PlayerTracker tracked = new PlayerTracker.Builder().adapter(adapter).metadata(meta("b1"))
                .clock(() -> now[0]).eventSink(this::keep).build();
        tracked.notifyPlay();
        now[0] = 3000;
        // Changing metadata while b1 plays is expected to close b1 with a video_pause: 3000 ms
        // played gives 3 seconds, and 40000 of 100000 gives a progress of 40.
        tracked.updateMeta(meta("b2"));
        JSONObject end = last("video_pause");
        assertEquals("b1", end.getString("video_id"));
        assertEquals(3, end.getInt("play_duration"));
        assertEquals(40, end.getInt("play_progress"));
        // updateMeta emitted no video_play for b2, so b2's playback is only reported once play is
        // notified here.
        tracked.notifyPlay();
        assertEquals("b2", last("video_play").getString("video_id"));
        adapter.onSeekComplete(player);
        last("video_forward");
        adapter.onError(player, 1, 0);
        last("video_error");
        adapter.onCompletion(player);
        last("video_complete");
    }
}
