/*
 * Describes the ad SDK start-up with screen, network, locale, device-identifier, storage, battery
 * and CPU data. The constructor hands every value to the AdSdkBaseEvent superclass as text in a
 * fixed order, together with the AD_SDK_INIT event name, and also keeps the values in final
 * fields. buildPayload later copies those fields into a JSON object under snake_case keys. Nothing
 * changes after construction, so the list and the payload always describe the same values.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ADSDK 启动事件
 */
public class AdSdkInitEvent extends AdSdkBaseEvent {
    private final int screenWidth;
    private final int screenHeight;
    private final int screenDpi;
    private final String orientation;
    private final String networkType;
    private final String carrier;
    private final String language;
    private final String timezone;
    private final String oaid;
    private final String androidId;
    private final String idfv;
    private final String idfa;
    /**
     * Kept as a boolean for the payload, but written into the superclass list as the text "true"
     * or "false" by String.valueOf.
     */
    private final boolean lat;
    private final String adSdkVersion;
    private final int availableStorage;
    private final int batteryLevel;
    private final String cpu;
    private final int storage;
    private final String activationTime;

    public AdSdkInitEvent(int screenWidth, int screenHeight, int screenDpi, String orientation, String networkType,
                          String carrier, String language, String timezone, String oaid, String androidId,
                          String idfv, String idfa, boolean lat, String adSdkVersion,
                          int availableStorage, int batteryLevel, String cpu, int storage, String activationTime) {
        // The list holds 19 entries in the same order as the constructor parameters, and numbers
        // become decimal text; for example, a screenWidth of 1080 becomes "1080". Inserting or
        // moving an entry shifts what the superclass receives at every later position.
        super(EventType.AD_SDK_INIT.getEvent(),
                Arrays.asList(String.valueOf(screenWidth), String.valueOf(screenHeight), String.valueOf(screenDpi),
                        safe(orientation), safe(networkType), safe(carrier), safe(language), safe(timezone),
                        safe(oaid), safe(androidId), safe(idfv), safe(idfa), String.valueOf(lat),
                        safe(adSdkVersion), String.valueOf(availableStorage), String.valueOf(batteryLevel),
                        safe(cpu), String.valueOf(storage), safe(activationTime)));
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.screenDpi = screenDpi;
        // Each string field goes through the same inherited safe call as its list entry, so the
        // stored value and the listed value match.
        this.orientation = safe(orientation);
        this.networkType = safe(networkType);
        this.carrier = safe(carrier);
        this.language = safe(language);
        this.timezone = safe(timezone);
        this.oaid = safe(oaid);
        this.androidId = safe(androidId);
        this.idfv = safe(idfv);
        this.idfa = safe(idfa);
        this.lat = lat;
        this.adSdkVersion = safe(adSdkVersion);
        this.availableStorage = availableStorage;
        this.batteryLevel = batteryLevel;
        this.cpu = safe(cpu);
        this.storage = storage;
        this.activationTime = safe(activationTime);
    }

    @Override
    protected JSONObject buildPayload() throws JSONException {
        // A fresh object is built on each call. The ints and the boolean go in as JSON numbers and
        // a JSON boolean, not as the text used in the list.
        JSONObject object = new JSONObject();
        object.put("screen_width", screenWidth);
        object.put("screen_height", screenHeight);
        object.put("screen_dpi", screenDpi);
        object.put("orientation", orientation);
        object.put("network_type", networkType);
        object.put("carrier", carrier);
        object.put("language", language);
        object.put("timezone", timezone);
        object.put("oaid", oaid);
        object.put("android_id", androidId);
        object.put("idfv", idfv);
        object.put("idfa", idfa);
        object.put("lat", lat);
        object.put("ad_sdk_version", adSdkVersion);
        object.put("available_storage", availableStorage);
        object.put("battery_level", batteryLevel);
        object.put("cpu", cpu);
        object.put("storage", storage);
        object.put("activation_time", activationTime);
        return object;
    }
}
