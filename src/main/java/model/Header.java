/*
 * Declares an empty public class with no fields and no methods.
 */
package model;

public class Header {
}
