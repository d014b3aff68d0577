/*
 * Source of the current time, read when a retry is scheduled.
 */
package unnamed;

public abstract interface Clock
{
  public abstract long getTime();
}
