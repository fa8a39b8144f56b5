/*
 * Two callbacks reporting whether a requested password change succeeded or failed.
 */
package com.torsabex.diyonabudget.View;

public interface PasswordChange_Listener {

    void onPasswordChangeSuccessful();
    void onPasswordChangeFailed();
}
