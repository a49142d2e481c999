// Stand-in for the Facebook SDK's CallbackManager (see com.facebook.a_2): holds the login
// callback; the stand-in's login answers without an activity, so no result is ever pending.
package I0;

import android.content.Intent;

import m1.F_2;

public class g_2 {
    /** The Factory. */
    public static class a_2 {
        /** create */
        public static g_2 a() {
            return new g_2();
        }
    }

    public i_2<F_2> callback;

    /** onActivityResult: true when the result was a login's. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
