/*
 * Declares an empty public class; it has no fields or methods.
 */
package model;

public class Item {
}
