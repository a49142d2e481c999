package credentials.service;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base IInterface implementation for service proxies.
 */
public abstract class RemoteProxy implements IInterface {

  private final IBinder binder;
  private final String descriptor;

  /**
   * Creates a proxy for the given remote binder and interface descriptor.
   */
  protected RemoteProxy(IBinder remote, String descriptor) {
    this.binder = remote;
    this.descriptor = descriptor;
  }

  /** {@inheritDoc} */
  @Override
  public final IBinder asBinder() {
    return binder;
  }

  /**
   * Obtains a new parcel to use for interface transactions.
   * 
   * @see #transact
   */
  protected final Parcel obtainParcel() {
    Parcel parcel = Parcel.obtain();
    // The interface token is written first so the stub side's enforceInterface check finds the
    // descriptor at the head of the parcel.
    parcel.writeInterfaceToken(descriptor);
    return parcel;
  }

  /**
   * Runs a simple transaction that reads only the exception status.
   */
  protected final void transact(int code, Parcel parcel)
      throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      binder.transact(code, parcel, reply, 0);
      reply.readException();
    } finally {
      parcel.recycle();
      reply.recycle();
    }
  }
}
