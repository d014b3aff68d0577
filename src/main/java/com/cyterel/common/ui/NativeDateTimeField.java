package com.cyterel.common.ui;

import java.util.Date;

/**
 * A date and time field that edits in one of the three modes below. It holds a date, which is null
 * when empty, plus a label, a command listener, and the OK and cancel commands.
 */
public interface NativeDateTimeField {

	/**
	 * Values for setMode and getMode. MODE_DATE_TIME is 3, which equals MODE_DATE_ONLY |
	 * MODE_TIME_ONLY (1 | 2).
	 */
	public static final int MODE_DATE_ONLY = 1;

	public static final int MODE_TIME_ONLY = 2;

	public static final int MODE_DATE_TIME = 3;

	public void display();

	/**
	 * Returns the command used to cancel the edit.
	 *
	 * @return The cancel command.
	 */
	public GoogleCommand getCancelCommand();

	/**
	 * Called by the application to determine which action this item
	 * is associated with.
	 *
	 * @return The command listener that is associated with this
	 * item.
	 */
	public GoogleCommandListener getCommandListener();

	/**
	 * Returns the date value.
	 *
	 * @return The date value. <tt>null</tt> if the field is empty.
	 */
	public Date getDate();

	/**
	 * Returns the mode, which indicates whether the user is allowed
	 * to edit date values, time values, or both date and time.
	 *
	 * @return The mode.
	 */
	public int getMode();

	/**
	 * Returns the command used to confirm the edit.
	 *
	 * @return The ok command.
	 */
	public GoogleCommand getOkCommand();

	/**
	 * Sets a listener for commands to this <code>NativeDateTimeField</code>.
	 *
	 * <p>The <code>commandListener</code> listens for commands that
	 * are relevant to this <code>NativeDateTimeField</code>.</p>
	 *
	 * <p>The application can set the value of this parameter to null,
	 * in which case it will not be called.</p>
	 *
	 * @param commandListener a listener for Commands for this <code>NativeDateTimeField</code>
	 */
	public void setCommandListener(GoogleCommandListener commandListener);

	/**
	 * Sets the <code>Date</code> object value represented by this
	 * <code>NativeDateTimeField</code>.
	 *
	 * <p>If the value of this parameter is <code>null</code>, then
	 * this <code>NativeDateTimeField</code> is empty.</p>
	 *
	 * @param date the new value
	 */
	public void setDate(Date date);

	/**
	 * Sets the item's label. The label is a short string that is
	 * meant to be displayed along with the item.
	 * <p>A value of <code>null</code> is allowed and indicates that no
	 * label is desired.
	 *
	 * @param label The item's label.
	 */
	public void setLabel(String label);

	/**
	 * Sets the mode for this <code>NativeDateTimeField</code>. The mode
	 * specifies which of the three supported modes allows for editing date
	 * values, time values, or both date and time.
	 *
	 * @param mode the new mode
	 */
	public void setMode(int mode);
}
