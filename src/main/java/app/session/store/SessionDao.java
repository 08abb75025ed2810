/*
 * Empty interface for session storage; the shown callers cast it to SessionDao2.
 */
package app.session.store;

public interface SessionDao {
}
