package app.util.pool;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread-safe pool that hands out released instances before creating new ones.
 */
public class ObjectPool<T> {
  public interface Factory<T> {
    T create();
  }

  public List<T> items = new ArrayList<>();
  public Factory<T> factory;

  public ObjectPool(Factory<T> factory) {
    this.factory = factory;
  }

  /**
   * Hands back the most recently released instance first and calls the factory only when the pool
   * is empty.
   */
  public synchronized T acquire() {
    return items.isEmpty() ? factory.create() : items.remove(items.size() - 1);
  }

  public synchronized void release(T item) {
    items.add(item);
  }
}
