/*
 * Defines a one-method Binder contract, getQuote, that sends a user ID string to a service and
 * returns a string, along with the Stub and Proxy that marshal it. A client passes the service's
 * IBinder to Stub.asInterface. In another process it gets a Proxy, which packs the descriptor
 * token and the argument into a Parcel and calls transact. The service's Stub subclass unpacks
 * them in onTransact, calls its own getQuote and writes the result back. Both sides must write and
 * read the Parcel fields in the same order.
 */
package briveto.gpsplot.pro.licenseprovider;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * @brief Binder interface of the license service
 */
public interface ILicenseService extends IInterface {
    String getQuote(String userID) throws RemoteException;

    abstract class Stub extends Binder implements ILicenseService {
        private static final String DESCRIPTOR = "briveto.gpsplot.pro.licenseprovider.ILicenseService";
        static final int TRANSACTION_getQuote = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILicenseService asInterface(IBinder obj) {
            if (obj == null) return null;

            // queryLocalInterface returns the Stub itself when caller and service share a process,
            // so calls skip marshalling; otherwise a Proxy wraps the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ILicenseService)
                return (ILicenseService) iin;
            else
                return new ILicenseService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getQuote: {
                    // Rejects parcels whose leading token is not this descriptor, matching the
                    // writeInterfaceToken call in the proxy.
                    data.enforceInterface(DESCRIPTOR);
                    String userString = data.readString();
                    String quote = getQuote(userString);
                    reply.writeNoException();
                    reply.writeString(quote);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ILicenseService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String getQuote(String userID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String ret = "";
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(userID);
                    // Flags 0 makes the call synchronous, so _reply holds the answer when transact
                    // returns; readException rethrows an exception reported by the service.
                    mRemote.transact(Stub.TRANSACTION_getQuote, _data, _reply, 0);
                    _reply.readException();
                    ret = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return ret;
            }

        }
    }
}
