/*
 * Holds a session id and a public key string, built through a one-shot nested builder that creates
 * the Rsa at once and writes each setter straight into it. pid stays Pid.ZERO because the builder
 * offers no way to set it, so toString prints an empty pid.
 */
package com.zalvobex.launcher.login;

import android.os.Parcel;
import android.os.Parcelable;

public class Rsa implements Credential, Parcelable {
    private Pid pid;
    private String sessionId;
    private String pubKey;

    public static class RsaBuilder implements CredentialBuilder<Rsa> {
        
        private Rsa instance;

        private RsaBuilder() {}

        private static RsaBuilder create() {
            RsaBuilder builder = new RsaBuilder();
            builder.instance = new Rsa();
            return builder;
        }
        
        public Rsa build() {
            Rsa result = this.instance;
            // After a build() the instance is null, so a repeat call throws here.
            if(result == null) {
                throw new IllegalStateException("build() has already been called on this Builder.");
            }
            this.instance = null;
            return result;
        }

        /**
         * Setters return CredentialBuilder, which declares no methods, so further setters are
         * called on the RsaBuilder reference rather than chained.
         */
        public CredentialBuilder<Rsa> setPubKey(String pubKey) {
            this.instance.pubKey = pubKey;
            return this;
        }
        
        public CredentialBuilder<Rsa> setSessionId(String sessionId) {
            this.instance.sessionId = sessionId;
            return this;
        }
        
    }
    
    
    private Rsa() {
        pid = Pid.ZERO;
    }

    public static RsaBuilder newBuilder() {
        return RsaBuilder.create();
    }
    
    public String getPubKey() { return pubKey; }
    
    public String getSessionId() { return sessionId; }
    
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return String.format("[Rsa pid=%1$s raskey='%2$s' pubkey='%3$s']", 
                pid.toString(),
                this.sessionId,
                this.pubKey);
    }

    public void writeToParcel(Parcel dest, int flags) {
    }
}
