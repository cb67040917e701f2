// Stand-in for the TikTok SDK's standard event names.
package com.tiktok.appevents.base;

public enum EventName {
    LOGIN, ACHIEVE_LEVEL, CREATE_ROLE
}
