/*
 * Request bean with the current password and the new one given twice. The class stores the three
 * strings as given and never compares password with repeatPassword itself.
 */
package com.jalvibex.design.rest.service.api.user;

public class ChangeDesignUserPasswordRequest {

    protected String originalPassword;
    protected String password;
    protected String repeatPassword;

    public String getOriginalPassword() {
        return originalPassword;
    }

    public void setOriginalPassword(String originalPassword) {
        this.originalPassword = originalPassword;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRepeatPassword() {
        return repeatPassword;
    }

    public void setRepeatPassword(String repeatPassword) {
        this.repeatPassword = repeatPassword;
    }
}
