/*
 * Checks that TypeRegistry.register gives three different classes three different, non-zero ids,
 * and that registering a class again returns its first id.
 */
package app.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.codec.Decoder;
import app.codec.Encoder;
import app.types.TypeRegistry;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class RegistryTest {

    @Test
    public void registerGivesEachClassItsOwnNonZeroId() {
        int encoder = TypeRegistry.register(Encoder.class);
        Set<Integer> ids = new HashSet<>(Arrays.asList(encoder, TypeRegistry.register(Decoder.class),
                TypeRegistry.register(Registrant.class)));
        // A set of size 3 shows that no two classes shared an id.
        assertEquals(3, ids.size());
        assertFalse(ids.contains(0));
        assertEquals(encoder, TypeRegistry.register(Encoder.class));
    }
}
