// Stand-in for Guava's ImmutableList.Builder (shrunk name B2.N_2), as media3 uses it.
package B2;

import java.util.ArrayList;
import java.util.List;

public final class N_2 {
    public final List items = new ArrayList();

    public N_2 c(Iterable values) {
        for (Object value : values) {
            items.add(value);
        }
        return this;
    }
}
