/*
 * Creates a labelled NativeDateTimeField bound to a listener and its ok and cancel commands.
 */
package com.cyterel.common.ui;

public interface NativeDateTimeFieldFactory {

	public NativeDateTimeField createNativeDateTimeField(GoogleCommandListener commandListener, String label, GoogleCommand okCommand, GoogleCommand cancelCommand);
}
