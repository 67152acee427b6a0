/*
 * Records a keyword search and its result count, passes both to the superclass as a two-entry
 * string list and renders them as JSON on request.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class KeywordSearchEvent extends AbstractEvent {
    private final String keyword;
    private final int searchResultCount;
      
    public KeywordSearchEvent(String keyword, int searchResultCount) {
        // A null keyword becomes an empty string in the list but leaves the keyword key out of the
        // payload. A count of 0 is sent as "0".
        super(
            EventType.KEYWORD_SEARCH.getEvent(),
            Arrays.asList(
                keyword != null ? keyword : "",
                String.valueOf(searchResultCount)
            )
        );
        this.keyword = keyword;
        this.searchResultCount = searchResultCount;
    }
    
    @Override
    protected JSONObject buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("keyword", keyword);
        payload.put("search_result_count", searchResultCount);
        return payload;
    }
}
