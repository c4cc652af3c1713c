/*
 * Stand-in for React Native's ReactActivityDelegate (react-android's native libraries do not load
 * on this JVM): starts the application's React host for its activity and forwards the activity's
 * lifecycle to it. It shows a placeholder where React Native's root view would be.
 */
package com.facebook.react;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;
import androidx.annotation.Nullable;

public class ReactActivityDelegate {
  private final @Nullable ReactActivity mActivity;
  private final @Nullable String mMainComponentName;

  public ReactActivityDelegate(@Nullable ReactActivity activity, @Nullable String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public @Nullable String getMainComponentName() {
    return mMainComponentName;
  }

  protected ReactHost getReactHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactHost();
  }

  public void onCreate(@Nullable Bundle savedInstanceState) {
    getReactHost().start();
    // Where React Native would show its root view, the stand-in names the component it would run.
    TextView rootView = new TextView(mActivity);
    rootView.setGravity(Gravity.CENTER);
    rootView.setText("React Native component \"" + mMainComponentName + "\"\n(its JavaScript is not in this repository)");
    mActivity.setContentView(rootView);
  }

  public void onResume() {
    getReactHost().onHostResume(mActivity);
  }

  public void onPause() {
    getReactHost().onHostPause(mActivity);
  }

  public void onDestroy() {
    getReactHost().onHostDestroy(mActivity);
  }

  public boolean onBackPressed() {
    return getReactHost().onBackPressed();
  }
}
