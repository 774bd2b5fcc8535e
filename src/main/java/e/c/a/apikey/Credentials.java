/*
 * Empty marker interface, implemented by ApiKeyParser in the shown code.
 */
package e.c.a.apikey;

public interface Credentials {
}
