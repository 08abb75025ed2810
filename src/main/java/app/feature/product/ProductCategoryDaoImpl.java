/*
 * Builds Room insert and delete adapters for ProductCategory rows on the given database. The
 * insertion adapter writes four columns and replaces any existing row with the same id. The
 * deletion adapter removes a row by id only. Both bind values positionally, so each index must
 * match the order of the columns in its query.
 */
package app.feature.product;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings("unchecked")
public final class ProductCategoryDaoImpl implements ProductCategoryDao {
	public final RoomDatabase db;
	public final EntityInsertionAdapter<ProductCategory> insertionAdapter;
	public final EntityDeletionOrUpdateAdapter<ProductCategory> deletionAdapter;

	public ProductCategoryDaoImpl(RoomDatabase db) {
		this.db = db;
		// The insert uses INSERT OR REPLACE, so saving a category whose id already exists
		// overwrites that row instead of failing.
		this.insertionAdapter = new EntityInsertionAdapter<ProductCategory>(db) {
			@Override
			public String createQuery() {
				return "INSERT OR REPLACE INTO `ProductCategory` (`id`,`name`,`position`,`photo`) VALUES (?,?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, ProductCategory value) {
				// Placeholders are 1-based and follow the column list: 1 id, 2 name, 3 position, 4
				// photo.
				stmt.bindLong(1, value.id);
				// A null name is bound as SQL NULL, since bindString is only called for non-null
				// values.
				if (value.name == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, value.name);
				}
				stmt.bindLong(3, value.position);
				if (value.photo == null) {
					stmt.bindNull(4);
				} else {
					stmt.bindString(4, value.photo);
				}
			}
		};
		// Deletion matches on id alone; the other fields of the passed object are ignored.
		this.deletionAdapter = new EntityDeletionOrUpdateAdapter<ProductCategory>(db) {
			@Override
			public String createQuery() {
				return "DELETE FROM `ProductCategory` WHERE `id` = ?";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, ProductCategory value) {
				stmt.bindLong(1, value.id);
			}
		};
	}
}
