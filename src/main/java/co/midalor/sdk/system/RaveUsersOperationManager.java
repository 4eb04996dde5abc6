/*
 * Turns the two user lookups into calls on the users API controller, and turns its answers into
 * published results. The constructor registers this object as the controller's response processor,
 * so each reply comes back through the capitalised callback named after its request. A request and
 * its callback share one string, passed to bind and to publish. Renaming only one side would
 * disconnect them.
 */
package co.midalor.sdk.system;

import co.midalor.sdk.system.cache.RaveMeCache;
import co.midalor.sdk.system.net.action.v2.users.IUsersApiResponseProcessor;
import co.midalor.sdk.system.net.action.v2.users.UsersApiController;
import co.midalor.sdk.system.net.action.v2.users.pojo.GetUserResponseEntity;
import co.midalor.sdk.system.net.action.v2.users.pojo.GetUsersResponseEntity;

/**
 * Looks up any user: by uuid (kept in the user cache, published as a ContainerForUserEntity) or by
 * email (published as a List of User).
 */
public class RaveUsersOperationManager extends RaveOperationManager implements IUsersApiResponseProcessor {

    private final UsersApiController users;
    private final RaveMeCache cache;

    public RaveUsersOperationManager(RaveSessionMediator mediator) {
        users = mediator.getApiController(UsersApiController.class);
        users.setResponseProcessor(this);
        cache = mediator.getDaoSession();
    }

    public void getUsersByUuid(String uuid) {
        bind("GetUsersByUuid", users.getUsersByUuid(uuid));
    }

    public void checkUser(String email) {
        bind("CheckUser", users.checkUser(email));
    }

    @Override
    public void GetUsersByUuid(GetUserResponseEntity aResponseEntity) {
        // The user is saved before publishing, so the cache already holds it when listeners get
        // the result.
        cache.saveUser(aResponseEntity.getData().getUser());
        publish("GetUsersByUuid", aResponseEntity.getData());
    }

    @Override
    public void CheckUser(GetUsersResponseEntity aResponseEntity) {
        publish("CheckUser", aResponseEntity.getData());
    }
}
