// Stand-in for Play services' ApiException (see com.google.android.gms.auth.api.signin.GoogleSignInAccount).
package j2;

public class b_2 extends Exception {
    private final int statusCode;

    public b_2(int statusCode) {
        super("Status " + statusCode);
        this.statusCode = statusCode;
    }

    /** getStatusCode */
    public int b() {
        return statusCode;
    }
}
