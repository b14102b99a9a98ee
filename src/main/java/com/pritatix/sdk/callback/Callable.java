/*
 * One-method callback; the tests receive a report's Boolean outcome through it.
 */
package com.pritatix.sdk.callback;

/**
 * 回调接口
 */
public interface Callable<T> {
    void call(T val);
}
