/*
 * Empty marker; with removeMode 0 it makes TouchInterceptor detect flings.
 */
package app.weather;

public interface RemoveListener {
}
