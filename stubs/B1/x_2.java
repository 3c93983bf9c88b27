// Stand-in for an R8-renamed ExoPlayer listener event (x_2): a boolean value and which callback it is for.
package B1;

public final class x_2 {
    public final boolean a;
    public final int b;

    public x_2(boolean a, int b) {
        this.a = a;
        this.b = b;
    }
}
