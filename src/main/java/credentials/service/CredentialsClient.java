/*
 * Binds a ServiceClient to the credentials service named by the descriptor and start action
 * strings, and passes along the caller's options with a fresh session token. Null options fall
 * back to CredentialsOptions.DEFAULT. The constructor copies the options through a builder, sets a
 * new token and keeps the result, which getExtraArguments converts to a Bundle on each call.
 * createInterface reuses a local CredentialsServiceProxy when the binder lives in-process, wraps
 * the binder in a new one otherwise, and returns null for a null binder.
 */
package credentials.service;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import api.ApiClient;
import auth.CredentialsOptions;
import auth.CredentialsOptionsBuilder;
import client.ClientConfig;
import client.ServiceClient;

public final class CredentialsClient extends ServiceClient {
	private final CredentialsOptions serviceStub;
	
	public CredentialsClient(
			Context context,
			Looper looper,
			ClientConfig settings,
			CredentialsOptions options,
			ApiClient.ConnectionListener connectionListener,
			ApiClient.FailureListener failureListener) {
		super(context, looper, 68, settings, connectionListener, failureListener);
		
		if (options == null) {
			options = CredentialsOptions.DEFAULT;
		}
		
		CredentialsOptionsBuilder builder = new CredentialsOptionsBuilder(options);
		
		// Each client instance gets its own random token, even when built from the same options.
		builder.setSessionToken(TokenGenerator.generateToken());
		
		serviceStub = new CredentialsOptions(builder);
	}
	
	@Override
	protected final Bundle getExtraArguments() {
		return serviceStub.toBundle();
	}
	
	@Override
	protected final String getServiceDescriptor() {
		return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
	}
	
	@Override
	protected final String getStartAction() {
		return "com.google.android.gms.auth.api.credentials.service.START";
	}
	
	@Override
	public final int getMinApkVersion() {
        return 12800000;
    }

	@Override
	protected final IInterface createInterface(IBinder binder) {
		if (binder == null)
			return null;
		IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
		if (localInterface instanceof CredentialsServiceProxy)
			return (CredentialsServiceProxy)localInterface;
		return new CredentialsServiceProxy(binder);
	}
}
