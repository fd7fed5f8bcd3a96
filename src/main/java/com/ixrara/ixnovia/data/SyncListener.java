package com.ixrara.ixnovia.data;

/**
 * Follows a checker's full check and the optimization that follows it.
 */
public interface SyncListener {

	/** The optimization result has arrived and was applied. */
	void onStart();

	/** The check or the optimization failed with the given code and message. */
	void onFailure(int status, String message);

	/** The check moved on to the named step. */
	void onMessage(String message);

	/** All steps of the check are done. */
	void onComplete();
}
