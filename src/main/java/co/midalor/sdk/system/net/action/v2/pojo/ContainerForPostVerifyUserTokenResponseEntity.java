/*
 * Holds the token-verification result fields from the JSON in the class comment, a validity flag,
 * two uuids and expiry and creation strings, with plain accessors. Equality and hashing compare
 * every field, and Externalizable serialization writes the flag and then the four strings in a
 * fixed order.
 */
package co.midalor.sdk.system.net.action.v2.pojo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * {"info":{
 *  "is_valid":true,
 *  "user_uuid":"...",
 *  "app_uuid":"...",
 *  "expires":"",
 *  "created":"..."}}
 */
public class ContainerForPostVerifyUserTokenResponseEntity implements Externalizable{
    private boolean is_valid;
    private String user_uuid;
    private String app_uuid;
    private String expires;
    private String created;

    public void setIs_valid(boolean is_valid) {
        this.is_valid = is_valid;
    }

    public void setUser_uuid(String user_uuid) {
        this.user_uuid = user_uuid;
    }

    public void setApp_uuid(String app_uuid) {
        this.app_uuid = app_uuid;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public boolean isIs_valid() {
        return is_valid;
    }

    public String getUser_uuid() {
        return user_uuid;
    }

    public String getApp_uuid() {
        return app_uuid;
    }

    public String getExpires() {
        return expires;
    }

    public String getCreated() {
        return created;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass never equals one of this class.
        if (o == null || getClass() != o.getClass()) return false;

        ContainerForPostVerifyUserTokenResponseEntity that = (ContainerForPostVerifyUserTokenResponseEntity) o;

        // Each string pair matches when both are null or both hold equal text; the flag must match
        // exactly.
        return is_valid == that.is_valid &&
               !(app_uuid != null ? !app_uuid.equals(that.app_uuid) : that.app_uuid != null) &&
               !(created != null ? !created.equals(that.created) : that.created != null) &&
               !(expires != null ? !expires.equals(that.expires) : that.expires != null) &&
               !(user_uuid != null ? !user_uuid.equals(that.user_uuid) : that.user_uuid != null);

    }

    @Override
    public int hashCode() {
        // Example: valid with every string null gives 1 * 31^4 = 923521; swapping two fields'
        // positions changes the result.
        int result = (is_valid ? 1 : 0);
        result = 31 * result + (user_uuid != null ? user_uuid.hashCode() : 0);
        result = 31 * result + (app_uuid != null ? app_uuid.hashCode() : 0);
        result = 31 * result + (expires != null ? expires.hashCode() : 0);
        result = 31 * result + (created != null ? created.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ContainerForPostVerifyUserTokenResponseEntity{" +
               "is_valid=" + is_valid +
               ", user_uuid='" + user_uuid + '\'' +
               ", app_uuid='" + app_uuid + '\'' +
               ", expires='" + expires + '\'' +
               ", created='" + created + '\'' +
               '}';
    }

    /**
     * Fields are read in the same order writeExternal writes them; changing either order alone
     * corrupts stored data.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        is_valid = in.readBoolean();
        user_uuid = in.readUTF();
        app_uuid = in.readUTF();
        expires = in.readUTF();
        created = in.readUTF();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // writeUTF throws NullPointerException on null, so every string field must be set before
        // writing; each string is also limited to 65535 bytes of modified UTF-8, beyond which
        // UTFDataFormatException is thrown.
        out.writeBoolean(is_valid);
        out.writeUTF(user_uuid);
        out.writeUTF(app_uuid);
        out.writeUTF(expires);
        out.writeUTF(created);
    }
}
