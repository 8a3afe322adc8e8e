/*
 * Declares a single-method callback that receives a result as an Object.
 */
package com.calnoza.lringoplus;

public interface ResultCallback{
    void onResult(Object result);
};
