package co.midalor.sdk.system.net.action.v2.pojo;

import java.io.Serializable;

/**
 * A backend response: every body is { "data": ... }, and each subclass names the type of data.
 */
public class BaseResponseEntity<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
