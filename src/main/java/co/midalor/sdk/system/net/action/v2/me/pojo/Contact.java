package co.midalor.sdk.system.net.action.v2.me.pojo;

import co.midalor.sdk.system.dao.User;

import java.util.List;

/**
 * A contact of the user: the user it is and the sources it came from ("facebook", "gplus",
 * "twitter", "contacts", "gg").
 */
public class Contact {

    public User user;

    public List<String> source;
}
