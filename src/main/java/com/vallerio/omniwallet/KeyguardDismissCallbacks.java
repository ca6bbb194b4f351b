/*
 * Casts any object to KeyguardDismissCallback; a mismatched instance throws ClassCastException,
 * null passes through.
 */
package com.vallerio.omniwallet;

import android.app.KeyguardManager.KeyguardDismissCallback;

public abstract class KeyguardDismissCallbacks {

    public static KeyguardDismissCallback asKeyguardDismissCallback(Object instance) {
        return (KeyguardDismissCallback) instance;
    }
}
