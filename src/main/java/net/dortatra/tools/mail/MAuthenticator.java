/*
 * Returns the user name and password given at construction whenever JavaMail asks the session's
 * authenticator for credentials.
 */
package net.dortatra.tools.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

class MAuthenticator extends Authenticator {

    private String strUser;

    private String strPwd;

    public MAuthenticator(String user, String password) {

        this.strUser = user;

        this.strPwd = password;

    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {

        return new PasswordAuthentication(strUser, strPwd);

    }
}
