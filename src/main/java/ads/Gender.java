/*
 * Lists the gender values UNKNOWN, MALE and FEMALE as a plain enum.
 */
package ads;

public enum Gender {
  UNKNOWN, MALE, FEMALE
}
