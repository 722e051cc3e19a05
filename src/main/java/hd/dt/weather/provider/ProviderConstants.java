/*
 * Declares a final class with no members of its own.
 */
package hd.dt.weather.provider;

public final class ProviderConstants {
}
