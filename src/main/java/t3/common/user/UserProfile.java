package t3.common.user;

/**
 * Who is signed in; {@link #EMPTY} when nobody is.
 */
public interface UserProfile {

    UserProfile EMPTY = new UserProfile() {
    };
}
