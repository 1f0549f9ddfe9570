/*
 * Binder interface for a single remote call, getQuote, which takes a code and an id and returns a
 * string. On the serving side, Stub.onTransact reads the arguments, calls the implementation and
 * writes the result. On the calling side, asInterface returns the object itself when it lives in
 * the same process and otherwise wraps the binder in a Proxy, which packs the same fields. Both
 * sides must read and write the token, code, id and reply in the same order.
 */
package briveto.gpsplot.donor.licenseprovider;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILicenseService extends IInterface
{

	public abstract String getQuote(String code, String id)
			throws RemoteException;

	public static abstract class Stub extends Binder implements ILicenseService
	{
		/**
		 * Written as the interface token by the Proxy and checked by enforceInterface, so both
		 * sides must use the same string.
		 */
		private static final String DESCRIPTOR = "briveto.gpsplot.donor.licenseprovider.ILicenseService";
		static final int TRANSACTION_getQuote = 1;

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder and the local object when the binder belongs to this
		 * process; any other binder gets a Proxy.
		 */
		public static ILicenseService asInterface(IBinder obj)
		{
			if (obj == null)
			{
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && (iin instanceof ILicenseService))
			{
				return (ILicenseService) iin;
			}
			return new ILicenseService.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException
		{
			switch (code)
			{
				// Answers the framework's descriptor query.
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_getQuote:
				{
					// Reads the arguments in the order Proxy.getQuote wrote them: the token, then
					// code, then id.
					data.enforceInterface(DESCRIPTOR);
					String code_arg = data.readString();
					String id = data.readString();
					String quote = getQuote(code_arg, id);
					reply.writeNoException();
					reply.writeString(quote);
					return true;
				}
			}
			// Any other transaction code falls through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ILicenseService
		{
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return mRemote;
			}

			public String getInterfaceDescriptor()
			{
				return ILicenseService.Stub.DESCRIPTOR;
			}

			@Override
			public String getQuote(String code, String id)
					throws RemoteException
			{
				// Parcels come from a pool and are recycled in the finally block even when
				// transact throws.
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				java.lang.String _result;
				try
				{
					_data.writeInterfaceToken(ILicenseService.Stub.DESCRIPTOR);
					_data.writeString(code);
					_data.writeString(id);
					mRemote.transact(Stub.TRANSACTION_getQuote, _data, _reply,
							0);
					// Rethrows any exception the serving side wrote before the result is read.
					_reply.readException();
					_result = _reply.readString();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}
}
