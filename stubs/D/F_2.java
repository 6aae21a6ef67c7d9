// Stand-in for androidx.core.app.NotificationCompat.MessagingStyle.Message under the shrunk name its
// callers use.
package D;

public final class F_2 {
    final CharSequence text;
    final long time;
    final a0_2 person;

    public F_2(CharSequence text, long time, a0_2 person) {
        this.text = text;
        this.time = time;
        this.person = person;
    }
}
