/*
 * Holds a user's pid, figure, image URL, nickname, real name and uid, assembled through a one-shot
 * nested builder and read back through getters. The builder allocates the User immediately, each
 * setter writes straight into it, and build() releases it and clears the builder's reference, so
 * the builder cannot be reused.
 */
package com.zalvobex.launcher.login;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Credential, Parcelable {
    private Pid pid;
    private String figure;
    private String imageUrl;
    private String nickname;
    private String realName;
    private String uid;

    public static class UserBuilder implements CredentialBuilder<User> {
        
        private User instance;

        private UserBuilder() {}

        private static UserBuilder create() {
            UserBuilder builder = new UserBuilder();
            builder.instance = new User();
            return builder;
        }
        
        public User build() {
            User result = this.instance;
            // A second build() lands here because the first one nulled instance; setters called
            // after build() also fail on the null reference.
            if(result == null) {
                throw new IllegalStateException("build() has already been called on this Builder.");
            }
            this.instance = null;
            return result;
        }

        /**
         * Replaces the Pid.ZERO default from the constructor; when left unset, toString prints an
         * empty pid, e.g. "pid=".
         */
        public CredentialBuilder<User> setPid(Pid pid) {
            this.instance.pid = pid;
            return this;
        }

        public CredentialBuilder<User> setFigure(String figure) {
            this.instance.figure = figure;
            return this;
        }
        
        public CredentialBuilder<User> setImageUrl(String imageUrl) {
            this.instance.imageUrl = imageUrl;
            return this;
        }
        
        public CredentialBuilder<User> setNickname(String nickname) {
            this.instance.nickname = nickname;
            return this;
        }
        
        public CredentialBuilder<User> setRealName(String realName) {
            this.instance.realName = realName;
            return this;
        }
        
        public CredentialBuilder<User> setUid(String uid) {
            this.instance.uid = uid;
            return this;
        }
        
    }
    
    
    /**
     * Every new User starts with Pid.ZERO, so pid is non-null unless setPid(null) is passed.
     */
    private User() {
        pid = Pid.ZERO;
    }

    /**
     * Each call yields a fresh builder with its own User, since a builder serves one build() only.
     */
    public static UserBuilder newBuilder() {
        return UserBuilder.create();
    }
    
    public String getFigure() { return figure; }

    public String getImageUrl() { return imageUrl; }
    
    public String getNickname() { return nickname; }
    
    public String getRealName() { return realName; }

    public int describeContents() {
        return 0;
    }

    public String getUid() { return uid; }

    @Override
    public String toString() {
        // Leaves out figure, realName and imageUrl.
        return String.format("[Rsa pid=%1$s raskey='%2$s' mode='%3$s']", 
                pid.toString(),
                this.uid,
                this.nickname);
    }

    public void writeToParcel(Parcel dest, int flags) {
    }
}
