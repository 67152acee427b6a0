/*
 * Defines the fixed set of analytics event kinds, each bound to a lowercase wire key. The key is
 * the only state. getEvent, getKey, getName and toString all return it, so logging or string
 * concatenation yields the key, not the constant name. fromEvent reverses the mapping by scanning
 * every constant, which turns a received key string back into a constant.
 */
package com.drarelia.analyticssdk.enums;

/**
 * 事件类型枚举
 */
public enum EventType {
    
    NAVIGATION("navigation"),
    APP_PAGE_VIEW("app_page_view"),
    PAGE_CLICK("page_click"),
    /**
     * Keys are written out by hand, not derived from the constant name, so this key is
     * "app_pageitem_exposure" with no underscore between page and item; look constants up by key,
     * not by lowercasing name().
     */
    APP_PAGE_ITEM_EXPOSURE("app_pageitem_exposure"),
    APP_PAGE_ITEM_CLICK("app_pageitem_click"),
    ADVERTISING("advertising"),
    AD_CLICK("ad_click"),
    VIDEO_EVENT("video_event"),
    AD_IMPRESSION("ad_impression"),
    AD_SDK_INIT("ad_sdk_init"),                 
    AD_REQUEST("ad_request"),                   
    AD_FILL("ad_fill"),                        
    AD_NO_FILL("ad_no_fill"),                 
    AD_LOAD_SUCCESS("ad_load_success"),
    AD_LOAD_FAIL("ad_load_fail"),
    AD_IMPRESSION_SDK("ad_impression_sdk"),   
    AD_CLICK_SDK("ad_click_sdk"),            
    AD_CLOSE("ad_close"),                       
    AD_SKIP("ad_skip"),                         
    AD_ERROR("ad_error"),
    VIDEO_LIKE("video_like"),
    POST_EVENT("post_event"),
    POST_LIKE("post_like"),
    POST_COMMENT("post_comment"),
    POST_COLLECT("post_collect"),
    POST_UNLOCK("post_unlock"),
    DRAMA_EVENT("drama_event"),             
    DRAMA_LIKE("drama_like"),                 
    DRAMA_COMMENT("drama_comment"),         
    DRAMA_COLLECT("drama_collect"),       
    DRAMA_PURCHASE("drama_purchase"),       
    DRAMA_STATUS_CHANGE("drama_status_change"),
    NOVEL_EVENT("novel_event"),             
    NOVEL_LIKE("novel_like"),
    COMIC_EVENT("comic_event"),           
    COMIC_LIKE("comic_like"),
    KEYWORD_SEARCH("keyword_search"),
    KEYWORD_CLICK("keyword_click"),
    NOVEL_COLLECT("novel_collect"),         
    COMIC_COLLECT("comic_collect"),         
    APP_INSTALL( "app_install"),
    SDK_INIT( "sdk_init"),
    APP_LIFECYCLE( "app_lifecycle"),
    NETWORK_STATE_CHANGE("network_state_change"),
    APP_SESSION_SUMMARY("app_session_summary"),     
    PAGE_LIFECYCLE("page_lifecycle"),
    USER_REGISTER("user_register"),    
    USER_LOGIN("user_login"),             
    REALTIME_ONLINE("realtime_online"),   
    ORDER_CREATED("order_created"),
    ORDER_PAID("order_paid"),
    COIN_CONSUME("coin_consume"),
    RECOMMEND_LIST_VIEW("recommend_list_view"),      
    RECOMMEND_LIST_CLICK("recommend_list_click"),    
    VIDEO_COMMENT("video_comment"),                  
    VIDEO_COLLECT("video_collect"),                  
    VIDEO_PURCHASE("video_purchase"),                
    VIDEO_STATUS_CHANGE("video_status_change"),   
    NOVEL_COMMENT("novel_comment"),                  
    NOVEL_PURCHASE("novel_purchase"),                
    COMIC_COMMENT("comic_comment"),                  
    COMIC_PURCHASE("comic_purchase"),                
    ;
    /**
     * Set once per constant and final, so the mapping between key and constant cannot change at
     * runtime.
     */
    private final String key;
    
    EventType(String key) {
        this.key = key;
    }

    public String getEvent() {
        return key;
    }

    public String getKey() {
        return key;
    }
    
    public String getName() {
        return key;
    }
    
    /**
     * Returns null both for a null argument and for a key that matches no constant, so callers
     * must null-check instead of expecting an exception as valueOf would throw.
     */
    public static EventType fromEvent(String event) {
        if (event == null) {
            return null;
        }
        for (EventType type : values()) {
            // The comparison is exact and case-sensitive: only "page_click" returns PAGE_CLICK,
            // while "Page_Click" finds nothing. Every call scans all constants in order.
            if (type.key.equals(event)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return key;
    }
}
