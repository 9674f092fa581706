/*
 * Collects the four fields of an OAuthUserProfile through chained with-calls, each of which
 * returns the same builder, and build creates the record from whatever was set. Fields never set
 * stay null, and the builder can be reused, each build reading the current values.
 */
package t3.common.user.oauth;

public final class OAuthUserProfileBuilder {

    private String email;
    private String givenName;
    private String familyName;
    private String subject;

    public OAuthUserProfileBuilder withEmail(String email) {
        this.email = email;
        return this;
    }

    public OAuthUserProfileBuilder withGivenName(String givenName) {
        this.givenName = givenName;
        return this;
    }

    public OAuthUserProfileBuilder withFamilyName(String familyName) {
        this.familyName = familyName;
        return this;
    }

    public OAuthUserProfileBuilder withSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public OAuthUserProfile build() {
        return new OAuthUserProfile(email, givenName, familyName, subject);
    }
}
