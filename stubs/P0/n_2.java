// Stand-in for an R8-renamed Credential Manager response (n_2): the credential a request returned.
package P0;

public final class n_2 {
    public final Object credential;

    public n_2(Object credential) {
        this.credential = credential;
    }
}
