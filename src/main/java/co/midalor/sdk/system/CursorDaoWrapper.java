package co.midalor.sdk.system;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The cached entities of one class, as a list.
 */
public class CursorDaoWrapper<T> extends ArrayList<T> {

    public CursorDaoWrapper(Collection<T> entities) {
        super(entities);
    }
}
