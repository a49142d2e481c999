// Stand-in for the Facebook SDK's FacebookException (see com.facebook.a_2).
package I0;

public class l_2 extends RuntimeException {
    public l_2(String message) {
        super(message);
    }
}
