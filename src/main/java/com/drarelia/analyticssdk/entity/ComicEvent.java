/*
 * Describes one comic reading action. Thirteen constructor arguments become a fourteen-item string
 * list for AbstractEvent and, later, a JSON payload with the same fields. The list is built from
 * the arguments and the payload from the stored fields, so list order and payload keys must be
 * edited together when a field is added. The shorter constructors each chain to the full one and
 * fill the omitted trailing media, trace and chapter arguments with empty strings.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;
import com.drarelia.analyticssdk.enums.ReadBehaviorEnum;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/** 漫画事件。 */
public class ComicEvent extends AbstractEvent {
    /**
     * These six are kept exactly as passed, null included; unlike the last four text fields, they
     * are not replaced with "".
     */
    private final String comicId;
    private final String comicTitle;
    private final String comicTypeId;
    private final String comicTypeName;
    private final String comicTagKey;
    private final String comicTagName;
    /**
     * Stored as an int and written to the string list in decimal, so 75 becomes "75".
     */
    private final int readProgress;
    private final int pageNo;
    /**
     * May be null; both outputs then use "" for its key and for its display name.
     */
    private final ReadBehaviorEnum comicBehavior;
    private final String mediaId;
    private final String recommendTraceId;
    private final String chapterId;
    private final String chapterName;

    public ComicEvent(String comicId,
                      String comicTitle,
                      String comicTypeId,
                      String comicTypeName,
                      String comicTagKey,
                      String comicTagName,
                      int readProgress,
                      int pageNo,
                      ReadBehaviorEnum comicBehavior,
                      String mediaId,
                      String recommendTraceId,
                      String chapterId,
                      String chapterName) {
        // The order is fixed: six comic text fields, progress, page, behavior key, behavior
        // display name, media, trace, chapter id and chapter name. Every null becomes "", so the
        // list always holds fourteen non-null strings.
        super(EventType.COMIC_EVENT.getEvent(), Arrays.asList(
                comicId != null ? comicId : "",
                comicTitle != null ? comicTitle : "",
                comicTypeId != null ? comicTypeId : "",
                comicTypeName != null ? comicTypeName : "",
                comicTagKey != null ? comicTagKey : "",
                comicTagName != null ? comicTagName : "",
                String.valueOf(readProgress),
                String.valueOf(pageNo),
                comicBehavior != null ? comicBehavior.getKey() : "",
                comicBehavior != null ? comicBehavior.getDisplayName() : "",
                mediaId != null ? mediaId : "",
                recommendTraceId != null ? recommendTraceId : "",
                chapterId != null ? chapterId : "",
                chapterName != null ? chapterName : ""));
        this.comicId = comicId;
        this.comicTitle = comicTitle;
        this.comicTypeId = comicTypeId;
        this.comicTypeName = comicTypeName;
        this.comicTagKey = comicTagKey;
        this.comicTagName = comicTagName;
        this.readProgress = readProgress;
        this.pageNo = pageNo;
        this.comicBehavior = comicBehavior;
        // Only these four are normalized at storage time, so buildPayload writes "" for them when
        // null was passed.
        this.mediaId = mediaId != null ? mediaId : "";
        this.recommendTraceId = recommendTraceId != null ? recommendTraceId : "";
        this.chapterId = chapterId != null ? chapterId : "";
        this.chapterName = chapterName != null ? chapterName : "";
    }

    public ComicEvent(String comicId,
                      String comicTitle,
                      String comicTypeId,
                      String comicTypeName,
                      String comicTagKey,
                      String comicTagName,
                      int readProgress,
                      int pageNo,
                      ReadBehaviorEnum comicBehavior,
                      String mediaId,
                      String recommendTraceId) {
        // Omits the chapter data; chapter id and name become "".
        this(comicId, comicTitle, comicTypeId, comicTypeName, comicTagKey, comicTagName,
                readProgress, pageNo, comicBehavior, mediaId, recommendTraceId, "", "");
    }

    public ComicEvent(String comicId,
                      String comicTitle,
                      String comicTypeId,
                      String comicTypeName,
                      String comicTagKey,
                      String comicTagName,
                      int readProgress,
                      int pageNo,
                      ReadBehaviorEnum comicBehavior,
                      String mediaId) {
        // Also omits the recommend trace id, which becomes "".
        this(comicId, comicTitle, comicTypeId, comicTypeName, comicTagKey, comicTagName,
                readProgress, pageNo, comicBehavior, mediaId, "", "", "");
    }

    public ComicEvent(String comicId,
                      String comicTitle,
                      String comicTypeId,
                      String comicTypeName,
                      String comicTagKey,
                      String comicTagName,
                      int readProgress,
                      int pageNo,
                      ReadBehaviorEnum comicBehavior) {
        // Fewest arguments: the media, trace and chapter fields all become "".
        this(comicId, comicTitle, comicTypeId, comicTypeName, comicTagKey, comicTagName,
                readProgress, pageNo, comicBehavior, "", "", "", "");
    }

    /**
     * Builds a new JSONObject on each call from the stored fields. The behavior is split into
     * comic_behavior_key and comic_behavior_name, matching its two list entries.
     */
    @Override
    protected JSONObject buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("comic_id", comicId);
        payload.put("comic_title", comicTitle);
        payload.put("comic_type_id", comicTypeId);
        payload.put("comic_type_name", comicTypeName);
        payload.put("comic_tag_key", comicTagKey);
        payload.put("comic_tag_name", comicTagName);
        payload.put("read_progress", readProgress);
        payload.put("page_no", pageNo);
        payload.put("comic_behavior_key", comicBehavior != null ? comicBehavior.getKey() : "");
        payload.put("comic_behavior_name", comicBehavior != null ? comicBehavior.getDisplayName() : "");
        payload.put("media_id", mediaId);
        payload.put("recommend_trace_id", recommendTraceId);
        payload.put("chapter_id", chapterId);
        payload.put("chapter_name", chapterName);
        return payload;
    }
}
