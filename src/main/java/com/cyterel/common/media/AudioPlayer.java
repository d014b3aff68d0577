package com.cyterel.common.media;

public interface AudioPlayer {

	public static final String PERMISSION_EXCEPTION_MESSAGE = "AP";

	/**
	 * Values returned by getStatus. No state has the value 1, so don't treat them as consecutive.
	 */
	public static final int UNREALIZED = 0;

	public static final int READY = 2;

	public static final int PLAYING = 3;

	public static final int STOP = 4;

	/**
	 * Destroys this audio player.
	 */
	public void destroy();

	/**
	 * Returns the status of this audio player.
	 *
	 * @return The status.
	 */
	public int getStatus();

	/**
	 * Prepares this audio player to playback the referenced media.
	 *
	 * @param media The media to playback.
	 * @return <tt>true</tt> if the player was able to prepare the media;
	 * <tt>false</tt> otherwise.
	 */
	public boolean prepare(String media);

	/**
	 * Starts playing.
	 */
	public void startAudio();

	/**
	 * Stops playing.
	 */
	public void stopAudio();
}
