/*
 * Empty marker; setting one on TouchInterceptor also enables dragging.
 */
package app.weather;

public interface DropListener {
}
