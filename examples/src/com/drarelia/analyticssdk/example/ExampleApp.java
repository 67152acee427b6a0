package com.drarelia.analyticssdk.example;

import android.app.Application;
import android.util.Log;

import com.drarelia.analyticssdk.config.AutoTrackMode;
import com.drarelia.analyticssdk.core.AnalyticsSdk;
import com.drarelia.analyticssdk.entity.KeywordSearchEvent;

import java.util.Collections;

/**
 * What an app does at start: init the SDK with the encrypted config it was given (here the system
 * property example.config), set the user, and track a custom and a business event.
 */
public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AnalyticsSdk sdk = AnalyticsSdk.getInstance();
        sdk.setOnEventTrackedListener((type, json) -> Log.i("ExampleApp", "tracked " + type));
        sdk.init(this, "example-app", System.getProperty("example.config"), "example-channel", null, null,
                AutoTrackMode.FULL);
        AnalyticsSdk.setUid("example-user");
        sdk.trackEvent("example_opened", Collections.singletonMap("source", "launcher"));
        sdk.track(new KeywordSearchEvent("analytics", 3));
    }
}
