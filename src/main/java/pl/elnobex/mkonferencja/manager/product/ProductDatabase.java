/*
 * Declares the product database's two DAO accessors, for products and their categories;
 * ProductDatabase_Impl supplies cached implementations.
 */
package pl.elnobex.mkonferencja.manager.product;

import androidx.room.RoomDatabase;

import app.feature.product.ProductCategoryDao;
import app.feature.product.ProductDao;

public abstract class ProductDatabase extends RoomDatabase {

    public abstract ProductDao productDao();

    public abstract ProductCategoryDao productCategoryDao();


}
