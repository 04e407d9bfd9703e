/*
 * Declares two no-argument callbacks, update and updateProgress, with no results.
 */
package com.briritro.framecapture.interfaces;

public interface IPlayerAudio {

	void update();
	void updateProgress();
}
