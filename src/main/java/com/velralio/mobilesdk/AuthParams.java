/*
 * Holds print authentication settings; the only way to obtain one is createWithoutAuth.
 */
package com.velralio.mobilesdk;

/**
 * 印刷時の認証情報を保持するクラスです。
 */
public final class AuthParams {

    private boolean mIsBasicAuth;
    private String mUserName;
    private String mPassword;
    private String mUserCode;

    /**
     * 認証なしの<code>AuthParams</code>オブジェクトを返します。
     *
     * @return 認証なしの<code>AuthParams</code>オブジェクト
     */
    public static AuthParams createWithoutAuth() {
        return new AuthParams();
    }

    /**
     * Private and empty, so every instance has basic auth false and a null user name, password and
     * user code.
     */
    private AuthParams() {
    }

    public boolean isBasicAuth() {
        return mIsBasicAuth;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getUserCode() {
        return mUserCode;
    }
}
