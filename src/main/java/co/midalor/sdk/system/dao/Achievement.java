/*
 * Holds one achievement as RaveMeCache caches it; there, entries are found and replaced by key,
 * compared with equals.
 */
package co.midalor.sdk.system.dao;

/**
 * An achievement of the application and whether the user unlocked it.
 */
public class Achievement {

    private String key;
    private String description;
    /**
     * A primitive, so JSON without this property reads as false.
     */
    private boolean unlocked;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }
}
