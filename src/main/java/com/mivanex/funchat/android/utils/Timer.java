package com.mivanex.funchat.android.utils;

/**
 * A timer that calls a TimerTask implementation with programmer-specified user info.
 */
public class Timer {
  private TimerTask mTask;
  private Object mUserInfo;
  private boolean mRepeats;
  
  /**
   * Creates an unscheduled new Timer with an interval and repeat flag.
   */
  public Timer(float inInterval, TimerTask inTask, Object inUserInfo, boolean inRepeats) {
    mTask = inTask;
    mUserInfo = inUserInfo;
    mRepeats = inRepeats;
  }
  
  /**
   * Starts the timer.
   */
  public void start() {
  }
  
  /**
   * Stops the timer.
   */
  public void stop() {
  }
  
  /**
   * Restarts the timer.
   */
  public void restart() {
    stop();
    start();
  }
  
  /**
   * A one-shot timer is left stopped after each firing, so start() or restart() is needed to make
   * it fire again. The task runs after that stop, so it can restart the timer.
   */
  public void nativeCallback() {
    // a timer that was not asked to repeat is stopped after it fires
    if (!mRepeats) {
      stop();
    }
    mTask.timerTask(this, mUserInfo);
  }
}
