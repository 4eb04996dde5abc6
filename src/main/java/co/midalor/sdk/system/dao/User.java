/*
 * Holds one user as a Jackson bean, where each getter and setter pair is a JSON field. RaveMeCache
 * stores lists of these under the name "User", keyed by uuid. Apart from the two annotated image
 * properties, JSON names follow the accessor names.
 */
package co.midalor.sdk.system.dao;

import java.util.Date;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A user, as the backend sends it and the cache keeps it.
 */
public class User {

    /**
     * RaveMeCache's saveUser and loadUserByUuid call equals on cached uuids, so each cached user
     * needs one. Two users with the same uuid replace each other in the cache.
     */
    private String uuid;
    private String username;
    private String displayName;
    private String state;
    /**
     * Has a setter but no getter, so Jackson fills it from incoming JSON but leaves it out when
     * writing. A user read back from the cache therefore has it null.
     */
    private String usernameState;
    private String name;
    private String email;
    private String fbUid;
    private String twUid;
    private String gplusUid;
    private String thirdPartyId;
    private String thirdPartySource;
    private String pImageSource;
    private String pImageUrl;
    private String gender;
    private Date birthdate;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setUsernameState(String usernameState) {
        this.usernameState = usernameState;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFbUid() {
        return fbUid;
    }

    public void setFbUid(String fbUid) {
        this.fbUid = fbUid;
    }

    public String getTwUid() {
        return twUid;
    }

    public void setTwUid(String twUid) {
        this.twUid = twUid;
    }

    public String getGplusUid() {
        return gplusUid;
    }

    public void setGplusUid(String gplusUid) {
        this.gplusUid = gplusUid;
    }

    public String getThirdPartyId() {
        return thirdPartyId;
    }

    public void setThirdPartyId(String thirdPartyId) {
        this.thirdPartyId = thirdPartyId;
    }

    public String getThirdPartySource() {
        return thirdPartySource;
    }

    public void setThirdPartySource(String thirdPartySource) {
        this.thirdPartySource = thirdPartySource;
    }

    /**
     * The annotation pins the JSON name; the name Jackson would derive from getPImageSource
     * differs from p_image_source.
     */
    @JsonProperty("p_image_source")
    public String getPImageSource() {
        return pImageSource;
    }

    @JsonProperty("p_image_source")
    public void setPImageSource(String pImageSource) {
        this.pImageSource = pImageSource;
    }

    @JsonProperty("p_image_url")
    public String getPImageUrl() {
        return pImageUrl;
    }

    /**
     * As with the image source, reading and writing both go through p_image_url.
     */
    @JsonProperty("p_image_url")
    public void setPImageUrl(String pImageUrl) {
        this.pImageUrl = pImageUrl;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Date getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(Date birthdate) {
        this.birthdate = birthdate;
    }
}
