// Stand-in for androidx.core.app.NotificationCompat.MessagingStyle under the shrunk name its callers
// use; built as the platform's Notification.MessagingStyle, whose extras it restores from.
package D;

import android.app.Notification;
import android.app.Person;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

public final class G_2 extends H_2 {
    /** The user. */
    public a0_2 g;
    /** The messages, oldest first. */
    public final ArrayList<F_2> e = new ArrayList<>();
    /** Conversation title. */
    public CharSequence h;
    /** Whether this is a group conversation; null when never set. */
    public Boolean i;

    public G_2() {
        super("androidx.core.app.NotificationCompat$MessagingStyle");
    }

    /**
     * Takes any user; androidx throws IllegalArgumentException here when the user's name is empty.
     */
    public G_2(a0_2 user) {
        this();
        g = user;
    }

    @Override
    public void d(Bundle extras) {
        e.clear();
        g = a0_2.from((Person) extras.getParcelable(Notification.EXTRA_MESSAGING_PERSON),
                extras.getCharSequence(Notification.EXTRA_SELF_DISPLAY_NAME));
        h = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE);
        if (extras.containsKey(Notification.EXTRA_IS_GROUP_CONVERSATION)) {
            i = extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION);
        }
        Parcelable[] messages = extras.getParcelableArray(Notification.EXTRA_MESSAGES);
        if (messages == null) return;
        for (Parcelable message : messages) {
            Bundle bundle = (Bundle) message;
            a0_2 sender = bundle.containsKey("sender_person") || bundle.containsKey("sender")
                    ? a0_2.from((Person) bundle.getParcelable("sender_person"), bundle.getCharSequence("sender"))
                    : null;
            e.add(new F_2(bundle.getCharSequence("text"), bundle.getLong("time"), sender));
        }
    }

    @Override
    void b(Notification.Builder builder) {
        boolean persons = Build.VERSION.SDK_INT >= 28;
        Notification.MessagingStyle style = persons
                ? new Notification.MessagingStyle(g.toPerson())
                : new Notification.MessagingStyle(g.a);
        style.setConversationTitle(h);
        // An unset flag gives false here; androidx, for an app targeting below API 28, treats a
        // conversation with a title as a group.
        if (persons) style.setGroupConversation(Boolean.TRUE.equals(i));
        for (F_2 message : e) {
            style.addMessage(persons
                    ? new Notification.MessagingStyle.Message(message.text, message.time,
                            message.person == null ? null : message.person.toPerson())
                    : new Notification.MessagingStyle.Message(message.text, message.time,
                            message.person == null ? null : message.person.a));
        }
        builder.setStyle(style);
        super.b(builder);
    }
}
