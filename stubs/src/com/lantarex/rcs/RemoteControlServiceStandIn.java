// Stand-in for the platform's remote-control service (RCS), a device service this machine lacks: a
// bound Service answering the android.os.IRemoteControl transactions that unnamed.RemoteControlClient
// sends. It serves a framebuffer of the display's size (a file of width x height x 4 bytes), the
// display's geometry and rotation, and takes the injected key and motion events, keeping them in
// order. A client that registers is told (callback 2, on the main looper) that it is connected. Named
// service calls get no result. install() makes it the phone's RCS: a package signed like "android" whose
// service resolves for com.lantarex.rcs.BIND and com.android.remote.BIND. Passing the framebuffer's
// descriptor in a Parcel needs the JVM flag --add-opens java.base/java.io=ALL-UNNAMED (Robolectric).
package com.lantarex.rcs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Point;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public class RemoteControlServiceStandIn extends Service {
    public static final String PACKAGE = "com.lantarex.rcs";
    static final String[] ACTIONS = { "com.lantarex.rcs.BIND", "com.android.remote.BIND" };
    static final String TOKEN = "android.os.IRemoteControl";
    static final String CLIENT_TOKEN = "android.os.IRemoteControlClient";

    public final List<KeyEvent> keyEvents = new ArrayList<>();
    public final List<MotionEvent> motionEvents = new ArrayList<>();
    public int framebuffersOpened;
    public int grabs;
    private final List<IBinder> clients = new ArrayList<>();
    private final IBinder binder = new RemoteControlBinder();
    private final Point panel = new Point();

    /** Installs the RCS on the phone and returns the running service. */
    public static RemoteControlServiceStandIn install(Application app) {
        RemoteControlServiceStandIn service = Robolectric.buildService(RemoteControlServiceStandIn.class).create().get();
        PackageManager pm = app.getPackageManager();
        PackageInfo platform;
        try {
            platform = pm.getPackageInfo("android", PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            platform = new PackageInfo();
            platform.packageName = "android";
            platform.applicationInfo = new ApplicationInfo();
            platform.applicationInfo.packageName = "android";
            platform.signatures = new Signature[] { new Signature("0a0b0c0d") };
            shadowOf(pm).installPackage(platform);
        }
        PackageInfo rcs = new PackageInfo();
        rcs.packageName = PACKAGE;
        rcs.applicationInfo = new ApplicationInfo();
        rcs.applicationInfo.packageName = PACKAGE;
        rcs.signatures = platform.signatures;
        shadowOf(pm).installPackage(rcs);
        ComponentName component = new ComponentName(PACKAGE, RemoteControlServiceStandIn.class.getName());
        shadowOf(pm).addServiceIfNotPresent(component);
        for (String action : ACTIONS) {
            shadowOf(pm).addIntentFilterForService(component, new IntentFilter(action));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setPackage(PACKAGE),
                    component, service.binder);
        }
        return service;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private Display display() {
        return ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /** The panel's size in its natural orientation. */
    private Point panelSize() {
        return panel;
    }

    @Override
    public void onCreate() {
        display().getRealSize(panel);
        if ((display().getRotation() & 1) == 1) {
            panel.set(panel.y, panel.x);
        }
    }

    private ParcelFileDescriptor openFramebuffer(Point size) throws IOException {
        File file = File.createTempFile("framebuffer", null, getCacheDir());
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength((long) size.x * size.y * 4);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    /** Tells the client its state: connected, and receiving events. */
    private void notifyState(IBinder client) {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(CLIENT_TOKEN);
            data.writeInt(1);
            data.writeInt(1);
            client.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, null, IBinder.FLAG_ONEWAY);
        } catch (Exception e) {
            clients.remove(client);
        } finally {
            data.recycle();
        }
    }

    private class RemoteControlBinder extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(TOKEN);
                return true;
            }
            data.enforceInterface(TOKEN);
            synchronized (RemoteControlServiceStandIn.this) {
                switch (code) {
                    case 1: { // register
                        IBinder client = data.readStrongBinder();
                        clients.add(client);
                        new Handler(Looper.getMainLooper()).post(() -> notifyState(client));
                        reply.writeNoException();
                        reply.writeInt(0);
                        return true;
                    }
                    case 2: // unregister
                        clients.remove(data.readStrongBinder());
                        reply.writeNoException();
                        return true;
                    case 3: { // framebuffer and display geometry
                        data.readStrongBinder();
                        Point size = panelSize();
                        reply.writeNoException();
                        reply.writeInt(1);
                        reply.writeInt(size.x);
                        reply.writeInt(size.y);
                        reply.writeInt(-1);
                        reply.writeInt(-1);
                        reply.writeInt(display().getRotation());
                        return true;
                    }
                    case 4: // key event
                        data.readStrongBinder();
                        if (data.readInt() != 0) {
                            keyEvents.add(KeyEvent.CREATOR.createFromParcel(data));
                        }
                        reply.writeNoException();
                        return true;
                    case 5: // motion event
                        data.readStrongBinder();
                        if (data.readInt() != 0) {
                            motionEvents.add(MotionEvent.CREATOR.createFromParcel(data));
                        }
                        reply.writeNoException();
                        return true;
                    case 6: // release the framebuffer
                        data.readStrongBinder();
                        reply.writeNoException();
                        return true;
                    case 7: // grab the display
                        data.readStrongBinder();
                        data.readInt();
                        grabs++;
                        reply.writeNoException();
                        reply.writeInt(0);
                        return true;
                    case 9: // named service call without and with a client: none known
                    case 10:
                        reply.writeNoException();
                        reply.writeInt(0);
                        return true;
                    case 4097: { // open the framebuffer: status, descriptor, id
                        data.readStrongBinder();
                        data.readInt();
                        try {
                            ParcelFileDescriptor fd = openFramebuffer(panelSize());
                            reply.writeInt(0);
                            reply.writeFileDescriptor(fd.getFileDescriptor());
                            reply.writeInt(++framebuffersOpened);
                        } catch (IOException e) {
                            reply.writeInt(-1);
                        }
                        return true;
                    }
                    default:
                        return false;
                }
            }
        }
    }
}
