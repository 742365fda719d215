/*
 * Holds a DES key string and a uinfo string, filled in through a one-shot nested builder and read
 * back through getters. The builder creates the Des up front, each setter writes straight into it,
 * and build() hands it over and drops the builder's reference. The pid is always Pid.ZERO here,
 * since no setter exists for it.
 */
package com.zalvobex.launcher.login;

import android.os.Parcel;
import android.os.Parcelable;

public class Des implements Credential, Parcelable {
    private Pid pid;
    private String desKey;
    private String uinfo;

    public static class DesBuilder implements CredentialBuilder<Des> {
        
        private Des instance;

        private DesBuilder() {}

        private static DesBuilder create() {
            DesBuilder builder = new DesBuilder();
            builder.instance = new Des();
            return builder;
        }
        
        public Des build() {
            Des result = this.instance;
            // Because the first build() nulled instance, a second call throws here, and a setter
            // called after build() fails on the null reference.
            if(result == null) {
                throw new IllegalStateException("build() has already been called on this Builder.");
            }
            this.instance = null;
            return result;
        }

        public CredentialBuilder<Des> setDesKey(String desKey) {
            this.instance.desKey = desKey;
            return this;
        }
        
        public CredentialBuilder<Des> setUinfo(String uinfo) {
            this.instance.uinfo = uinfo;
            return this;
        }
        
    }
    
    
    private Des() {
        pid = Pid.ZERO;
    }

    public static DesBuilder newBuilder() {
        return DesBuilder.create();
    }
    
    public String getDesKey() { return desKey; }
    
    public String getUinfo() { return uinfo; }
    
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return String.format("[Rsa pid=%1$s raskey='%2$s' uinfo='%3$s']", 
                pid.toString(),
                this.desKey,
                this.uinfo);
    }

    public void writeToParcel(Parcel dest, int flags) {
    }
}
