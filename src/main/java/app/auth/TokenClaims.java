package app.auth;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.time.Instant;

/**
 * Provides access to the claims contained within a JSON Web Token (JWT).
 * This class decodes the provided JWT and allows retrieval of various standard
 * and custom claims associated with it.
 * <p>
 * The methods in this class focus on extracting commonly used claims, such as:
 * - Subject ({@link #getSubject()})
 * - JWT ID ({@link #getJwtId()})
 * - Email address ({@link #getEmail()})
 * - User's given name ({@link #getGivenName()})
 * - User's family name ({@link #getFamilyName()})
 * - Expiration time ({@link #getExpiry()})
 */
public class TokenClaims {
    private final DecodedJWT jwt;

    /**
     * JWT.decode only parses and does not verify the signature. Malformed input throws from this
     * constructor.
     */
    public TokenClaims(String value) {
        this.jwt = JWT.decode(value);
    }

    /**
     * A missing claim yields null here and in the other string getters.
     */
    public String getSubject() {
        return this.jwt.getClaim("sub").asString();
    }

    public String getJwtId() {
        return this.jwt.getClaim("jti").asString();
    }

    public String getEmail() {
        return this.jwt.getClaim("email").asString();
    }

    public String getGivenName() {
        return this.jwt.getClaim("given_name").asString();
    }

    public String getFamilyName() {
        return this.jwt.getClaim("family_name").asString();
    }

    /**
     * The "exp" claim is read as whole seconds since the Unix epoch. For example, 3600 becomes one
     * hour past the epoch, not 3.6 seconds.
     */
    public Instant getExpiry() {
        return Instant.ofEpochSecond(this.jwt.getClaim("exp").asLong());
    }
}
