/*
 * Declares no methods; ProductCategoryDaoImpl implements it and holds the insert and delete
 * adapters.
 */
package app.feature.product;

public interface ProductCategoryDao {
}
