package credentials.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for binder service stubs.
 */
public abstract class ServiceStub extends Binder implements IInterface {
  // Transaction codes above this value are handled by Binder itself
  private static final int LAST_SERVICE_TRANSACTION = 0x00FFFFFF;

  protected ServiceStub(String descriptor) {
    attachInterface(this, descriptor);
  }

  /** {@inheritDoc} */
  @Override
  public final IBinder asBinder() {
    return this;
  }

  /**
   * Implements {@link Binder#onTransact}.
   * 
   * <p>If the code is in the service transaction code range, the interface
   * descriptor is automatically enforced. Otherwise, the standard behavior is
   * used.
   */
  @Override
  public final boolean onTransact(int code, Parcel in,
      Parcel out, int flags) throws RemoteException {
    // Codes above the service range go to Binder first; only when Binder does not handle them do
    // they reach dispatchTransaction, without a descriptor check.
    if (code > LAST_SERVICE_TRANSACTION) {
      if (super.onTransact(code, in, out, flags)) {
        return true;
      }
    } else {
      // Every service-range call must carry the matching interface token, or this throws before
      // dispatch.
      in.enforceInterface(getInterfaceDescriptor());
    }

    return dispatchTransaction(code, in, out, flags);
  }

  /**
   * Dispatches a transaction.
   * 
   * @see #onTransact
   */
  protected abstract boolean dispatchTransaction(int code, Parcel in,
      Parcel out, int flags);
}
