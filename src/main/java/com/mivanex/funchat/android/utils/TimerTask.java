package com.mivanex.funchat.android.utils;

/**
 * Callback invoked by a Timer.
 */
public interface TimerTask {
  /**
   * Called by a Timer when it fires.
   * @param inTimer the timer we were scheduled with (so we can restart it/stop it)
   * @param inUserInfo programmer-specified info the timer was created with.
   */
  void timerTask(Timer inTimer, Object inUserInfo);
}
