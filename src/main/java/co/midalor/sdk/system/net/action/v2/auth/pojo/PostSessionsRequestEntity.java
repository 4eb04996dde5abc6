package co.midalor.sdk.system.net.action.v2.auth.pojo;

import co.midalor.sdk.system.dao.User;

/**
 * The register request's members, plus "merge_user": { "uuid" } to merge that user into the one
 * logging in.
 */
public class PostSessionsRequestEntity extends PostRegisterRequestEntity {

    private User mergeUser;

    public User getMergeUser() {
        return mergeUser;
    }

    public void setMergeUser(User mergeUser) {
        this.mergeUser = mergeUser;
    }
}
