/*
 * Empty interface that WallMessageDao implements; it declares no methods.
 */
package app.model;

public interface WallMessageDaoApi {
}
