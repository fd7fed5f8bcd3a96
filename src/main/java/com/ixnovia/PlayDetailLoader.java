/*
 * Thread that starts a second thread, PlayDetailContentLoader, to do the fetch, but only when the
 * fragment has a uiHandler.
 */
package com.ixnovia;

class PlayDetailLoader extends Thread {
	final PlayDetailFragment fragment;

	PlayDetailLoader(PlayDetailFragment fragment) {
		this.fragment  = fragment;
	}

	@Override
	public void run() {
		if (fragment.uiHandler != null) {
			PlayDetailContentLoader playDetailContentLoader = new PlayDetailContentLoader(this);
			playDetailContentLoader.start();
		}
	}
}
