package com.zalvobex.launcher.login;

import android.content.Context;

import java.util.List;

/**
 * Reads the replies of the RSA server: each fetch or parse keeps the first item its parser finds,
 * or null when the reply gives none.
 */
public class RsaClient {
    private Rsa rsa;
    private Des des;
    private User user;

    public RsaClient(Context context) {
    }

    /**
     * A null or empty list gives null, so a fetch that finds nothing also clears the value an
     * earlier fetch set.
     */
    private static <T> T first(List<T> list) {
        return (list != null && !list.isEmpty()) ? list.get(0) : null;
    }

    /** 取rsaGenerate的结果 */
    public void fetchRsa(AuthRequest request) {
        rsa = first(new RsaListParser().parseRsaList(null, request.getResponse()));
    }

    public Rsa getRsa() {
        return rsa;
    }

    /** 取UserLogin2的结果 */
    public void fetchDes(AuthRequest request) {
        des = first(new DesParser().parse(null, request.getResponse()));
    }

    public Des getDes() {
        return des;
    }

    /** 解析解密后的用户信息 */
    public void parseUser(String xml) {
        user = first(new UserListParser().readUsers(null, xml));
    }

    public User getUser() {
        return user;
    }
}
