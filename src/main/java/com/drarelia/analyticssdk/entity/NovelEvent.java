/*
 * Records novel reading behaviour. The full constructor passes fourteen strings to the superclass
 * as id factors, turning null into "", and stores the raw values for buildPayload. The shorter
 * constructors fill the trailing media, trace and chapter fields with "". Null handling is not
 * uniform. The first six strings keep null in their fields, while the last four are coerced to "".
 * So the factors and the JSON payload can disagree about whether a value is present.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;
import com.drarelia.analyticssdk.enums.ReadBehaviorEnum;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class NovelEvent extends AbstractEvent {

    /**
     * These six fields keep null as given, unlike mediaId and the fields after it.
     */
    private final String novelId;
    private final String novelTitle;
    private final String novelTypeId;
    private final String novelTypeName;
    private final String novelTagKey;
    private final String novelTagName;
    /**
     * There is no range check. Any int, including a negative one, reaches both the factors and the
     * payload.
     */
    private final int readProgress;
    private final int pageNo;
    /**
     * May be null. Both the behaviour key and the behaviour name then become "".
     */
    private final ReadBehaviorEnum novelBehavior;
    private final String mediaId;
    private final String recommendTraceId;
    private final String chapterId;
    private final String chapterName;

    public NovelEvent(
            String novelId,
            String novelTitle,
            String novelTypeId,
            String novelTypeName,
            String novelTagKey,
            String novelTagName,
            int readProgress,
            int pageNo,
            ReadBehaviorEnum novelBehavior,
            String mediaId,
            String recommendTraceId,
            String chapterId,
            String chapterName
    ) {
        // This fixed order defines the factor list. The behaviour contributes two entries, key
        // then display name, which gives fourteen strings in all. The ints appear as decimal
        // strings, for example pageNo 3 becomes "3".
        super(EventType.NOVEL_EVENT.getEvent(), Arrays.asList(
                novelId != null ? novelId : "",
                novelTitle != null ? novelTitle : "",
                novelTypeId != null ? novelTypeId : "",
                novelTypeName != null ? novelTypeName : "",
                novelTagKey != null ? novelTagKey : "",
                novelTagName != null ? novelTagName : "",
                String.valueOf(readProgress),
                String.valueOf(pageNo),
                novelBehavior != null ? novelBehavior.getKey() : "",
                novelBehavior != null ? novelBehavior.getDisplayName() : "",
                mediaId != null ? mediaId : "",
                recommendTraceId != null ? recommendTraceId : "",
                chapterId != null ? chapterId : "",
                chapterName != null ? chapterName : ""
        ));
        // Stored unchanged, so null survives here even though the factor list used "".
        this.novelId = novelId;
        this.novelTitle = novelTitle;
        this.novelTypeId = novelTypeId;
        this.novelTypeName = novelTypeName;
        this.novelTagKey = novelTagKey;
        this.novelTagName = novelTagName;
        this.readProgress = readProgress;
        this.pageNo = pageNo;
        this.novelBehavior = novelBehavior;
        // These four are normalized to "", so their payload keys are always present.
        this.mediaId = mediaId != null ? mediaId : "";
        this.recommendTraceId = recommendTraceId != null ? recommendTraceId : "";
        this.chapterId = chapterId != null ? chapterId : "";
        this.chapterName = chapterName != null ? chapterName : "";
    }

    /**
     * Leaves the chapter id and chapter name empty.
     */
    public NovelEvent(
            String novelId,
            String novelTitle,
            String novelTypeId,
            String novelTypeName,
            String novelTagKey,
            String novelTagName,
            int readProgress,
            int pageNo,
            ReadBehaviorEnum novelBehavior,
            String mediaId,
            String recommendTraceId
    ) {
        this(
                novelId,
                novelTitle,
                novelTypeId,
                novelTypeName,
                novelTagKey,
                novelTagName,
                readProgress,
                pageNo,
                novelBehavior,
                mediaId,
                recommendTraceId,
                "",
                ""
        );
    }

    /**
     * Leaves the trace id and both chapter fields empty.
     */
    public NovelEvent(
            String novelId,
            String novelTitle,
            String novelTypeId,
            String novelTypeName,
            String novelTagKey,
            String novelTagName,
            int readProgress,
            int pageNo,
            ReadBehaviorEnum novelBehavior,
            String mediaId
    ) {
        this(
                novelId,
                novelTitle,
                novelTypeId,
                novelTypeName,
                novelTagKey,
                novelTagName,
                readProgress,
                pageNo,
                novelBehavior,
                mediaId,
                "",
                "",
                ""
        );
    }

    /**
     * Sets all four trailing fields to "".
     */
    public NovelEvent(
            String novelId,
            String novelTitle,
            String novelTypeId,
            String novelTypeName,
            String novelTagKey,
            String novelTagName,
            int readProgress,
            int pageNo,
            ReadBehaviorEnum novelBehavior
    ) {
        this(
                novelId,
                novelTitle,
                novelTypeId,
                novelTypeName,
                novelTagKey,
                novelTagName,
                readProgress,
                pageNo,
                novelBehavior,
                "",
                "",
                "",
                ""
        );
    }

    @Override
    protected JSONObject buildPayload() throws JSONException {
        JSONObject p = new JSONObject();
        // JSONObject.put with a null value removes the key. A null novelId therefore leaves
        // novel_id out of the payload entirely, and the same holds for the next five fields.
        p.put("novel_id", novelId);
        p.put("novel_title", novelTitle);
        p.put("novel_type_id", novelTypeId);
        p.put("novel_type_name", novelTypeName);
        p.put("novel_tag_key", novelTagKey);
        p.put("novel_tag_name", novelTagName);
        // Written as JSON numbers, while the factor list carried them as strings.
        p.put("read_progress", readProgress);
        p.put("page_no", pageNo);
        // Null behaviour gives "" for both the key and the name, matching the factor list.
        p.put("novel_behavior_key", novelBehavior != null ? novelBehavior.getKey() : "");
        p.put("novel_behavior_name", novelBehavior != null ? novelBehavior.getDisplayName() : "");
        p.put("media_id", mediaId);
        p.put("recommend_trace_id", recommendTraceId);
        p.put("chapter_id", chapterId);
        p.put("chapter_name", chapterName);
        return p;
    }
}
