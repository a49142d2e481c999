// Stand-in for the Facebook SDK's LoginManager (see com.facebook.a_2): logs in the account a
// test's own call set, granting the permissions asked for that the account allows; with no
// account the login is canceled. Results reach the registered callback on the main thread.
package m1;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.a_2;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import I0.g_2;
import I0.i_2;

public class D_2 {
    public static class Account {
        public final String userId;
        public final String name;
        public final String email;
        final Set<String> allowedPermissions;

        Account(String userId, String name, String email, Set<String> allowedPermissions) {
            this.userId = userId;
            this.name = name;
            this.email = email;
            this.allowedPermissions = allowedPermissions;
        }
    }

    private static final D_2 instance = new D_2();
    private static Account account;
    private g_2 callbackManager;

    /** A test's own call: the account that signs in, and the permissions it grants. */
    public static void setAccount(String userId, String name, String email, Set<String> allowedPermissions) {
        account = userId == null ? null : new Account(userId, name, email, allowedPermissions);
    }

    public static Account account() {
        return account;
    }

    /** getInstance */
    public static D_2 i() {
        return instance;
    }

    /** registerCallback */
    public void q(g_2 manager, i_2<F_2> callback) {
        manager.callback = callback;
        callbackManager = manager;
    }

    /** unregisterCallback */
    public void x(g_2 manager) {
        manager.callback = null;
        if (callbackManager == manager)
            callbackManager = null;
    }

    /** logIn */
    public void l(Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callbackManager == null || callbackManager.callback == null)
                return;
            if (account == null) {
                callbackManager.callback.onCancel();
                return;
            }
            Set<String> granted = new HashSet<>(permissions);
            granted.retainAll(account.allowedPermissions);
            a_2 token = new a_2(account.userId, granted);
            a_2.setCurrent(token);
            callbackManager.callback.onSuccess(new F_2(token, granted));
        });
    }

    /** logOut */
    public void m() {
        a_2.setCurrent(null);
    }
}
