package com.kwad.chime;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.ArraySet;

import java.util.Collection;

/**
 * Static wrappers that each forward a single framework call. Callers must check API levels
 * themselves: NotificationChannel needs 26, registerReceiver with flags and
 * revokeSelfPermissionsOnKill need 33, and ArraySet needs 23.
 */
public final class Utils$$ExternalSyntheticApiModelOutline0 {
  public static int checkPermission(HomeActivity homeActivity, String str) {
    return homeActivity.checkSelfPermission(str);
  }

  public static NotificationChannel newNotificationChannel(String str, CharSequence charSequence, int i) {
    return new NotificationChannel(str, charSequence, i);
  }

  public static NotificationChannelGroup newNotificationChannelGroup(String str, CharSequence charSequence) {
    return new NotificationChannelGroup(str, charSequence);
  }

  public static Intent registerReceiver(AlarmActivity alarmActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
    return alarmActivity.registerReceiver(broadcastReceiver, intentFilter, i);
  }

  public static ArraySet newArraySet() {
    return new ArraySet();
  }

  public static ArraySet newArraySet(Collection collection) {
    return new ArraySet(collection);
  }

  public static void noOp() {
  }

  public static void revokeSelfPermissionsOnKill(HomeActivity homeActivity, Collection collection) {
    homeActivity.revokeSelfPermissionsOnKill(collection);
  }
}
