/*
 * Declares an empty public class, with no fields and no methods.
 */
package resource;

public class ResourceInfo {
}
