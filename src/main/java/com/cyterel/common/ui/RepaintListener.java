package com.cyterel.common.ui;

/**
 * Listener that can be asked to repaint the application's UI.
 */
public interface RepaintListener {

	/**
	 * Takes no arguments, so callers can't ask for only part of the UI to be redrawn.
	 */
	public void repaint();
}
