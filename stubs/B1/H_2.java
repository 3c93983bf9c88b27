// Stand-in for an R8-renamed ExoPlayer listener holder (H_2) pointing at its player (a).
package B1;

public class H_2 {
    public final M_2 a;

    public H_2(M_2 a) {
        this.a = a;
    }
}
