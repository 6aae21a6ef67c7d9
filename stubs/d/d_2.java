// Stand-in for androidx.activity.result's callback-and-contract pair, under the shrunk name MultiTaskRunnable uses (compile only).
package d;

public final class d_2 {
    public final b_2 a;

    public d_2(b_2 callback) {
        this.a = callback;
    }
}
