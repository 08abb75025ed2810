/*
 * Empty interface for event storage; the shown callers cast it to EventDaoImpl.
 */
package app.session.store;

public interface EventDao {
}
