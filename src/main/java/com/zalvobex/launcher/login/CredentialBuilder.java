/*
 * Empty marker interface for builders of E; it declares no methods itself.
 */
package com.zalvobex.launcher.login;

public interface CredentialBuilder<E> {
    
}
