// Stand-in for media3's Composition and its builder (shrunk name j1.m_2): a the first sequence.
package j1;

public final class m_2 {
    public final D_2 a;
    public final D_2[] b;
    public int f;

    public m_2(D_2 sequence, D_2[] sequences) {
        a = sequence;
        b = sequences;
    }

    public m_2 a() {
        return this;
    }
}
