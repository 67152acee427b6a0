/*
 * Drives PlayerTracker through ExoPlayerAdapter, using a media3 Player built as a dynamic proxy.
 * The test fires the captured Player.Listener callbacks by hand and finds each resulting
 * video_event at the collector by its video_behavior_key. First a fixed meta is used for play,
 * pause, seek back and forward, completion and error. Then a meta supplier shows that a pause
 * reported on updateMeta carries the episode that was playing.
 */
package com.drarelia.analyticssdk.core;

import static org.junit.Assert.assertEquals;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import com.drarelia.analyticssdk.config.AutoTrackMode;
import com.drarelia.analyticssdk.enums.VideoContentTypeEnum;
import com.drarelia.analyticssdk.player.PlayerTracker;
import com.drarelia.analyticssdk.player.PlayerVideoMeta;
import com.drarelia.analyticssdk.player.adapters.ExoPlayerAdapter;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Proxy;

public class VideoPlaybackTest extends SdkTestCase {

    /** A media3 Player that keeps its listener and answers a fixed duration and position. */
    static Player player(Player.Listener[] listener, boolean[] playWhenReady, long[] position) {
        // The arrays are shared cells the test changes after attach. Methods outside the switch
        // return null, so a primitive-returning call the adapter makes without a case here would
        // throw NullPointerException on unboxing.
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[]{Player.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "addListener": listener[0] = (Player.Listener) args[0]; return null;
                        case "getDuration": return 120000L;
                        case "getCurrentPosition": return position[0];
                        case "getPlaybackState": return Player.STATE_READY;
                        case "getPlayWhenReady": return playWhenReady[0];
                        default: return null;
                    }
                });
    }

    private static Player.PositionInfo at(long ms) {
        // positionMs and contentPositionMs are both ms, and ad indexes of -1 mark content, not an
        // ad.
        return new Player.PositionInfo(null, 0, null, null, 0, ms, ms, -1, -1);
    }

    private JSONObject awaitBehavior(String behavior) {
        return payload(awaitEvent("video_event", e -> behavior.equals(payload(e).optString("video_behavior_key"))));
    }

    @Test
    public void exoPlayerPlaybackReachesTheCollectorWithDurationAndProgress() throws Exception {
        init(config(), AutoTrackMode.DISABLED);
        Player.Listener[] listener = new Player.Listener[1];
        boolean[] playWhenReady = {true};
        long[] position = {0};
        PlayerTracker tracker = PlayerTracker.attach(new ExoPlayerAdapter(player(listener, playWhenReady, position)),
                new PlayerVideoMeta("v1", "Video", "t1", "Type", "tag", "Tag", VideoContentTypeEnum.SHORT_VIDEO, "m1", "trace"));
        listener[0].onIsPlayingChanged(true);
        // Sleeping 1100 ms lets at least a second of play pass, so the pause reports play_duration
        // 1. Position 60000 of the 120000 ms duration gives play_progress 50 and video_duration
        // 120.
        sleep(1100);
        position[0] = 60000;
        playWhenReady[0] = false;
        listener[0].onIsPlayingChanged(false);
        assertEquals("v1", awaitBehavior("video_play").getString("video_id"));
        JSONObject pause = awaitBehavior("video_pause");
        assertEquals(1, pause.getInt("play_duration"));
        assertEquals(50, pause.getInt("play_progress"));
        assertEquals(120, pause.getInt("video_duration"));
        assertEquals("short_video", pause.getString("video_content_type"));
        // A seek from 60 s back to 30 s is a rewind, and the next from 30 s to 90 s is a forward.
        listener[0].onPositionDiscontinuity(at(60000), at(30000), Player.DISCONTINUITY_REASON_SEEK);
        awaitBehavior("video_rewind");
        listener[0].onPositionDiscontinuity(at(30000), at(90000), Player.DISCONTINUITY_REASON_SEEK);
        awaitBehavior("video_forward");
        listener[0].onPlaybackStateChanged(Player.STATE_ENDED);
        awaitBehavior("video_complete");
        listener[0].onPlayerError(new PlaybackException("boom", null, PlaybackException.ERROR_CODE_UNSPECIFIED));
        awaitBehavior("video_error");
        tracker.detach();

        String[] episode = {"e1"};
        // The proxy reuses the same listener cell, so listener[0] is now the new tracker's
        // listener.
        PlayerTracker episodes = PlayerTracker.attach(new ExoPlayerAdapter(player(listener, playWhenReady, position)),
                () -> new PlayerVideoMeta(episode[0], "Episode", "t1", "Type", "tag", "Tag", null, "m1", "trace"));
        playWhenReady[0] = true;
        listener[0].onIsPlayingChanged(true);
        episode[0] = "e2"; // the host switches episode, then updates the meta
        // The episode changes while playing, then updateMeta(null) is called. The pause is
        // expected with the old id e1, and the startsWith filter skips the earlier v1 pause.
        episodes.updateMeta(null);
        assertEquals("e1", payload(awaitEvent("video_event", e -> "video_pause".equals(payload(e).optString("video_behavior_key"))
                && payload(e).optString("video_id").startsWith("e"))).getString("video_id"));
    }
}
