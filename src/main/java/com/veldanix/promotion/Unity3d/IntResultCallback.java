/*
 * Callback that receives a single int result through OnResult.
 */
package com.veldanix.promotion.Unity3d;

public interface IntResultCallback
{
    void OnResult(int result);
}
