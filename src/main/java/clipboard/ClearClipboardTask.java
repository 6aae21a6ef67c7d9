package clipboard;

/**
 * A pending clipboard clear: the wall-clock time it is due and the token the copied clip carries
 * as its label, so only that clip is cleared.
 */
public final class ClearClipboardTask {
    public final long deadline;
    public final String token;

    public ClearClipboardTask(long deadline, String token) {
        this.deadline = deadline;
        this.token = token;
    }
}
