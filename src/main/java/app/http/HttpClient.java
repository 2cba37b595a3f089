package app.http;

/**
 * Marker for the component that fetches remote content.
 */
public interface HttpClient {
}
