/*
 * Builds Room insert and delete adapters for Product rows on the given database. The insertion
 * adapter binds 26 values positionally into an INSERT OR REPLACE, so a product with an existing id
 * overwrites its row. The deletion adapter removes a row by id only. Adding or reordering a column
 * requires the query text and the bind indexes to change together.
 */
package app.feature.product;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings("unchecked")
public final class ProductDaoImpl implements ProductDao {
	public final RoomDatabase db;
	public final EntityInsertionAdapter<Product> insertionAdapter;
	public final EntityDeletionOrUpdateAdapter<Product> deletionAdapter;

	public ProductDaoImpl(RoomDatabase db) {
		this.db = db;
		this.insertionAdapter = new EntityInsertionAdapter<Product>(db) {
			@Override
			public String createQuery() {
				// Column order here sets the bind indexes below, so the column list and the bind
				// calls must stay aligned one to one.
				return "INSERT OR REPLACE INTO `Product` (`id`,`categoryId`,`name`,`description`,`position`,`photo`,`video`,`currency`,`attributes`,`price`,`start`,`end`,`canRegister`,`amountLimit`,`usedCounter`,`registered`,`attrId`,`auctionable`,`auctionStartsAt`,`auctionEndsAt`,`auctionStartingPrice`,`auctionStep`,`auctionFinished`,`auctionCurrentBid`,`bid`,`bidValue`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, Product value) {
				// Numeric fields are bound directly with no null check, while each string field is
				// checked and bound as NULL when absent.
				stmt.bindLong(1, value.id);
				stmt.bindLong(2, value.categoryId);
				if (value.name == null) {
					stmt.bindNull(3);
				} else {
					stmt.bindString(3, value.name);
				}
				if (value.description == null) {
					stmt.bindNull(4);
				} else {
					stmt.bindString(4, value.description);
				}
				stmt.bindLong(5, value.position);
				if (value.photo == null) {
					stmt.bindNull(6);
				} else {
					stmt.bindString(6, value.photo);
				}
				if (value.video == null) {
					stmt.bindNull(7);
				} else {
					stmt.bindString(7, value.video);
				}
				if (value.currency == null) {
					stmt.bindNull(8);
				} else {
					stmt.bindString(8, value.currency);
				}
				if (value.attributes == null) {
					stmt.bindNull(9);
				} else {
					stmt.bindString(9, value.attributes);
				}
				// Prices are bound as REAL through bindDouble, so fractional values such as 19.99
				// are kept as they are.
				stmt.bindDouble(10, value.price);
				stmt.bindLong(11, value.start);
				stmt.bindLong(12, value.end);
				// Booleans are stored as integers: true becomes 1 and false becomes 0, and
				// auctionable and auctionFinished follow the same rule below.
				final int _tmp = value.canRegister ? 1 : 0;
				stmt.bindLong(13, _tmp);
				stmt.bindLong(14, value.amountLimit);
				stmt.bindLong(15, value.usedCounter);
				stmt.bindLong(16, value.registered);
				stmt.bindLong(17, value.attrId);
				final int _tmp_1 = value.auctionable ? 1 : 0;
				stmt.bindLong(18, _tmp_1);
				// Auction start and end are bound as integers exactly as held on the object, with
				// no conversion.
				stmt.bindLong(19, value.auctionStartsAt);
				stmt.bindLong(20, value.auctionEndsAt);
				stmt.bindDouble(21, value.auctionStartingPrice);
				stmt.bindDouble(22, value.auctionStep);
				final int _tmp_2 = value.auctionFinished ? 1 : 0;
				stmt.bindLong(23, _tmp_2);
				stmt.bindDouble(24, value.auctionCurrentBid);
				stmt.bindLong(25, value.bid);
				stmt.bindDouble(26, value.bidValue);
			}
		};
		this.deletionAdapter = new EntityDeletionOrUpdateAdapter<Product>(db) {
			@Override
			public String createQuery() {
				return "DELETE FROM `Product` WHERE `id` = ?";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, Product value) {
				// Only the id is bound, matching the single placeholder in the DELETE query.
				stmt.bindLong(1, value.id);
			}
		};
	}
}
