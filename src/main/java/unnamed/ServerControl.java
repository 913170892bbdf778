package unnamed;

import java.util.Collection;

/**
 * Control surface for a server that also observes items.
 */
public interface ServerControl extends ItemObserver {
   void setEnabled(boolean enabled);

   void setMode(int mode);

   String getName();

   void setItems(Collection items);

   boolean isActive();

   void setPriority(int priority);
}
