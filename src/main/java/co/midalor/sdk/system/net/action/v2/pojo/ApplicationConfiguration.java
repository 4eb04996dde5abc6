package co.midalor.sdk.system.net.action.v2.pojo;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The application's configuration as the backend sends it: its entries by name.
 */
public class ApplicationConfiguration extends HashMap<String, Object> implements Serializable {
    private static final long serialVersionUID = 1L;
}
