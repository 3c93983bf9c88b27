// Stands in for an unidentified minified library class (L7.b_2) that SessionDefaults.DEFAULT_SPEC holds:
// a mutable int cell made by t4.c3_2.b(int).
package L7;

public final class b_2 {
    public volatile int value;

    public b_2(int value) {
        this.value = value;
    }
}
