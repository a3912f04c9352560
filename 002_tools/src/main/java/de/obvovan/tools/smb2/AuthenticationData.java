/*
 * Holds SMB credentials and turns them into the AuthenticationContext that the smbj client library
 * uses.
 */
package de.obvovan.tools.smb2;

import com.hierynomus.smbj.auth.AuthenticationContext;

/**
 * The credentials for an SMB share: user name, password and domain.
 */
public class AuthenticationData {

    private final String userName;
    private final String password;
    private final String domain;

    public AuthenticationData(String userName, String password, String domain) {
        this.userName = userName;
        this.password = password;
        this.domain = domain;
    }

    /**
     * Builds a new context on each call, with the password as a fresh char array.
     */
    public AuthenticationContext getAuthenticationContext() {
        return new AuthenticationContext(userName, password.toCharArray(), domain);
    }
}
