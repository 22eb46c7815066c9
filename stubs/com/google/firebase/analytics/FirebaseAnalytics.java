package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics, which no registry here serves: it has only the members the app
 * calls, sends nothing anywhere and writes each event it is handed to the log (tag
 * "FirebaseAnalytics") while collection is on.
 */
public final class FirebaseAnalytics {

  public static final class Event {
    public static final String SELECT_CONTENT = "select_content";
  }

  public static final class Param {
    public static final String ITEM_NAME = "item_name";
    public static final String CONTENT_TYPE = "content_type";
  }

  private static final String TAG = "FirebaseAnalytics";
  private static FirebaseAnalytics instance;
  private boolean collectionEnabled = true;

  public static synchronized FirebaseAnalytics getInstance(Context context) {
    if (instance == null) {
      instance = new FirebaseAnalytics();
    }
    return instance;
  }

  public void logEvent(String name, Bundle params) {
    if (collectionEnabled) {
      Log.i(TAG, name + " " + params);
    }
  }

  public void setAnalyticsCollectionEnabled(boolean enabled) {
    collectionEnabled = enabled;
  }
}
