/*
 * Stand-in for io.fabric.sdk.android.Kit (Fabric SDK), the base of the kits passed to
 * Fabric.with. The build cannot fetch Fabric.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
