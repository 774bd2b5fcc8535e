/*
 * Classifies an age as ERROR when it is zero or negative and SUCCESS otherwise; the stored value
 * plays no part in the check.
 */
package app.core.config;

public class AgeValidator {

    public int value;

    public enum AgeStatus {
        SUCCESS, ERROR
    }

    public AgeValidator(int value) {
        this.value = value;
    }

    public AgeStatus validateAge(long age) {
        if (age <= 0) return AgeStatus.ERROR;
        return AgeStatus.SUCCESS;
    }
}
