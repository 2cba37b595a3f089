/*
 * Declares an empty public class that holds no fields or methods.
 */
package slot;

public class SlotValue {
}
