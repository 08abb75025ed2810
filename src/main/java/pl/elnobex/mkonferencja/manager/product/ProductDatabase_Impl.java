/*
 * Implements the product database on top of Room by building the SQLite open helper whose callback
 * creates, validates and opens the Product and ProductCategory tables, and by handing out one
 * cached DAO of each kind. Room calls createOpenHelper and createInvalidationTracker during setup.
 * On each open, the callback stores the connection in mDatabase and starts the tracker. Both DAO
 * getters lock on this object, and clearAllTables empties both tables through the same open
 * helper. Any column change must be made alike in the CREATE TABLE text, in onValidateSchema and
 * in the identity strings, or opening an existing file fails validation.
 */
package pl.elnobex.mkonferencja.manager.product;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;


import app.feature.product.ProductCategoryDao;
import app.feature.product.ProductCategoryDaoImpl;
import app.feature.product.ProductDao;
import app.feature.product.ProductDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Fills in ProductDatabase's accessors and Room's schema hooks. The open callback reads the
 * inherited mCallbacks list and writes the inherited mDatabase field.
 */
public final class ProductDatabase_Impl extends ProductDatabase {

    /**
     * Cache for productDao(). It is volatile so that a non-null value read without the lock always
     * refers to a fully constructed ProductDaoImpl.
     */
    public volatile ProductDao productDao;

