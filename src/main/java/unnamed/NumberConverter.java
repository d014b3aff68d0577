/*
 * Abstract hook that turns primitive int and long values into their boxed forms.
 */
package unnamed;

public abstract class NumberConverter {
    public abstract Integer convertInt(int value);
    public abstract Long convertLong(long value);
}
