/*
 * Schedule subclass that adds nothing; only its type sets it apart.
 */
package app.schedule;

public class DefaultSchedule extends Schedule {

}
