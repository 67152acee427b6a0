/*
 * Records an app install that carries a trace identifier and an attribution flag. The superclass
 * receives them as two text entries, and the payload writes them as trace_id and attribution_flag.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用安装事件
 */
public class AppInstallEvent extends AbstractEvent {
    private final String traceId;
    private final int attributionFlag;

    /**
     * 创建应用安装事件（默认归因标识为 0）
     *
     * @param traceId 投放 任务标识
     */
    public AppInstallEvent(String traceId) {
        this(traceId, 0);
    }

    /**
     * 创建应用安装事件
     *
     * @param traceId         投放 任务标识
     * @param attributionFlag 归因标识
     */
    public AppInstallEvent(String traceId, int attributionFlag) {
        // A null traceId becomes "" here and in the field below, so the list and the payload
        // agree. The flag is listed as decimal text; for example, 0 becomes "0".
        super(EventType.APP_INSTALL.getEvent(), Arrays.asList(
                traceId != null ? traceId : "",
                String.valueOf(attributionFlag)
        ));
        this.traceId = traceId != null ? traceId : "";
        this.attributionFlag = attributionFlag;
    }

    /**
     * 构建应用安装事件载荷信息
     *
     * @return 事件载荷信息
     */
    @Override
    protected JSONObject buildPayload() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("trace_id", traceId);
        object.put("attribution_flag", attributionFlag);
        return object;
    }
}
