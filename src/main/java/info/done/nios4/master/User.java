/*
 * Holds the token and email of the logged-in user; two User objects are equal when both fields
 * match, with null matching null, and hashCode is built from the same two fields.
 */
package info.done.nios4.master;

import java.io.Serializable;
import java.util.Objects;

/** Utente loggato, letto dalla risposta di user_login. */
public class User implements Serializable {
  public String token;
  public String email;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof User)) return false;
    User other = (User) o;
    return Objects.equals(token, other.token) && Objects.equals(email, other.email);
  }

  @Override
  public int hashCode() {
    return Objects.hash(token, email);
  }
}
