package com.cyterel.common.ui;

/**
 * Command listener interface.
 */
public interface GoogleCommandListener {

	/**
	 * Handler for command actions.
	 *
	 * @param command The command that generated the action.
	 * @param data Application data.
	 */
	public void commandAction(GoogleCommand command, Object data);
}
