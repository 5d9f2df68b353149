/*
 * User profile assembled through a Builder that owns one private instance and writes each setter's
 * value straight into it; build hands out that same instance, so setter calls made after build
 * still change it. Equality and hashing cover all twenty-one fields, so two profiles are equal
 * only when every value matches, maps included. displayName derives a readable label from the name
 * fields, with fallbacks to username and e-mail.
 */
package it.mediaset.lab.sdk;

import androidx.annotation.Nullable;

import java.util.Map;
import java.util.Objects;

/**
 * The signed-in user's profile, as the login kit reads it from the sign-in service.
 */
public final class RTILabUser {
    private String uid;
    private String city;
    private String hometown;
    private String email;
    private String username;
    private String loginProvider;
    private boolean isVerified;
    private boolean isActive;
    private boolean isLockedOut;
    private boolean isRegistered;
    private String firstName;
    private String lastName;
    private String birthDate;
    /**
     * Boxed, so an unknown age stays null rather than becoming zero.
     */
    private Integer age;
    private String gender;
    private String provincia;
    private String photoURL;
    private String profileURL;
    private String thumbnailURL;
    /**
     * Held as the builder received them, with no copy; equality compares them by map contents.
     */
    private Map<String, Object> preferences;
    private Map<String, Object> accountData;

    /**
     * Private, so instances come only from the Builder.
     */
    private RTILabUser() {}

    public static Builder builder() { return new Builder(); }

    /**
     * Null until the builder sets it.
     */
    @Nullable
    public String uid() { return uid; }

    /**
     * False unless the builder set it, as a primitive boolean field starts false.
     */
    public boolean isVerified() { return isVerified; }

    /**
     * First and last name when either is known, else the username, else the e-mail.
     */
    @Nullable
    public String displayName() {
        // Missing parts become empty strings before joining with a space, and trim drops the
        // leftover space: first name "Ada" with no last name gives "Ada", and both null give "",
        // which falls through.
        String name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        if (!name.isEmpty()) return name;
        // Username wins over e-mail; the result is null only when both of these are null too.
        return username != null ? username : email;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RTILabUser)) return false;
        RTILabUser that = (RTILabUser) o;
        // Booleans compare by value and every other field through Objects.equals, so a null on
        // both sides counts as a match.
        return Objects.equals(uid, that.uid)
            && Objects.equals(city, that.city)
            && Objects.equals(hometown, that.hometown)
            && Objects.equals(email, that.email)
            && Objects.equals(username, that.username)
            && Objects.equals(loginProvider, that.loginProvider)
            && isVerified == that.isVerified
            && isActive == that.isActive
            && isLockedOut == that.isLockedOut
            && isRegistered == that.isRegistered
            && Objects.equals(firstName, that.firstName)
            && Objects.equals(lastName, that.lastName)
            && Objects.equals(birthDate, that.birthDate)
            && Objects.equals(age, that.age)
            && Objects.equals(gender, that.gender)
            && Objects.equals(provincia, that.provincia)
            && Objects.equals(photoURL, that.photoURL)
            && Objects.equals(profileURL, that.profileURL)
            && Objects.equals(thumbnailURL, that.thumbnailURL)
            && Objects.equals(preferences, that.preferences)
            && Objects.equals(accountData, that.accountData);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal users always get equal hashes.
        return Objects.hash(uid, city, hometown, email, username, loginProvider, isVerified, isActive, isLockedOut, isRegistered, firstName, lastName, birthDate, age, gender, provincia, photoURL, profileURL, thumbnailURL, preferences, accountData);
    }

    public static final class Builder {
        /**
         * The single instance every setter writes into and build returns.
         */
        private final RTILabUser user = new RTILabUser();

        public Builder uid(String uid) {
            user.uid = uid;
            return this;
        }

        public Builder city(String city) {
            user.city = city;
            return this;
        }

        public Builder hometown(String hometown) {
            user.hometown = hometown;
            return this;
        }

        public Builder email(String email) {
            user.email = email;
            return this;
        }

        public Builder username(String username) {
            user.username = username;
            return this;
        }

        public Builder loginProvider(String loginProvider) {
            user.loginProvider = loginProvider;
            return this;
        }

        public Builder isVerified(boolean isVerified) {
            user.isVerified = isVerified;
            return this;
        }

        public Builder isActive(boolean isActive) {
            user.isActive = isActive;
            return this;
        }

        public Builder isLockedOut(boolean isLockedOut) {
            user.isLockedOut = isLockedOut;
            return this;
        }

        public Builder isRegistered(boolean isRegistered) {
            user.isRegistered = isRegistered;
            return this;
        }

        public Builder firstName(String firstName) {
            user.firstName = firstName;
            return this;
        }

        public Builder lastName(String lastName) {
            user.lastName = lastName;
            return this;
        }

        public Builder birthDate(String birthDate) {
            user.birthDate = birthDate;
            return this;
        }

        public Builder age(Integer age) {
            user.age = age;
            return this;
        }

        public Builder gender(String gender) {
            user.gender = gender;
            return this;
        }

        public Builder provincia(String provincia) {
            user.provincia = provincia;
            return this;
        }

        public Builder photoURL(String photoURL) {
            user.photoURL = photoURL;
            return this;
        }

        public Builder profileURL(String profileURL) {
            user.profileURL = profileURL;
            return this;
        }

        public Builder thumbnailURL(String thumbnailURL) {
            user.thumbnailURL = thumbnailURL;
            return this;
        }

        public Builder preferences(Map<String, Object> preferences) {
            user.preferences = preferences;
            return this;
        }

        public Builder accountData(Map<String, Object> accountData) {
            user.accountData = accountData;
            return this;
        }

        /**
         * Returns the same instance on every call, with no checks, so a user may lack any field,
         * uid included.
         */
        public RTILabUser build() { return user; }
    }
}
