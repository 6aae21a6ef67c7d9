// Stand-in for a media3 posted-callback holder, under the shrunk name MultiTaskRunnable uses (compile only).
package k1;

public final class a_2 {
    public interface Target {
        void j(int index, Object payload);
    }

    public final Target b;

    public a_2(Target target) {
        this.b = target;
    }
}
