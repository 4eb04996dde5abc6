/*
 * Holds one recommended game. RaveCache keeps a list of them under the name "Application" and
 * pages through it in loadApps, and Jackson maps the getters and setters to and from that JSON.
 */
package co.midalor.sdk.system.dao;

/**
 * A game recommended to the user.
 */
public class Application {

    private long id;
    private String name;
    private String description;
    private Resources resources;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Resources getResources() {
        return resources;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }
}
