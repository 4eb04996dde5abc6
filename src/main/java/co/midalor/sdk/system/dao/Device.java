/*
 * Holds one device's name and identifier as two string bean properties.
 */
package co.midalor.sdk.system.dao;

/**
 * A device of the user: { "name", "identifier" }.
 */
public class Device {

    private String name;
    private String identifier;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
