/*
 * Carries four callbacks (update, updateProgress, and media added or removed by integer id) across
 * a Binder connection between processes. On the receiving side a subclass of Stub implements the
 * four methods, and onTransact turns each incoming transaction code back into one of those calls.
 * On the calling side asInterface hands out either the local object itself or a Proxy that writes
 * each call into a Parcel and sends it with transact. Stub and Proxy must agree on the descriptor,
 * the transaction codes and the order of arguments in the parcel. A single process-wide default
 * implementation can be set to take calls the remote side does not handle.
 */
package com.briritro.framecapture.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IServiceAudioCallback extends IInterface {

	void update() throws RemoteException;
	void updateProgress() throws RemoteException;
	void onMediaPlayedAdded(int iAudioID) throws RemoteException;
	void onMediaPlayedRemoved(int iAudioID) throws RemoteException;

	/**
	 * Subclasses supply the four callbacks; the constructor registers the object under the
	 * descriptor so it can also be found without parceling in the same process.
	 */
	abstract class Stub extends Binder implements IServiceAudioCallback {

		private static final String DESCRIPTOR = "com.briritro.framecapture.interfaces.IServiceAudioCallback";
		/**
		 * Codes are consecutive from FIRST_CALL_TRANSACTION; renumbering or reordering them breaks
		 * calls between processes built with different numbering.
		 */
		static final int TRANSACTION_update = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_updateProgress = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onMediaPlayedAdded = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_onMediaPlayedRemoved = (IBinder.FIRST_CALL_TRANSACTION + 3);

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder and the object itself when the binder lives in this
		 * process, so local calls skip parceling entirely; any other binder is wrapped in a new
		 * Proxy.
		 */
		public static IServiceAudioCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IServiceAudioCallback) {
				return (IServiceAudioCallback) iin;
			}
			return new Proxy(obj);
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
				case TRANSACTION_update: {
					data.enforceInterface(DESCRIPTOR);
					this.update();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_updateProgress: {
					data.enforceInterface(DESCRIPTOR);
					this.updateProgress();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onMediaPlayedAdded: {
					data.enforceInterface(DESCRIPTOR);
					// Reads the single int the proxy wrote after the token; reads must stay in the
					// same order as the proxy's writes.
					int _arg0 = data.readInt();
					this.onMediaPlayedAdded(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onMediaPlayedRemoved: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0 = data.readInt();
					this.onMediaPlayedRemoved(_arg0);
					reply.writeNoException();
					return true;
				}
				default: {
					return super.onTransact(code, data, reply, flags);
				}
			}
		}

		private static class Proxy implements IServiceAudioCallback {

			private IBinder mRemote;
			/**
			 * Shared by every proxy in the process and set at most once through setDefaultImpl.
			 */
			public static IServiceAudioCallback sDefaultImpl;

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
			public void update() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(Stub.DESCRIPTOR);
					// Flag 0 makes the call synchronous, blocking until the remote onTransact
					// returns; a false result means the remote did not handle the code, and then
					// the default implementation takes the call if one is set.
					boolean _status = mRemote.transact(Stub.TRANSACTION_update, _data, _reply, 0);
					if (!_status && Stub.getDefaultImpl() != null) {
						Stub.getDefaultImpl().update();
						return;
					}
					// Rethrows an exception the remote side wrote into the reply, otherwise
					// returns normally.
					_reply.readException();
				} finally {
					// Both parcels go back to the pool on every path, including the early return
					// through the default implementation.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void updateProgress() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(Stub.DESCRIPTOR);
					boolean _status = mRemote.transact(Stub.TRANSACTION_updateProgress, _data, _reply, 0);
					if (!_status && Stub.getDefaultImpl() != null) {
						Stub.getDefaultImpl().updateProgress();
						return;
					}
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onMediaPlayedAdded(int iAudioID) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(Stub.DESCRIPTOR);
					_data.writeInt(iAudioID);
					boolean _status = mRemote.transact(Stub.TRANSACTION_onMediaPlayedAdded, _data, _reply, 0);
					if (!_status && Stub.getDefaultImpl() != null) {
						Stub.getDefaultImpl().onMediaPlayedAdded(iAudioID);
						return;
					}
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onMediaPlayedRemoved(int iAudioID) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(Stub.DESCRIPTOR);
					_data.writeInt(iAudioID);
					boolean _status = mRemote.transact(Stub.TRANSACTION_onMediaPlayedRemoved, _data, _reply, 0);
					if (!_status && Stub.getDefaultImpl() != null) {
						Stub.getDefaultImpl().onMediaPlayedRemoved(iAudioID);
						return;
					}
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * First non-null value wins: a null argument, or any call after one has been stored,
		 * returns false and changes nothing.
		 */
		public static boolean setDefaultImpl(IServiceAudioCallback impl) {
			if (Proxy.sDefaultImpl == null && impl != null) {
				Proxy.sDefaultImpl = impl;
				return true;
			}
			return false;
		}

		public static IServiceAudioCallback getDefaultImpl() {
			return Proxy.sDefaultImpl;
		}
	}

	/**
	 * Every callback does nothing and asBinder returns null, so it is not attached to any Binder.
	 */
	class Default implements IServiceAudioCallback {

		@Override
		public void update() throws RemoteException {
		}

		@Override
		public void updateProgress() throws RemoteException {
		}

		@Override
		public void onMediaPlayedAdded(int iAudioID) throws RemoteException {
		}

		@Override
		public void onMediaPlayedRemoved(int iAudioID) throws RemoteException {
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	}
}
