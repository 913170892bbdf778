package android.os;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Binder interface of the platform's remote control service (interface token
 * "android.os.IRemoteControl"). Transaction codes as RemoteControlProxy sends them; 4097 (open
 * framebuffer) is sent by hand.
 */
public interface IRemoteControl extends IInterface {

    /** tx 1: registers the client; 0 on success. */
    int a(IRemoteControlClient client) throws RemoteException;

    /** tx 2: unregisters the client. */
    void b(IRemoteControlClient client) throws RemoteException;

    /** tx 3: framebuffer and display geometry. */
    unnamed.FrameBufferInfo c(IRemoteControlClient client) throws RemoteException;

    /** tx 4: injects a key event. */
    void a(IRemoteControlClient client, KeyEvent event) throws RemoteException;

    /** tx 5: injects a motion event. */
    void a(IRemoteControlClient client, MotionEvent event) throws RemoteException;

    /** tx 6: releases the framebuffer. */
    void d(IRemoteControlClient client) throws RemoteException;

    /** tx 7: grabs the display (incremental or not); 0, 5 (busy) or -1 (unavailable). */
    int a(IRemoteControlClient client, boolean add) throws RemoteException;

    /** tx 8. */
    boolean a() throws RemoteException;

    /** tx 9: calls a named service without a client. */
    Bundle a(String commandName, Bundle data) throws RemoteException;

    /** tx 10: calls a named service for the client. */
    Bundle a(IRemoteControlClient client, String commandName, Bundle data) throws RemoteException;
}
