package app.http;

/**
 * Marker for the component that runs the local servers.
 */
public interface ServerLifecycle {
}
