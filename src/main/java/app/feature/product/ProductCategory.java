/*
 * Mutable holder for a category row; ProductCategoryDaoImpl writes id, name, position and photo,
 * but not tag.
 */
package app.feature.product;

public class ProductCategory {
    public int id;
    public int position;
    public String name;
    public String photo;
    public String tag;
}
