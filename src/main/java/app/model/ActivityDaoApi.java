/*
 * Empty interface that ActivityDao implements; it declares no methods.
 */
package app.model;

public interface ActivityDaoApi {
}
