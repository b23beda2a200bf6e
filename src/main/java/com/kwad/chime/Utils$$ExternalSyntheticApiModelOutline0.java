/*
 * Thin static forwarders to Android platform calls: checking a permission on HomeActivity,
 * building notification channels and channel groups, registering a broadcast receiver with flags
 * on AlarmActivity, creating ArraySet instances, and asking HomeActivity to revoke permissions
 * when its process is killed. Each method makes a single call and returns its result unchanged.
 */
package com.kwad.chime;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.ArraySet;

import java.util.Collection;

public final class Utils$$ExternalSyntheticApiModelOutline0 {
  /**
   * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED, as checkSelfPermission reports
   * it.
   */
  public static int checkPermission(HomeActivity homeActivity, String permission) {
    return homeActivity.checkSelfPermission(permission);
  }

  public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }

  public static NotificationChannelGroup newNotificationChannelGroup(String id, CharSequence name) {
    return new NotificationChannelGroup(id, name);
  }

  public static Intent registerReceiver(AlarmActivity alarmActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
    return alarmActivity.registerReceiver(broadcastReceiver, intentFilter, flags);
  }

  public static ArraySet newArraySet() {
    return new ArraySet();
  }

  public static ArraySet newArraySet(Collection collection) {
    return new ArraySet(collection);
  }

  public static void noOp() {
  }

  public static void revokeSelfPermissionsOnKill(HomeActivity homeActivity, Collection permissions) {
    homeActivity.revokeSelfPermissionsOnKill(permissions);
  }
}
