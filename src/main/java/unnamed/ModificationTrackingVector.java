/*
 * Vector that records whether its contents have changed since creation or the last clearModified
 * call. Each mutating override calls the Vector method and sets modified only when that method
 * reports a change. Callers read isModified and reset it with clearModified.
 */
package unnamed;

import java.util.Collection;
import java.util.Vector;

public class ModificationTrackingVector extends Vector {
    
    private boolean modified = false;
    
    public boolean isModified() {
        return modified;
    }
    
    @Override
    public void add(int index, Object element) {
        super.add(index, element);
        modified = true;
    }
    
    @Override
    public boolean add(Object o) {
        // Vector.add always returns true, so the flag is set every time.
        super.add(o);
        modified = true;
        return true;
    }
    
    @Override
    public boolean addAll(int index, Collection c) {
        boolean result = super.addAll(index, c);
        if (result) {
            modified = true;
            return true;
        }
        else {
            return false;
        }
    }
    
    @Override
    public boolean addAll(Collection c) {
        boolean result = super.addAll(c);
        if (result) {
            modified = true;
            return true;
        }
        else {
            return false;
        }
    }
    
    public void clearModified() {
        modified = false;
    }
    
    @Override
    public void clear() {
        // Clearing an already empty vector does not count as a change.
        if (!isEmpty()) {
            modified = true;
        }
        super.clear();
    }

    @Override
    public Object remove(int index) {
        Object result = super.remove(index);
        // super.remove throws on a bad index before the flag is reached, so a failed removal
        // leaves the flag unchanged.
        modified = true;
        return result;
    }

    @Override
    public boolean remove(Object o) {
        boolean result = super.remove(o);
        if (result) {
            modified = true;
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean removeAll(Collection c) {
        boolean result = super.removeAll(c);
        if (result) {
            modified = true;
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean retainAll(Collection c) {
        boolean result = super.retainAll(c);
        if (result) {
            modified = true;
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public Object set(int index, Object element) {
        Object oldObject = super.set(index, element);
        // Uses reference identity. Replacing an element with an equal but distinct object still
        // counts as a change, while setting the same object back does not.
        if (oldObject != element) {
            modified = true;
        }
        return oldObject;
    }
}
