/*
 * Stand-in for the PTN SDK's ResponseListener (the SDK cannot be had): the answer of a
 * PtnConnection request, on the main thread.
 */
package com.ptn.api;

public interface ResponseListener {

    void onResponse(String response);

    void onError(Exception e);
}
