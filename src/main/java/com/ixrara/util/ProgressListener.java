/*
 * Callbacks reporting a transfer's start, position-of-total progress, completion, and failure
 * status code.
 */
package com.ixrara.util;

public abstract interface ProgressListener
{
  public abstract void onComplete();

  public abstract void updateProgress(long position, long total);

  public abstract void onStart();

  public abstract void onFailure(int statusCode);
}
