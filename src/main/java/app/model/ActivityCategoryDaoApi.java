package app.model;

/**
 * Declares no methods. ActivityCategoryDao implements it.
 */
public interface ActivityCategoryDaoApi {
}
