/*
 * Callback interface that delivers a single boolean result to its caller.
 */
package com.selnevik.egoTimer.Cal;

interface BooleanCallback {
   void onResult(boolean value);
}
