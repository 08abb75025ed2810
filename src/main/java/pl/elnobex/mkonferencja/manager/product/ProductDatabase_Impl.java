package pl.elnobex.mkonferencja.manager.product;

import android.content.Context;

import c0.u.i;

import app.feature.product.ProductCategoryDao;
import app.base.core.manager.product.ProductCategoryDao_Impl;
import app.feature.product.ProductDao;
import app.base.core.manager.product.ProductDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class ProductDatabase_Impl extends ProductDatabase {

    /**
     * volatile lets the unsynchronized null check in productDao() see a fully built instance.
     */
    public volatile ProductDao productDao;

    public volatile ProductCategoryDao productCategoryDao;

    @Override
    public c0.u.f e() {
        HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // These table names must match the ones created and dropped in the callback. There are no
        // shadow tables or views, so both maps are empty.
        return new c0.u.f(this, _shadowTablesMap, _viewTables, "Product","ProductCategory");
    }

    /**
     * Wraps the schema callback with its two identity strings, then passes context, name and
     * callback on through configuration.a.
     */
    @Override
    public c0.x.a.c f(c0.u.a configuration) {
        final i _openCallback = new i(configuration, new i.a(6) {
            // Creates both tables, then records the identity string in room_master_table. The
            // string written there equals the first string passed with this callback, so change
            // the two together. INSERT OR REPLACE keeps a single row at id 42 when this runs again
            // against an existing table. Unlike Session and Event, these ids have no
            // AUTOINCREMENT.
            @Override
            public void a(c0.x.a.b _db) {
                ((c0.x.a.f.a) _db).f.execSQL("CREATE TABLE IF NOT EXISTS `Product` (`id` INTEGER NOT NULL, `categoryId` INTEGER NOT NULL, `name` TEXT, `description` TEXT, `position` INTEGER NOT NULL, `photo` TEXT, `video` TEXT, `currency` TEXT, `attributes` TEXT, `price` REAL NOT NULL, `start` INTEGER NOT NULL, `end` INTEGER NOT NULL, `canRegister` INTEGER NOT NULL, `amountLimit` INTEGER NOT NULL, `usedCounter` INTEGER NOT NULL, `registered` INTEGER NOT NULL, `attrId` INTEGER NOT NULL, `auctionable` INTEGER NOT NULL, `auctionStartsAt` INTEGER NOT NULL, `auctionEndsAt` INTEGER NOT NULL, `auctionStartingPrice` REAL NOT NULL, `auctionStep` REAL NOT NULL, `auctionFinished` INTEGER NOT NULL, `auctionCurrentBid` REAL NOT NULL, `bid` INTEGER NOT NULL, `bidValue` REAL NOT NULL, PRIMARY KEY(`id`))");
                ((c0.x.a.f.a) _db).f.execSQL("CREATE TABLE IF NOT EXISTS `ProductCategory` (`id` INTEGER NOT NULL, `name` TEXT, `position` INTEGER NOT NULL, `photo` TEXT, PRIMARY KEY(`id`))");
                ((c0.x.a.f.a) _db).f.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                ((c0.x.a.f.a) _db).f.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1b24e60ae8735cf6ab427526d7850e2f')");
            }

            // Drops both tables. IF EXISTS lets this succeed when either table is already gone.
            // The entries of g are only checked here, not called.
            @Override
            public void b(c0.x.a.b _db) {
                ((c0.x.a.f.a) _db).f.execSQL("DROP TABLE IF EXISTS `Product`");
                ((c0.x.a.f.a) _db).f.execSQL("DROP TABLE IF EXISTS `ProductCategory`");
                // g may be null, and then the loop is skipped. Its size is read once, so the list
                // must not change length during the loop. A null element throws
                // NullPointerException.
                if (ProductDatabase_Impl.this.g != null) {
                    int _size = ProductDatabase_Impl.this.g.size();
                    for (int _i = 0; _i < _size; _i++) {
                        // registered callbacks have no work here; each one must be non-null
                        Objects.requireNonNull(ProductDatabase_Impl.this.g.get(_i));
                    }
                }
            }

            @Override
            public void c(c0.x.a.b _db) {
                // Same null-element check on g as in the drop method, with no table work before
                // it.
                if (ProductDatabase_Impl.this.g != null) {
                    int _size = ProductDatabase_Impl.this.g.size();
                    for (int _i = 0; _i < _size; _i++) {
                        Objects.requireNonNull(ProductDatabase_Impl.this.g.get(_i));
                    }
                }
            }

            @Override
            public void d(c0.x.a.b _db) {
                // a_4 is assigned before i(_db) runs, so it already holds this connection during
                // that call.
                ProductDatabase_Impl.this.a_4 = _db;
                ProductDatabase_Impl.this.i(_db);
                if (ProductDatabase_Impl.this.g != null) {
                    int _size = ProductDatabase_Impl.this.g.size();
                    for (int _i = 0; _i < _size; _i++) {
                        Objects.requireNonNull(ProductDatabase_Impl.this.g.get(_i));
                    }
                }
            }

            @Override
            public void f(c0.x.a.b _db) {
                c0.u.n.b.a(_db);
            }

            // Compares the tables on disk with the layout that the create method above builds.
            // Each expected column map must mirror its CREATE TABLE statement. A mismatch returns
            // false with an Expected/Found message. Checking stops at the first table that
            // differs, so ProductCategory is not compared when Product fails.
            @Override
            public i.b g(c0.x.a.b _db) {
                // Capacity 26 equals the number of Product columns put below.
                final HashMap<String, c0.u.n.c.a> _columnsProduct = new HashMap<String, c0.u.n.c.a>(26);
                // The third argument is true exactly for the NOT NULL columns, and the fourth is 1
                // only for the primary key id. price and the auction amounts are REAL NOT NULL, so
                // they expect REAL with true. Any column edited in the CREATE statement must be
                // edited here too.
                _columnsProduct.put("id", new c0.u.n.c.a("id", "INTEGER", true, 1, null, 1));
                _columnsProduct.put("categoryId", new c0.u.n.c.a("categoryId", "INTEGER", true, 0, null, 1));
                _columnsProduct.put("name", new c0.u.n.c.a("name", "TEXT", false, 0, null, 1));
                _columnsProduct.put("description", new c0.u.n.c.a("description", "TEXT", false, 0, null, 1));
                _columnsProduct.put("position", new c0.u.n.c.a("position", "INTEGER", true, 0, null, 1));
                _columnsProduct.put("photo", new c0.u.n.c.a("photo", "TEXT", false, 0, null, 1));
                _columnsProduct.put("video", new c0.u.n.c.a("video", "TEXT", false, 0, null, 1));
                _columnsProduct.put("currency", new c0.u.n.c.a("currency", "TEXT", false, 0, null, 1));
                _columnsProduct.put("attributes", new c0.u.n.c.a("attributes", "TEXT", false, 0, null, 1));
                _columnsProduct.put("price", new c0.u.n.c.a("price", "REAL", true, 0, null, 1));
                _columnsProduct.put("start", new c0.u.n.c.a("start", "INTEGER", true, 0, null, 1));
                _columnsProduct.put("end", new c0.u.n.c.a("end", "INTEGER", true, 0, null, 1));
                _columnsProduct.put("canRegister", new c0.u.n.c.a("canRegister", "INTEGER", true, 0, null, 1));
                _columnsProduct.put("amountLimit", new c0.u.n.c.a("amountLimit", "INTEGER", true, 0, null, 1));
                _columnsProduct.put("usedCounter", new c0.u.n.c.a("usedCounter", "INTEGER", true, 0, null, 1));
                _columnsProduct.put("registered", new c0.u.n.c.a("registered", "INTEGER", true, 0, null, 1));
                _columnsProduct.put("attrId", new c0.u.n.c.a("attrId", "INTEGER", true, 0, null, 1));
                _columnsProduct.put("auctionable", new c0.u.n.c.a("auctionable", "INTEGER", true, 0, null, 1));
                _columnsProduct.put("auctionStartsAt", new c0.u.n.c.a("auctionStartsAt", "INTEGER", true, 0, null, 1));
                _columnsProduct.put("auctionEndsAt", new c0.u.n.c.a("auctionEndsAt", "INTEGER", true, 0, null, 1));
                _columnsProduct.put("auctionStartingPrice", new c0.u.n.c.a("auctionStartingPrice", "REAL", true, 0, null, 1));
                _columnsProduct.put("auctionStep", new c0.u.n.c.a("auctionStep", "REAL", true, 0, null, 1));
                _columnsProduct.put("auctionFinished", new c0.u.n.c.a("auctionFinished", "INTEGER", true, 0, null, 1));
                _columnsProduct.put("auctionCurrentBid", new c0.u.n.c.a("auctionCurrentBid", "REAL", true, 0, null, 1));
                _columnsProduct.put("bid", new c0.u.n.c.a("bid", "INTEGER", true, 0, null, 1));
                _columnsProduct.put("bidValue", new c0.u.n.c.a("bidValue", "REAL", true, 0, null, 1));
                // The tables are created without foreign keys or indices, so the expected sets
                // stay empty. categoryId is a plain column, not a foreign key to ProductCategory.
                final HashSet<c0.u.n.c.b> _foreignKeysProduct = new HashSet<c0.u.n.c.b>(0);
                final HashSet<c0.u.n.c.d> _indicesProduct = new HashSet<c0.u.n.c.d>(0);
                final c0.u.n.c _infoProduct = new c0.u.n.c("Product", _columnsProduct, _foreignKeysProduct, _indicesProduct);
                final c0.u.n.c _existingProduct = c0.u.n.c.a(_db, "Product");
                if (! _infoProduct.equals(_existingProduct)) {
                    return new i.b(false, "Product(pl.elnobex.mkonferencja.manager.product.Product).\n"
                            + " Expected:\n" + _infoProduct + "\n"
                            + " Found:\n" + _existingProduct);
                }
                // Capacity 4 equals the number of ProductCategory columns put below.
                final HashMap<String, c0.u.n.c.a> _columnsProductCategory = new HashMap<String, c0.u.n.c.a>(4);
                _columnsProductCategory.put("id", new c0.u.n.c.a("id", "INTEGER", true, 1, null, 1));
                _columnsProductCategory.put("name", new c0.u.n.c.a("name", "TEXT", false, 0, null, 1));
                _columnsProductCategory.put("position", new c0.u.n.c.a("position", "INTEGER", true, 0, null, 1));
                _columnsProductCategory.put("photo", new c0.u.n.c.a("photo", "TEXT", false, 0, null, 1));
                final HashSet<c0.u.n.c.b> _foreignKeysProductCategory = new HashSet<c0.u.n.c.b>(0);
                final HashSet<c0.u.n.c.d> _indicesProductCategory = new HashSet<c0.u.n.c.d>(0);
                final c0.u.n.c _infoProductCategory = new c0.u.n.c("ProductCategory", _columnsProductCategory, _foreignKeysProductCategory, _indicesProductCategory);
                final c0.u.n.c _existingProductCategory = c0.u.n.c.a(_db, "ProductCategory");
                if (! _infoProductCategory.equals(_existingProductCategory)) {
                    return new i.b(false, "ProductCategory(pl.elnobex.mkonferencja.manager.product.ProductCategory).\n"
                            + " Expected:\n" + _infoProductCategory + "\n"
                            + " Found:\n" + _existingProductCategory);
                }
                return new i.b(true, null);
            }

            @Override
            public void e(c0.x.a.b _db) {}
        }, "1b24e60ae8735cf6ab427526d7850e2f", "648038179b9ba4e40d21ac34f92ded5c");
        final Context _context = configuration.b;
        final String _name = configuration.c;
        // Only the context is checked. The name is passed on unchecked, null or not.
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final c0.x.a.c.b _sqliteConfig = new c0.x.a.c.b(_context, _name, _openCallback);
        return configuration.a.a(_sqliteConfig);
    }

    /**
     * Lazily creates one ProductDao_Impl per database object. The second null check inside the
     * lock stops two threads that both saw null from each creating an instance.
     */
    @Override
    public ProductDao productDao() {
        if (productDao != null) {
            return productDao;
        } else {
            synchronized(this) {
                if(productDao == null) {
                    productDao = new ProductDao_Impl(this);
                }
                return productDao;
            }
        }
    }

    /**
     * Same double-checked creation as productDao(), applied to productCategoryDao.
     */
    @Override
    public ProductCategoryDao productCategoryDao() {
        if (productCategoryDao != null) {
            return productCategoryDao;
        } else {
            synchronized(this) {
                if(productCategoryDao == null) {
                    productCategoryDao = new ProductCategoryDao_Impl(this);
                }
                return productCategoryDao;
            }
        }
    }
}
