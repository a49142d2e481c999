// Stand-in for Play services' security provider installer, which is not served here: it leaves
// the platform's security provider in place.
package security;

import android.content.Context;

import services.ServicesRepairableException;
import services.ServicesUnavailableException;

public class SecurityProviderUpdater {
    public static void update(Context context) throws ServicesRepairableException, ServicesUnavailableException {
    }
}
