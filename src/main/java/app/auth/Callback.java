/*
 * A marker type with no methods; the refresh handlers and runnables cast it to ChainedCallback to
 * reach its fields.
 */
package app.auth;

public interface Callback {
}
