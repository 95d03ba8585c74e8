/*
 * Pins WindowLayoutInfo's value semantics. equals and hashCode follow the contents of the feature
 * list, a different list is unequal, and toString prints the list in the "WindowLayoutInfo{
 * DisplayFeatures[...] }" form.
 */
package layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import java.util.Arrays;

/** Job 12. */
public class WindowLayoutInfoTest {
    @Test
    public void equalityFollowsTheFeatureListAndPrintsIt() {
        final WindowLayoutInfo info = new WindowLayoutInfo(Arrays.asList("a", "b"));
        assertEquals(new WindowLayoutInfo(Arrays.asList("a", "b")), info);
        assertEquals(new WindowLayoutInfo(Arrays.asList("a", "b")).hashCode(), info.hashCode());
        assertNotEquals(new WindowLayoutInfo(Arrays.asList("a")), info);
        assertEquals("WindowLayoutInfo{ DisplayFeatures[a, b] }", info.toString());
    }
}
