/*
 * Keeps a per-id Room cache of products and product categories in step with a remote API, and
 * reads single products back from it. The three network calls share one pattern. Each builds a URL
 * from the current account endpoints and enqueues an OkHttp call. A successful response goes
 * through importProducts before the JSON reaches the listener; other statuses go to handleError
 * with a task runner built from the same arguments, and transport failures go to deliverFailure.
 * importProducts is the one writer: it upserts or deletes rows by their status, raises the stored
 * version numbers in preferences, then marks registrations and bids on product rows. getProduct
 * reads one row with a hand-built query and maps every column onto a Product.
 */
package app.feature.product;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.sync.ApiClient;
import app.sync.ApiEndpoints;
import app.sync.AppUtils;
import app.sync.PrefsStore;
import app.auth.ResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import androidx.room.Room;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.elnobex.mkonferencja.MKApp;
import pl.elnobex.mkonferencja.manager.product.ProductDatabase;

/**
 * Inherits appContext and the HTTP helpers postJson, get, readJson, deliverJson, handleError,
 * deliverFailure and getConfigInt from ApiClient.
 */
public class ProductRepository extends ApiClient {
    /**
     * Opened once in the constructor and shared by getProduct and importProducts, which reach it
     * through the DAO implementations' db and adapter fields.
     */
    public final ProductDatabase database;

    public ProductRepository(Context applicationContext, String id) {
        super(applicationContext);
        // The file name is "product_" + id, so each id gets its own database, e.g. id "7" opens
        // "product_7". allowMainThreadQueries lets getProduct run on the UI thread.
        // fallbackToDestructiveMigration makes Room drop and recreate the tables when the schema
        // version changes without a migration, which loses every cached row.
        database = Room.databaseBuilder(
                appContext,
                ProductDatabase.class,
                "product_" + id)
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .build();
    }

