/*
 * Mutable settings holder: a Hashtable of string values filled through putValue, plus a counter,
 * four boolean flags and one Completable listener, each exposed by plain accessors. getValues
 * hands out the live table, so changes a caller makes to it show up in the holder.
 */
package app.core;

import java.util.Hashtable;

public class ConfigHolder {
    Hashtable values = null;
    int count = 0;
    boolean visible = true;
    Completable listener = null;
    boolean dirty = false;
    boolean locked = false;
    boolean ready = true;

    public ConfigHolder() {
        this.values = new Hashtable();
    }

    public void putValue(String key, String value) {
        this.values.put(key, value);
    }

    public int getCount() {
        return this.count;
    }

    public Completable getListener() {
        return this.listener;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public Hashtable getValues() {
        return this.values;
    }

    public boolean isReady() {
        return this.ready;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setListener(Completable listener) {
        this.listener = listener;
    }

    /**
     * Marks the holder dirty on every call, even when the lock state does not change. No method in
     * this class clears dirty again.
     */
    public void setLocked(boolean locked) {
        this.dirty = true;
        this.locked = locked;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
