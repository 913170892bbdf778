/*
 * Maps short bearer names to ServerSession implementation classes and creates instances of them on
 * request. The constructor registers a fixed set of names by class name, and addBearerClass can
 * add or replace entries later. loadBearer looks a name up and hands the class to
 * instantiateBearer, which calls the class's public Context constructor. Lookup, reflection and
 * cast failures are logged and give a null result instead of an exception, so callers must check
 * for null.
 */
package unnamed;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.logging.Logger;

class BearerLoader {
  private static final Logger log = Logger.getLogger("com.lantarex.serversdk");

  private Context context;
  /**
   * Maps a bearer name to its Class. Hashtable rejects null keys and values, and registering an
   * existing name again replaces the earlier class.
   */
  private Hashtable bearerClasses;

  BearerLoader(Context context) {
    this.context = context;

    bearerClasses = new Hashtable();

    // Default possible bearer classes
    registerBearer ("L", "unnamed.TcpListenBearer");
    registerBearer ("C", "la");
    registerBearer ("D", "unnamed.DataRelayBearer");
    registerBearer ("USB", "ld");
    registerBearer ("AAP", "unnamed.AapBearerProvider");
  }

  ServerSession instantiateBearer(Class bearerClass) {
    ServerSession b = null;
    try {
      // getConstructor only finds a public constructor that takes exactly one Context. Any other
      // shape throws NoSuchMethodException, and the method returns null.
      Constructor cons = bearerClass.getConstructor(new Class[] { Context.class });
      // This cast is the only type check for classes added through addBearerClass. A class that
      // does not implement ServerSession fails here with ClassCastException and yields null.
      b = (ServerSession) cons.newInstance(new Object[] { context });
      ServerInfo2 info = b.getServerInfo();
      log.info("Loaded bearer name: " +  info.getName()
               + "\nFullname: " +  info.getFullName()
               + "\nDescription: " +  info.getDescription()
               + "\nVersion: " +  info.getVersion());
    }
    catch (InstantiationException e) {
      if (e != null)
        log.severe(e.getClass().getName() +":"+e.getMessage());
    }
    catch (IllegalAccessException e) {
      if (e != null)
        log.severe(e.getClass().getName() +":"+e.getMessage());
    }
    catch (ClassCastException e) {
      if (e != null)
        log.severe(e.getClass().getName() +":"+e.getMessage());
    }
    catch (NoSuchMethodException e) {
      if (e != null)
        log.severe(e.getClass().getName() +":"+e.getMessage());
    }
    catch (InvocationTargetException e) {
      if (e != null)
        log.severe(e.getClass().getName() +":"+e.getMessage());
    }
    return b;
  }

  /**
   * Load a bearer specified by name.
   *
   * @param bearer the bearer name
   */
  ServerSession loadBearer(String bearer) {
    // Hashtable.get throws NullPointerException for a null name. An unregistered name is logged
    // and yields null.
    Class bearerClass = (Class)bearerClasses.get(bearer);
    ServerSession bInstance = null;
    if (bearerClass != null) {
      log.info("Loading bearer " +  bearer +" as " +  bearerClass.getName());
      bInstance = instantiateBearer(bearerClass);
    } else {
      log.severe("Bearer " +  bearer +" not found");
    }

    return bInstance;
  }

  /**
   * Register a bearer class.
   *
   * @param bearer the bearer name
   */
  void addBearerClass(String bearer, Class bearerClass) {
    log.info("bearer added: " + bearer + " = " + bearerClass.getName());
    bearerClasses.put(bearer, bearerClass);
  }

  /**
   * Register a bearer class by its class name.
   *
   * @param bearer the bearer name
   */
  void registerBearer(String bearer, String className) {
    // On failure the table is left unchanged, so a name with no other registration is later
    // reported as not found by loadBearer.
    try {
      Class bearerClass = Class.forName(className);
      // asSubclass throws ClassCastException when the class is not a ServerSession subtype, so
      // only compatible classes reach the table.
      bearerClass = bearerClass.asSubclass(ServerSession.class);
      bearerClasses.put(bearer, bearerClass);
      log.info("bearer added: " + bearer + " = " + bearerClass.getName());
    }
    catch (ClassNotFoundException c) {
      log.severe("Failed to find class for bearer: " + bearer + " class: " + className);
    }
    catch (ClassCastException e) {
      log.severe("Class " + className + " (for bearer "+bearer+") doesn't implement VncBearer");
    }
  }

}
