package com.torsazo.companion.account.network.api;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * A request to the account server. The bean's own fields are the JSON body; restMethod names the
 * endpoint under BASE_URL (a bean of another server overrides url). T is the response bean.
 */
public class RequestBean<T extends ResponseBean> {
    public static final String BASE_URL = "https://api.example/account/";

    public String restMethod() {
        return "";
    }

    public String url() {
        return BASE_URL + restMethod();
    }

    public int method() {
        return Request.Method.POST;
    }

    public byte[] body() {
        return JSON.toJSONString(this).getBytes(StandardCharsets.UTF_8);
    }

    public String contentType() {
        return "application/json; charset=utf-8";
    }

    /** The response bean named by this bean's T, ResponseBean when none is. */
    @SuppressWarnings("unchecked")
    public Class<T> responseClass() {
        for (Class<?> c = getClass(); c != RequestBean.class; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
                if (arg instanceof Class) {
                    return (Class<T>) arg;
                }
            }
        }
        return (Class<T>) ResponseBean.class;
    }
}
