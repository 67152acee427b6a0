/*
 * Tests of the business event entity classes. Every event in the list is passed to sdk.track and
 * must reach the server with the same event_id and event name and a non-empty payload. PostEvent's
 * create time must arrive converted to seconds. The video, drama, drama status and post events
 * must be rebuilt by their fromJson methods with exactly the same payload text.
 */
package com.drarelia.analyticssdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarelia.analyticssdk.config.AutoTrackMode;
import com.drarelia.analyticssdk.entity.*;
import com.drarelia.analyticssdk.enums.*;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BusinessEventsTest extends SdkTestCase {

    @Test
    public void everyBusinessEventPassesValidationAndArrivesWithItsPayload() throws Exception {
        init(config(), AutoTrackMode.DISABLED);
        VideoMetadata video = new VideoMetadata("v1", "Video", "t1", "Type", "tag", "Tag");
        // One instance of each business event type with small sample values. Every one is expected
        // to pass validation and arrive, so a type that is rejected fails the test by name.
        List<BaseEvent> all = Arrays.asList(
                new AdRequestEvent("r1", "slot1"),
                new AdFillEvent("r1", "slot1", "ad1", "feed", 1),
                new AdNoFillEvent("r2", "slot1", "feed", "empty"),
                new AdLoadSuccessEvent("r1", "slot1", "ad1", "feed", 120),
                new AdLoadFailEvent("r3", "slot1", "ad3", "feed", "E1"),
                new AdImpressionEvent("/feed", "Feed", "slot1", "Slot", "ad1", AdTypeEnum.FEED, "c1"),
                new AdClickEvent("/feed", "Feed", "slot1", "Slot", "ad1", "feed", "c1"),
                new AdClickSdkEvent("r1", "slot1", "ad1", "feed"),
                new AdCloseEvent("t1", "r1", "slot1", "ad1", "feed", "user", 5),
                new AdSkipEvent("r1", "slot1", "ad1", "feed"),
                new AdErrorEvent("r4", "slot1", "feed", "E2", "boom", "render"),
                new AdSdkInitEvent(1080, 1920, 420, "portrait", "wifi", "carrier", "en-US", "UTC",
                        "oaid", "aid", "", "", false, "1.0", 10, 80, "arm64", 64, "2026-01-01"),
                new VideoEvent(video, 100, 10, 10, VideoEventEnum.VIDEO_PLAY, VideoContentTypeEnum.VIDEO, "m1", ""),
                new NovelEvent("n1", "Novel", "t1", "Type", "tag", "Tag", 20, 3, ReadBehaviorEnum.VIEW, "m1", "", "c1", "Chapter"),
                new ComicEvent("k1", "Comic", "t1", "Type", "tag", "Tag", 20, 3, ReadBehaviorEnum.VIEW, "m1", "", "c1", "Chapter"),
                new DramaEvent("d1", "Drama", 2, 10, "m1", "v1", 600, 30, 5, DramaPlayBehaviorEnum.EP_PLAY),
                new DramaStatusChangeEvent("d1", "Drama", 3, "m1", "v2", 2, DramaBehaviorEnum.EP_NEXT),
                new PostEvent("m1", "p1", "Post", 1700000000000L, "user1", "Nick", PostContentTypeEnum.POST),
                new KeywordSearchEvent("shoes", 3),
                new KeywordClickEvent("shoes", "v1", ClickItemTypeEnum.VIDEO, 2, "trace"),
                new RecommendListViewEvent("/home", "Home", RecommendContentTypeEnum.VIDEO, "trace", "rec"),
                new RecommendListClickEvent("/home", "Home", "trace", "rec"),
                new AppInstallEvent("trace"));
        // Each event's JSON is indexed by event_id before tracking, so arrival is matched by id
        // rather than by name or order.
        Map<String, JSONObject> sent = new HashMap<>();
        for (BaseEvent event : all) {
            JSONObject json = event.toJson();
            sent.put(json.getString("event_id"), json);
            sdk.track(event);
        }
        drain();
        for (Map.Entry<String, JSONObject> entry : sent.entrySet()) {
            // Linear search over everything received; startup events in the same list are passed
            // over by the id filter.
            JSONObject arrived = received.stream()
                    .filter(e -> entry.getKey().equals(e.optString("event_id"))).findFirst().orElse(null);
            assertTrue(entry.getValue().getString("event") + " did not arrive", arrived != null);
            // The name is compared as well, so an event arriving under the right id but renamed
            // would fail.
            assertEquals(entry.getValue().getString("event"), arrived.getString("event"));
            // Payload contents are not compared here, only that each payload has at least one
            // field.
            assertTrue(payload(arrived).length() > 0);
        }
        // PostEvent is given its create time in milliseconds but reports it in seconds:
        // 1700000000000 / 1000 = 1700000000.
        assertEquals(1700000000L, payload(events("post_event").get(0)).getLong("post_create_time"));
    }

    /**
     * Compares payload strings, so field names, values and their order must all match; envelope
     * fields outside the payload are not compared.
     */
    private static void assertRoundTrip(BaseEvent original, BaseEvent readBack) throws Exception {
        assertEquals(payload(original.toJson()).toString(), payload(readBack.toJson()).toString());
    }

    @Test
    public void fromJsonReadsBackWhatToJsonWrote() throws Exception {
        VideoEvent video = new VideoEvent(new VideoMetadata("v1", "Video", "t1", "Type", "tag", "Tag"),
                100, 10, 10, VideoEventEnum.VIDEO_PAUSE, VideoContentTypeEnum.SHORT_VIDEO, "m1", "trace");
        // VideoEvent.fromJson is given only the payload, whereas the drama, status and post
        // readers are given the whole event JSON.
        assertRoundTrip(video, VideoEvent.fromJson(payload(video.toJson())));
        DramaEvent drama = new DramaEvent("d1", "Drama", 2, 10, "m1", "v1", 600, 30, 5, DramaPlayBehaviorEnum.EP_PAUSE);
        assertRoundTrip(drama, DramaEvent.fromJson(drama.toJson()));
        DramaStatusChangeEvent status = new DramaStatusChangeEvent("d1", "Drama", 3, "m1", "v2", 2, DramaBehaviorEnum.EP_PREVIOUS);
        assertRoundTrip(status, DramaStatusChangeEvent.fromJson(status.toJson()));
        PostEvent post = new PostEvent("m1", "p1", "Post", 1700000000000L, "user1", "Nick", PostContentTypeEnum.VIDEO_POST);
        assertRoundTrip(post, PostEvent.fromJson(post.toJson()));
    }
}
