/*
 * Holds one AppInfo so that the result travels as a single event object.
 */
package com.lorsavex.ems.api.events;

import com.lorsavex.ems.models.AppInfo;

public class AppInfoEvent {
    private AppInfo appInfo;

    public AppInfoEvent(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public AppInfo getAppInfo() { return appInfo; }
}
