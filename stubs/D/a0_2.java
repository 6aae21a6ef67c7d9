// Stand-in for androidx.core.app.Person under the shrunk name its callers use.
package D;

import android.app.Person;
import android.graphics.drawable.Icon;

public final class a0_2 {
    /** Name. */
    public CharSequence a;
    /** Icon. */
    public Icon b;
    /** URI. */
    public String c;
    /** Key. */
    public String d;
    /** Bot. */
    public boolean e;
    /** Important. */
    public boolean f;

    /** The platform person (API 28+). */
    Person toPerson() {
        return new Person.Builder().setName(a).setIcon(b).setUri(c).setKey(d).setBot(e).setImportant(f).build();
    }

    /** A person from the platform's, or from a bare name where the platform kept only that. */
    static a0_2 from(Person person, CharSequence name) {
        a0_2 result = new a0_2();
        if (person == null) {
            result.a = name;
            return result;
        }
        result.a = person.getName();
        result.b = person.getIcon();
        result.c = person.getUri();
        result.d = person.getKey();
        result.e = person.isBot();
        result.f = person.isImportant();
        return result;
    }
}