    /**
     * Cache for productCategoryDao(), published the same way as productDao.
     */
    public volatile ProductCategoryDao productCategoryDao;

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables and no views in this schema, so both maps stay empty and the
        // tracker watches only Product and ProductCategory.
        HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only writes to the tables named here reach invalidation observers. Renaming a table in
        // createAllTables without updating this list would leave observers of that table stale.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Product","ProductCategory");
    }

    /**
     * Wraps the schema callback with its two identity strings, then passes context, name and
     * callback on to the configuration's open helper factory.
     */
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 6 given to the delegate is the schema version RoomOpenHelper weighs against the
        // version stored in an existing file.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(6) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Product's id is the declared primary key, without AUTOINCREMENT. categoryId is a
                // plain column with no foreign key, so the database does not tie a product to an
                // existing ProductCategory row. All money and auction amounts are REAL NOT NULL.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Product` (`id` INTEGER NOT NULL, `categoryId` INTEGER NOT NULL, `name` TEXT, `description` TEXT, `position` INTEGER NOT NULL, `photo` TEXT, `video` TEXT, `currency` TEXT, `attributes` TEXT, `price` REAL NOT NULL, `start` INTEGER NOT NULL, `end` INTEGER NOT NULL, `canRegister` INTEGER NOT NULL, `amountLimit` INTEGER NOT NULL, `usedCounter` INTEGER NOT NULL, `registered` INTEGER NOT NULL, `attrId` INTEGER NOT NULL, `auctionable` INTEGER NOT NULL, `auctionStartsAt` INTEGER NOT NULL, `auctionEndsAt` INTEGER NOT NULL, `auctionStartingPrice` REAL NOT NULL, `auctionStep` REAL NOT NULL, `auctionFinished` INTEGER NOT NULL, `auctionCurrentBid` REAL NOT NULL, `bid` INTEGER NOT NULL, `bidValue` REAL NOT NULL, PRIMARY KEY(`id`))");
                // ProductCategory holds just four columns, and only name and photo may be null.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `ProductCategory` (`id` INTEGER NOT NULL, `name` TEXT, `position` INTEGER NOT NULL, `photo` TEXT, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The literal stored in row 42 equals the first identity string passed to
                // RoomOpenHelper below. Both must change together whenever the schema changes.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1b24e60ae8735cf6ab427526d7850e2f')");
            }

            // Drops both tables. IF EXISTS lets this succeed when either table is already gone.
            // The entries of mCallbacks are only checked here, not called.
            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `Product`");
                _db.execSQL("DROP TABLE IF EXISTS `ProductCategory`");
                // mCallbacks may be null, and then the loop is skipped. Its size is read once, so the list
                // must not change length during the loop. A null element throws
                // NullPointerException.
                if (ProductDatabase_Impl.this.mCallbacks != null) {
                    int _size = ProductDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        // registered callbacks have no work here; each one must be non-null
                        Objects.requireNonNull(ProductDatabase_Impl.this.mCallbacks.get(_i));
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                // Same null-element check on mCallbacks as in the drop method, with no table work before
                // it.
                if (ProductDatabase_Impl.this.mCallbacks != null) {
                    int _size = ProductDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        Objects.requireNonNull(ProductDatabase_Impl.this.mCallbacks.get(_i));
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase is assigned before internalInitInvalidationTracker(_db) runs, so it already holds this connection during
                // that call.
                ProductDatabase_Impl.this.mDatabase = _db;
                ProductDatabase_Impl.this.internalInitInvalidationTracker(_db);
                // After the tracker starts, the registered callbacks are only checked for null
                // here; none of their methods is called.
                if (ProductDatabase_Impl.this.mCallbacks != null) {
                    int _size = ProductDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        Objects.requireNonNull(ProductDatabase_Impl.this.mCallbacks.get(_i));
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Removes FTS sync triggers before migrations run. With no FTS tables in this
                // schema, onPostMigrate has nothing to put back.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // The map is sized for Product's 26 columns. Each Column gives the name, type,
                // not-null flag and position in the primary key, which is 0 when outside it. For
                // example, id is INTEGER, true, 1, the NOT NULL first key column. price is REAL,
                // true, 0, not null and not a key column. description is TEXT, false, 0, nullable,
                // matching the CREATE TABLE text.
                final HashMap<String, TableInfo.Column> _columnsProduct = new HashMap<String, TableInfo.Column>(26);
                _columnsProduct.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsProduct.put("categoryId", new TableInfo.Column("categoryId", "INTEGER", true, 0, null, 1));
                // Of the 26 columns only name, description, photo, video, currency and attributes
                // are nullable. Every INTEGER and REAL column is declared not null.
                _columnsProduct.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                _columnsProduct.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
                _columnsProduct.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, 1));
                _columnsProduct.put("photo", new TableInfo.Column("photo", "TEXT", false, 0, null, 1));
                _columnsProduct.put("video", new TableInfo.Column("video", "TEXT", false, 0, null, 1));
                _columnsProduct.put("currency", new TableInfo.Column("currency", "TEXT", false, 0, null, 1));
                _columnsProduct.put("attributes", new TableInfo.Column("attributes", "TEXT", false, 0, null, 1));
                _columnsProduct.put("price", new TableInfo.Column("price", "REAL", true, 0, null, 1));
                _columnsProduct.put("start", new TableInfo.Column("start", "INTEGER", true, 0, null, 1));
                _columnsProduct.put("end", new TableInfo.Column("end", "INTEGER", true, 0, null, 1));
                _columnsProduct.put("canRegister", new TableInfo.Column("canRegister", "INTEGER", true, 0, null, 1));
                _columnsProduct.put("amountLimit", new TableInfo.Column("amountLimit", "INTEGER", true, 0, null, 1));
                _columnsProduct.put("usedCounter", new TableInfo.Column("usedCounter", "INTEGER", true, 0, null, 1));
                _columnsProduct.put("registered", new TableInfo.Column("registered", "INTEGER", true, 0, null, 1));
                _columnsProduct.put("attrId", new TableInfo.Column("attrId", "INTEGER", true, 0, null, 1));
                _columnsProduct.put("auctionable", new TableInfo.Column("auctionable", "INTEGER", true, 0, null, 1));
                _columnsProduct.put("auctionStartsAt", new TableInfo.Column("auctionStartsAt", "INTEGER", true, 0, null, 1));
                _columnsProduct.put("auctionEndsAt", new TableInfo.Column("auctionEndsAt", "INTEGER", true, 0, null, 1));
                _columnsProduct.put("auctionStartingPrice", new TableInfo.Column("auctionStartingPrice", "REAL", true, 0, null, 1));
                _columnsProduct.put("auctionStep", new TableInfo.Column("auctionStep", "REAL", true, 0, null, 1));
                _columnsProduct.put("auctionFinished", new TableInfo.Column("auctionFinished", "INTEGER", true, 0, null, 1));
                _columnsProduct.put("auctionCurrentBid", new TableInfo.Column("auctionCurrentBid", "REAL", true, 0, null, 1));
                _columnsProduct.put("bid", new TableInfo.Column("bid", "INTEGER", true, 0, null, 1));
                _columnsProduct.put("bidValue", new TableInfo.Column("bidValue", "REAL", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysProduct = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesProduct = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoProduct = new TableInfo("Product", _columnsProduct, _foreignKeysProduct, _indicesProduct);
                // TableInfo.read takes the real layout of the Product table from the opened file,
                // so any drift from the expected shape shows up in the equals check.
                final TableInfo _existingProduct = TableInfo.read(_db, "Product");
                // A mismatch returns at once with both layouts in the message, and ProductCategory
                // is then not examined.
                if (! _infoProduct.equals(_existingProduct)) {
                    return new RoomOpenHelper.ValidationResult(false, "Product(pl.elnobex.mkonferencja.manager.product.Product).\n"
                            + " Expected:\n" + _infoProduct + "\n"
                            + " Found:\n" + _existingProduct);
                }
                // Repeats the check for ProductCategory's four columns, with id as the only key
                // column and name and photo as the nullable ones.
                final HashMap<String, TableInfo.Column> _columnsProductCategory = new HashMap<String, TableInfo.Column>(4);
                _columnsProductCategory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsProductCategory.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                _columnsProductCategory.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, 1));
                _columnsProductCategory.put("photo", new TableInfo.Column("photo", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysProductCategory = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesProductCategory = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoProductCategory = new TableInfo("ProductCategory", _columnsProductCategory, _foreignKeysProductCategory, _indicesProductCategory);
                final TableInfo _existingProductCategory = TableInfo.read(_db, "ProductCategory");
                if (! _infoProductCategory.equals(_existingProductCategory)) {
                    return new RoomOpenHelper.ValidationResult(false, "ProductCategory(pl.elnobex.mkonferencja.manager.product.ProductCategory).\n"
                            + " Expected:\n" + _infoProductCategory + "\n"
                            + " Found:\n" + _existingProductCategory);
                }
                // Reached only when both tables match the expected layouts, so no message is
                // attached.
                return new RoomOpenHelper.ValidationResult(true, null);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {}
        }, "1b24e60ae8735cf6ab427526d7850e2f", "648038179b9ba4e40d21ac34f92ded5c");
        // A null context throws IllegalArgumentException before any helper is created. The name is
        // passed on unchanged, including when it is null.
        final Context _context = configuration.context;
        final String _name = configuration.name;
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_context).name(_name).callback(_openCallback).build();
        // The configuration's factory builds the actual helper, so the SQLite implementation is
        // chosen by whoever built the configuration.
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    /**
     * Lazily creates one ProductDaoImpl per database object. The second null check inside the
     * lock stops two threads that both saw null from each creating an instance.
     */
    @Override
    public ProductDao productDao() {
        if (productDao != null) {
            return productDao;
        } else {
            synchronized(this) {
                if(productDao == null) {
                    productDao = new ProductDaoImpl(this);
                }
                return productDao;
            }
        }
    }

    /**
     * Uses the same double-checked creation as productDao, so at most one ProductCategoryDaoImpl
     * is built per database object.
     */
    @Override
    public ProductCategoryDao productCategoryDao() {
        if (productCategoryDao != null) {
            return productCategoryDao;
        } else {
            synchronized(this) {
                if(productCategoryDao == null) {
                    productCategoryDao = new ProductCategoryDaoImpl(this);
                }
                return productCategoryDao;
            }
        }
    }

    /**
     * Empties every table in one transaction, then checkpoints the log and compacts the file.
     */
    @Override
    public void clearAllTables() {
        // Must run off the main thread unless main-thread queries are allowed, since the deletes,
        // checkpoint and VACUUM block on disk work.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both DELETEs run in one transaction. If either throws, setTransactionSuccessful is
            // skipped, and the transaction ends without committing either table's deletions.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Product`");
            _db.execSQL("DELETE FROM `ProductCategory`");
            super.setTransactionSuccessful();
        } finally {
            // The finally block ends the transaction first, then runs the checkpoint and the
            // VACUUM attempt whether or not the deletes succeeded.
            super.endTransaction();
            // A FULL checkpoint writes the log's pages back into the database file. The returned
            // cursor is closed straight away because its rows are not needed.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM is not allowed inside a transaction, so when the caller wrapped this call in
            // its own transaction, compaction is skipped.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }
}
