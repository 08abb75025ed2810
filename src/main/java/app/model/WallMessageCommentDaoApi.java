/*
 * Empty interface that WallMessageCommentDao implements; it declares no methods.
 */
package app.model;

public interface WallMessageCommentDaoApi {
}
