// Stand-in for Guava's ImmutableSet (shrunk name B2.U_2), as media3 uses it.
package B2;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class U_2 {
    public final Set a;

    public U_2(Object... values) {
        a = new LinkedHashSet(Arrays.asList(values));
    }

    public static U_2 i(Object first, Object second, Object third) {
        return new U_2(first, second, third);
    }
}
