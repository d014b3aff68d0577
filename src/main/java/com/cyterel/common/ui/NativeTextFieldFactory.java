/*
 * Creates a titled NativeTextField bound to a listener and its ok and cancel commands.
 */
package com.cyterel.common.ui;

public interface NativeTextFieldFactory {

	public NativeTextField createNativeTextField(GoogleCommandListener commandListener, String title, GoogleCommand okCommand, GoogleCommand cancelCommand);
}