    /**
     * Posts a registration for one product, optionally with an attribute, and reports the server's
     * JSON to callback. The response is imported before deliverJson runs, so cached rows already
     * reflect it when the listener is called.
     */
    public void registerForProduct(final int productId, final String attribute, final ResponseListener<JSONObject> callback) {
        String url = MKApp.instance.getAccountInfo().apiUrl + "/product/register.json";

        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("product", productId);

            // A null attribute leaves the key out of the body, e.g. {"product":12} instead of
            // {"product":12,"attribute":"L"}.
            if (attribute != null) {
                requestJson.put("attribute", attribute);
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }

        Call call = postJson(url, requestJson);
        Callback listener = new Callback() {
            @Override
            public void onResponse(Call call, Response httpResponse) {
                JSONObject aJson = readJson(httpResponse);

                if (httpResponse.isSuccessful()) {
                    importProducts(ProductRepository.this, aJson);
                    deliverJson(callback, aJson);
                } else {
                    // handleError receives the parsed error body together with a
                    // ParseProductTaskRunner that holds this call's productId, attribute and
                    // callback.
                    handleError(httpResponse, aJson, callback, new ParseProductTaskRunner(ProductRepository.this, productId, attribute, callback));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Transport errors, timeouts and cancelled calls end here; nothing is imported and
                // only the callback is told.
                deliverFailure(callback);
            }
        };

        call.enqueue(listener);
    }

    /**
     * Posts a bid amount for one product. Responses are handled as in registerForProduct, except
     * that ParseProductPriceTaskRunner receives productId and bid for non-success statuses.
     */
    public void placeBid(final int productId, final double bid, final ResponseListener<JSONObject> callback) {
        String url = MKApp.instance.getAccountInfo().apiUrl + "/product/bid.json";

        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("product", productId);
            // org.json rejects NaN and infinite doubles with a JSONException, which the catch
            // below only logs. Such a bid is therefore sent as a body holding just the product id.
            requestJson.put("bid", bid);
        } catch(JSONException e) {
            e.printStackTrace();
        }

        Call call = postJson(url, requestJson);
        Callback listener = new Callback() {
            @Override
            public void onResponse(Call call, Response httpResponse) {
                JSONObject aJson = readJson(httpResponse);

                if (httpResponse.isSuccessful()) {
                    importProducts(ProductRepository.this, aJson);
                    deliverJson(callback, aJson);
                } else {
                    handleError(httpResponse, aJson, callback, new ParseProductPriceTaskRunner(ProductRepository.this, productId, bid, callback));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                deliverFailure(callback);
            }
        };

        call.enqueue(listener);
    }

    /**
     * Returns the cached Product with this id, or null when no row matches. It runs synchronously
     * on the calling thread, which allowMainThreadQueries permits.
     */
    public Product getProduct(int productId) {
        // The cast exposes ProductDaoImpl's db field; a DAO of any other class would throw
        // ClassCastException here.
        ProductDaoImpl productDao = (ProductDaoImpl) database.productDao();
        // acquire takes the SQL and the bind-argument count, 1 for the single id placeholder. The
        // object comes from Room's pool and must be released in the finally block.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT `Product`.`id` AS `id`, `Product`.`categoryId` AS `categoryId`, `Product`.`name` AS `name`, `Product`.`description` AS `description`, `Product`.`position` AS `position`, `Product`.`photo` AS `photo`, `Product`.`video` AS `video`, `Product`.`currency` AS `currency`, `Product`.`attributes` AS `attributes`, `Product`.`price` AS `price`, `Product`.`start` AS `start`, `Product`.`end` AS `end`, `Product`.`canRegister` AS `canRegister`, `Product`.`amountLimit` AS `amountLimit`, `Product`.`usedCounter` AS `usedCounter`, `Product`.`registered` AS `registered`, `Product`.`attrId` AS `attrId`, `Product`.`auctionable` AS `auctionable`, `Product`.`auctionStartsAt` AS `auctionStartsAt`, `Product`.`auctionEndsAt` AS `auctionEndsAt`, `Product`.`auctionStartingPrice` AS `auctionStartingPrice`, `Product`.`auctionStep` AS `auctionStep`, `Product`.`auctionFinished` AS `auctionFinished`, `Product`.`auctionCurrentBid` AS `auctionCurrentBid`, `Product`.`bid` AS `bid`, `Product`.`bidValue` AS `bidValue` FROM Product WHERE id = ?",
                1);
        // Bind indexes are 1-based, so index 1 fills the only "?".
        query.bindLong(1, productId);
        // Room throws here if the call is made inside a suspending transaction.
        productDao.db.assertNotSuspendingTransaction();
        // false leaves the cursor uncopied, and null passes no cancellation signal.
        Cursor cursor = DBUtil.query(productDao.db, query, false, null);
        Product product;
        try {
            // Each index is looked up by name once, before any row is read, so the column order in
            // the SELECT does not matter. A missing column throws IllegalArgumentException.
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int categoryIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "categoryId");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int descriptionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "description");
            int positionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "position");
            int photoIndex = CursorUtil.getColumnIndexOrThrow(cursor, "photo");
            int videoIndex = CursorUtil.getColumnIndexOrThrow(cursor, "video");
            int currencyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "currency");
            int attributesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "attributes");
            int priceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "price");
            int startIndex = CursorUtil.getColumnIndexOrThrow(cursor, "start");
            int endIndex = CursorUtil.getColumnIndexOrThrow(cursor, "end");
            int canRegisterIndex = CursorUtil.getColumnIndexOrThrow(cursor, "canRegister");
            int amountLimitIndex = CursorUtil.getColumnIndexOrThrow(cursor, "amountLimit");
            int usedCounterIndex = CursorUtil.getColumnIndexOrThrow(cursor, "usedCounter");
            int registeredIndex = CursorUtil.getColumnIndexOrThrow(cursor, "registered");
            int attrIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "attrId");
            int auctionableIndex = CursorUtil.getColumnIndexOrThrow(cursor, "auctionable");
            int auctionStartsAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "auctionStartsAt");
            int auctionEndsAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "auctionEndsAt");
            int auctionStartingPriceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "auctionStartingPrice");
            int auctionStepIndex = CursorUtil.getColumnIndexOrThrow(cursor, "auctionStep");
            int auctionFinishedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "auctionFinished");
            int auctionCurrentBidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "auctionCurrentBid");
            int bidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bid");
            int bidValueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bidValue");
            // Only the first row is read; any later row with the same id is ignored.
            if (cursor.moveToFirst()) {
                product = new Product();
                product.id = cursor.getInt(idIndex);
                product.categoryId = cursor.getInt(categoryIdIndex);
                product.name = cursor.getString(nameIndex);
                product.description = cursor.getString(descriptionIndex);
                product.position = cursor.getInt(positionIndex);
                product.photo = cursor.getString(photoIndex);
                product.video = cursor.getString(videoIndex);
                product.currency = cursor.getString(currencyIndex);
                product.attributes = cursor.getString(attributesIndex);
                product.price = cursor.getDouble(priceIndex);
                product.start = cursor.getInt(startIndex);
                product.end = cursor.getInt(endIndex);
                // Booleans are stored as integers: any non-zero value reads as true and 0 as
                // false.
                product.canRegister = cursor.getInt(canRegisterIndex) != 0;
                product.amountLimit = cursor.getInt(amountLimitIndex);
                product.usedCounter = cursor.getInt(usedCounterIndex);
                product.registered = cursor.getInt(registeredIndex);
                product.attrId = cursor.getInt(attrIdIndex);
                product.auctionable = cursor.getInt(auctionableIndex) != 0;
                product.auctionStartsAt = cursor.getInt(auctionStartsAtIndex);
                product.auctionEndsAt = cursor.getInt(auctionEndsAtIndex);
                product.auctionStartingPrice = cursor.getDouble(auctionStartingPriceIndex);
                product.auctionStep = cursor.getDouble(auctionStepIndex);
                product.auctionFinished = cursor.getInt(auctionFinishedIndex) != 0;
                product.auctionCurrentBid = cursor.getDouble(auctionCurrentBidIndex);
                product.bid = cursor.getInt(bidIndex);
                product.bidValue = cursor.getDouble(bidValueIndex);
            } else {
                product = null;
            }
        } finally {
            // The cursor is closed and the query returned to the pool even when a column lookup
            // throws.
            cursor.close();
            query.release();
        }
        return product;
    }

    /**
     * Requests the full product and category listing for the current language and imports it into
     * the cache.
     */
    public Call fetchIntegratedProducts(final ResponseListener<JSONObject> callback) {
        Locale current = Locale.getDefault();
        ApiEndpoints endpoints = MKApp.instance.getAccountInfo();
        // refreshEndpoints is called before userApiUrl is read below, so the URL uses whatever
        // values it leaves in the endpoints.
        endpoints.refreshEndpoints();

        // The path carries the category version, then the product version, then the language code.
        // The versions are read through getConfigInt under the same symbol names importProducts
        // uses as key prefixes. E.g. versions 3 and 5 with an English default locale give
        // userApiUrl + "/3/5/products-integrated.json?lang=en".
        String url = endpoints.userApiUrl + "/" + getConfigInt("PRODUCT_CATEGORY_VERSION")
                + "/" + getConfigInt("PRODUCT_VERSION") + "/products-integrated.json?lang=" + current.getLanguage();
        Call call = get(url);
        Callback listener = new Callback() {
            @Override
            public void onResponse(Call call, Response httpResponse) {
                JSONObject aJson = readJson(httpResponse);

                if (httpResponse.isSuccessful()) {
                    importProducts(ProductRepository.this, aJson);
                    deliverJson(callback, aJson);
                } else {
                    // ParseCategoriesTaskRunner takes only the repository and callback, because
                    // this request has no other arguments.
                    handleError(httpResponse, aJson, callback, new ParseCategoriesTaskRunner(ProductRepository.this, callback));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                deliverFailure(callback);
            }
        };

        call.enqueue(listener);

        // The enqueued Call is returned and can be cancelled by the caller; a cancelled call ends
        // in onFailure.
        return call;
    }

    /**
     * Applies one server response to the cache in a fixed order: products, categories,
     * my_products, then my_auctions. Each section runs only when its array is present, so a
     * response with none of these keys changes nothing. The flag updates come last because they
     * only update existing Product rows; run earlier, they would miss products inserted by this
     * same response.
     */
    public static void importProducts(final ProductRepository repository, final JSONObject aJson) {
        JSONArray productsArray = aJson.optJSONArray("products");
        if (productsArray != null) {
            ArrayList<Product> result = new ArrayList<>();
            ArrayList<Product> deleted = new ArrayList<>();

            // version ends as the largest "version" among entries that have an id, deleted ones
            // included. symbol stays null when no entry has an id, and that skips the preferences
            // write.
            int version = 0;
            String symbol = null;
            for (int i = 0; i < productsArray.length(); i++) {
                JSONObject productJson = productsArray.optJSONObject(i);
                Product product = null;
                // An entry without an id is skipped and changes neither the lists nor the version.
                if (productJson.has("id")) {
                    // registered, attrId, bid and bidValue are not set from this JSON; the
                    // my_products and my_auctions sections fill them in afterwards.
                    Product model = new Product();
                    model.id = productJson.optInt("id");
                    model.categoryId = productJson.optInt("product_category_id");
                    model.name = AppUtils.optString(productJson, "name");
                    model.description = AppUtils.optString(productJson, "description");
                    model.photo = AppUtils.optString(productJson, "photo");
                    model.video = AppUtils.optString(productJson, "video");
                    model.attributes = AppUtils.optString(productJson, "attributes");
                    // Price defaults to 0.0. The auction doubles below
                    // use optDouble without a default, so a missing field gives NaN rather than 0.
                    model.price = productJson.optDouble("price", 0.0);
                    model.currency = AppUtils.optString(productJson, "currency");
                    model.video = AppUtils.optString(productJson, "video");
                    model.position = productJson.optInt("position");
                    model.start = productJson.optInt("start");
                    model.end = productJson.optInt("end");
                    model.canRegister = productJson.optBoolean("can_register");
                    model.amountLimit = productJson.optInt("amountLimit");
                    model.usedCounter = productJson.optInt("usedCounter");
                    model.auctionable = productJson.optBoolean("auctionable");
                    model.auctionStartsAt = productJson.optInt("auctionStartsAt");
                    model.auctionEndsAt = productJson.optInt("auctionEndsAt");
                    model.auctionStartingPrice = productJson.optDouble("auctionStartingPrice");
                    model.auctionStep = productJson.optDouble("auctionStep");
                    model.auctionFinished = productJson.optBoolean("auctionFinished");
                    model.auctionCurrentBid = productJson.optDouble("auctionCurrentBid");

                    // The status decides the split below: "d" marks a deletion and any other value
                    // an upsert.
                    model.tag = AppUtils.optString(productJson, "status");

                    int ver = productJson.optInt("version");
                    // Keeps a running maximum, e.g. entries with versions 4, 7 and 5 leave version
                    // at 7.
                    if (version < ver) {
                        version = ver;
                    }

                    symbol = "PRODUCT_VERSION";

                    product = model;
                }

                if (product != null) {
                    // TextUtils.equals tolerates a null tag, so only an exact "d" goes to deleted
                    // and everything else goes to result.
                    if (TextUtils.equals(product.tag, "d")) {
                        deleted.add(product);
                    } else {
                        result.add(product);
                    }
                }
            }

            if (!TextUtils.isEmpty(symbol)) {
                StringBuilder prefsName = new StringBuilder();
                prefsName.append("config_");
                prefsName.append(MKApp.instance.getAccountInfo().slug);

                PrefsStore store = new PrefsStore(prefsName.toString(), false);

                // Keep the highest version received so far
                int oldVersion = 0;
                StringBuilder key = new StringBuilder(symbol);
                key.append(MKApp.instance.getAccountInfo().language);
                // When nothing is stored yet the default 0 comes back, so the first import with
                // any positive version writes it.
                int prevValue = store.getInt(key.toString(), oldVersion);
                // The stored value only moves upward. The prefs name is "config_" + slug and the
                // key is the symbol + language, e.g. "PRODUCT_VERSIONu1" in "config_42". An older
                // or equal batch leaves it unchanged.
                if (version > prevValue) {
                    StringBuilder key2 = new StringBuilder(symbol);
                    key2.append(MKApp.instance.getAccountInfo().language);
                    store.putInt(key2.toString(), version);
                }
            }

            // All upserts share one transaction, and endTransaction in finally commits only if
            // setTransactionSuccessful was reached. If the insert throws, the whole batch rolls
            // back.
            if (result.size() > 0) {
                ProductDaoImpl productDao = (ProductDaoImpl) repository.database.productDao();
                Product[] models = new Product[result.size()];
                result.toArray(models);

                productDao.db.assertNotSuspendingTransaction();
                productDao.db.beginTransaction();
                try {
                    // The conflict strategy set in ProductDaoImpl's insertion adapter decides what
                    // happens to an existing row with the same id.
                    productDao.insertionAdapter.insert(models);
                    productDao.db.setTransactionSuccessful();
                } finally {
                    productDao.db.endTransaction();
                }
            }

            // Deletions run in their own transaction after the upserts. An id sent both live and
            // with status "d" in one batch therefore ends up deleted.
            if (deleted.size() > 0) {
                ProductDaoImpl productDao = (ProductDaoImpl) repository.database.productDao();
                Product[] models = new Product[deleted.size()];
                deleted.toArray(models);

                productDao.db.assertNotSuspendingTransaction();
                productDao.db.beginTransaction();
                try {
                    productDao.deletionAdapter.handleMultiple(models);
                    productDao.db.setTransactionSuccessful();
                } finally {
                    productDao.db.endTransaction();
                }
            }
        }

        // Categories go through the same steps as products, with their own list, version and
        // transactions.
        JSONArray categoriesArray = aJson.optJSONArray("product_categories");
        if (categoriesArray != null) {
            ArrayList<ProductCategory> result = new ArrayList<>();
            ArrayList<ProductCategory> deleted = new ArrayList<>();

            int version = 0;
            String symbol = null;
            for (int i = 0; i < categoriesArray.length(); i++) {
                JSONObject infoMessageJson = categoriesArray.optJSONObject(i);
                ProductCategory category = null;
                if (infoMessageJson.has("id")) {
                    ProductCategory model = new ProductCategory();
                    model.id = infoMessageJson.optInt("id");
                    model.name = AppUtils.optString(infoMessageJson, "name");
                    model.photo = AppUtils.optString(infoMessageJson, "photo");
                    model.position = infoMessageJson.optInt("position");

                    model.tag = AppUtils.optString(infoMessageJson, "status");

                    int ver = infoMessageJson.optInt("version");
                    if (version < ver) {
                        version = ver;
                    }

                    // Stored under PRODUCT_CATEGORY_VERSION plus the language, separate from the
                    // product version.
                    symbol = "PRODUCT_CATEGORY_VERSION";

                    category = model;
                }

                if (category != null) {
                    if (TextUtils.equals(category.tag, "d")) {
                        deleted.add(category);
                    } else {
                        result.add(category);
                    }
                }
            }

            if (!TextUtils.isEmpty(symbol)) {
                StringBuilder prefsName = new StringBuilder();
                prefsName.append("config_");
                prefsName.append(MKApp.instance.getAccountInfo().slug);

                PrefsStore store = new PrefsStore(prefsName.toString(), false);

                // Keep the highest version received so far
                int oldVersion = 0;
                StringBuilder key = new StringBuilder(symbol);
                key.append(MKApp.instance.getAccountInfo().language);
                int prevValue = store.getInt(key.toString(), oldVersion);
                if (version > prevValue) {
                    StringBuilder key2 = new StringBuilder(symbol);
                    key2.append(MKApp.instance.getAccountInfo().language);
                    store.putInt(key2.toString(), version);
                }
            }

            if (result.size() > 0) {
                ProductCategoryDaoImpl productCategoryDao = (ProductCategoryDaoImpl) repository.database.productCategoryDao();
                ProductCategory[] models = new ProductCategory[result.size()];
                result.toArray(models);

                productCategoryDao.db.assertNotSuspendingTransaction();
                productCategoryDao.db.beginTransaction();
                try {
                    productCategoryDao.insertionAdapter.insert(models);
                    productCategoryDao.db.setTransactionSuccessful();
                } finally {
                    productCategoryDao.db.endTransaction();
                }
            }

            if (deleted.size() > 0) {
                ProductCategoryDaoImpl productCategoryDao = (ProductCategoryDaoImpl) repository.database.productCategoryDao();
                ProductCategory[] models = new ProductCategory[deleted.size()];
                deleted.toArray(models);

                productCategoryDao.db.assertNotSuspendingTransaction();
                productCategoryDao.db.beginTransaction();
                try {
                    productCategoryDao.deletionAdapter.handleMultiple(models);
                    productCategoryDao.db.setTransactionSuccessful();
                } finally {
                    productCategoryDao.db.endTransaction();
                }
            }
        }

        // Each entry marks one cached product as registered and writes its attribute_id into
        // attrId.
        JSONArray myProductsArray = aJson.optJSONArray("my_products");
        if (myProductsArray != null) {
            for (int i = 0; i < myProductsArray.length(); i++) {
                JSONObject infoMessageJson = myProductsArray.optJSONObject(i);

                // optInt returns 0 for a missing key, so an entry without product_id targets id 0.
                int productId = infoMessageJson.optInt("product_id");
                int attrId = infoMessageJson.optInt("attribute_id");

                // Each update is its own statement outside any transaction. A product_id with no
                // cached row updates nothing, and no row is created.
                SupportSQLiteDatabase database = repository.database.getOpenHelper().getWritableDatabase();
                ContentValues values = new ContentValues();
                // registered is written as 1; getProduct reads this column back as a plain int.
                values.put("registered", 1);
                values.put("attrId", attrId);

                String where = "id = ?";
                String[] whereArgs = new String[] {"" + productId};

                // With CONFLICT_IGNORE, an update that would break a constraint skips that row
                // without raising an error.
                database.update("Product", SQLiteDatabase.CONFLICT_IGNORE, values, where, whereArgs);
            }
        }

        // Works like my_products, but sets bid to 1 and stores the entry's amount in bidValue.
        JSONArray myAuctionsArray = aJson.optJSONArray("my_auctions");
        if (myAuctionsArray != null) {
            for (int i = 0; i < myAuctionsArray.length(); i++) {
                JSONObject infoMessageJson = myAuctionsArray.optJSONObject(i);

                int productId = infoMessageJson.optInt("product_id");
                // optDouble without a default gives NaN when the entry has no bid.
                double bid = infoMessageJson.optDouble("bid");

                SupportSQLiteDatabase database = repository.database.getOpenHelper().getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("bid", 1);
                values.put("bidValue", bid);

                String where = "id = ?";
                String[] whereArgs = new String[] {"" + productId};

                database.update("Product", SQLiteDatabase.CONFLICT_IGNORE, values, where, whereArgs);
            }
        }
    }
}
