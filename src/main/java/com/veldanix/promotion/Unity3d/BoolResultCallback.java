/*
 * Receives one boolean result, such as whether consent was accepted.
 */
package com.veldanix.promotion.Unity3d;

public interface BoolResultCallback
{
    void OnResult(boolean result);
}
