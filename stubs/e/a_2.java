// Stand-in for androidx.activity.result.contract's synchronous result, under the shrunk name MultiTaskRunnable uses (compile only).
package e;

public final class a_2 {
    public final Object a;

    public a_2(Object value) {
        this.a = value;
    }
}
