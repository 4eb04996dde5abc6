/*
 * Identifies an application by its uuid. It is written as JSON by Jackson, where a null uuid is
 * omitted, and as Java serialization through Externalizable.
 */
package co.midalor.sdk.system.net.action.v2.pojo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The application a request is made for: { "uuid": "..." }.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class App implements Externalizable {
    private String uuid;

    @JsonProperty("uuid")
    public String getUUID() {
        return uuid;
    }

    @JsonProperty("uuid")
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        App that = (App) o;
        // Two Apps that both have a null uuid are equal.
        return uuid != null ? uuid.equals(that.uuid) : that.uuid == null;
    }

    @Override
    public int hashCode() {
        // A null uuid hashes to 0, so equal objects get equal hashes.
        return uuid != null ? uuid.hashCode() : 0;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // writeUTF cannot take null, so a presence flag goes first. readExternal must read the
        // flag before the string, in the same order.
        out.writeBoolean(uuid != null);
        if (uuid != null) {
            out.writeUTF(uuid);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        // A false flag restores null without reading a string.
        uuid = in.readBoolean() ? in.readUTF() : null;
    }
}
