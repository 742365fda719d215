/*
 * Empty marker interface implemented by the Des, Rsa and User credential classes.
 */
package com.zalvobex.launcher.login;

public interface Credential {
}
