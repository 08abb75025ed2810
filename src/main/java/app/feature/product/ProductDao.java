package app.feature.product;

public interface ProductDao {
}
