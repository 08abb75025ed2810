/*
 * Checks that ObjectPool hands back released instances last-in first-out and calls its factory
 * only when nothing released is left.
 */
package app.util.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ObjectPoolTest {

    @Test
    public void acquireHandsBackTheLastReleasedInstanceBeforeCreating() {
        // A one-element array lets the lambda increment a counter it captures.
        int[] created = {0};
        ObjectPool<Object> pool = new ObjectPool<>(() -> {
            created[0]++;
            return new Object();
        });
        Object a = pool.acquire(), b = pool.acquire();
        pool.release(a);
        pool.release(b);
        assertSame(b, pool.acquire());
        assertSame(a, pool.acquire());
        assertNotSame(a, pool.acquire());
        // The factory was called twice for a and b, then once more when the pool ran empty on the
        // fifth acquire.
        assertEquals(3, created[0]);
    }
}
