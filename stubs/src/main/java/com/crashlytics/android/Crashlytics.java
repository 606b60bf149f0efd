/*
 * Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics kit), which the build
 * cannot fetch. A plain kit: no crash reports are collected or sent.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
