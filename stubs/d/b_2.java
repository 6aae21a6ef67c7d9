// Stand-in for androidx.activity.result.ActivityResultCallback, under the shrunk name its callers use.
package d;

public interface b_2 {
    void b(Object result);
}
