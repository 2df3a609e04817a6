/*
 * Callback that carries no value; OnCallback only signals an event.
 */
package com.veldanix.promotion.Unity3d;

public interface SimpleCallback
{
    void OnCallback();
}
