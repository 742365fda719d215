package com.zalvobex.launcher.login;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Credential, Parcelable {
    private Pid pid;
    private String userName;
    private String token;
    private String mode;
    private String pubKey;
    private String rasKey;

    public static class UserBuilder implements CredentialBuilder<User> {
        
        private User instance;

        private UserBuilder() {}

        private static UserBuilder create() {
            UserBuilder builder = new UserBuilder();
            builder.instance = new User();
            return builder;
        }
        
        /**
         * Returns the only instance and clears it, so each builder yields exactly one User.
         */
        public User build() {
            User result = this.instance;
            if(result == null) {
                throw new IllegalStateException("build() has already been called on this Builder.");
            }
            this.instance = null;
            return result;
        }

        /**
         * A null pid makes toString() throw; the constructor's ZERO guards only the unset case.
         */
        public CredentialBuilder<User> setPid(Pid pid) {
            this.instance.pid = pid;
            return this;
        }

        public CredentialBuilder<User> setUserName(String userName) {
            this.instance.userName = userName;
            return this;
        }
        
        public CredentialBuilder<User> setToken(String token) {
            this.instance.token = token;
            return this;
        }
        
        public CredentialBuilder<User> setMode(String mode) {
            this.instance.mode = mode;
            return this;
        }
        
        public CredentialBuilder<User> setPubKey(String pubKey) {
            this.instance.pubKey = pubKey;
            return this;
        }
        
        public CredentialBuilder<User> setRasKey(String rasKey) {
            this.instance.rasKey = rasKey;
            return this;
        }
        
    }
    
    
    private User() {
        pid = Pid.ZERO;
    }

    public static UserBuilder newBuilder() {
        return UserBuilder.create();
    }
    
    public String getUserName() { return userName; }

    public String getToken() { return token; }
    
    public String getMode() { return mode; }
    
    public String getPubKey() { return pubKey; }

    public int describeContents() {
        return 0;
    }

    public String getRasKey() { return rasKey; }

    @Override
    public String toString() {
        // Leaves out userName, pubKey and token.
        return String.format("[Rsa pid=%1$s raskey='%2$s' mode='%3$s']", 
                pid.toString(),
                this.rasKey,
                this.mode);
    }

    /**
     * Writes nothing, so a parcelled User arrives empty.
     */
    public void writeToParcel(Parcel dest, int flags) {
    }
}
