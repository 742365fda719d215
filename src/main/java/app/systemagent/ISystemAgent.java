/*
 * Declares a binder interface with a single call that hands a key and a value to another
 * component. Stub.asInterface turns an IBinder into an ISystemAgent, and Proxy marshals each
 * submitPair call into a Parcel that it sends to the remote binder.
 */
package app.systemagent;

public interface ISystemAgent extends android.os.IInterface {

    void submitPair(String key, String value) throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements ISystemAgent {

        public static ISystemAgent asInterface(android.os.IBinder obj) {
            if (obj == null) return null;
            android.os.IInterface in = obj.queryLocalInterface("com.emdoor.systemagent.ISystemAgent");
            // A same-process object registered under this descriptor is used directly, with no
            // parceling; anything else, including a binder in another process, is wrapped in a
            // Proxy.
            if (in != null && in instanceof ISystemAgent) {
                return (ISystemAgent) in;
            } else {
                return new Proxy(obj);
            }
        }

        private static class Proxy implements ISystemAgent {
            private android.os.IBinder remote;

            Proxy(android.os.IBinder obj) {
                remote = obj;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public void submitPair(String key, String value) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.emdoor.systemagent.ISystemAgent");
                    data.writeString(key);
                    data.writeString(value);
                    // Flag 0 makes this a blocking two-way call. readException rethrows any
                    // exception the remote side wrote into the reply, and the finally block
                    // recycles both parcels even when transact throws.
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
