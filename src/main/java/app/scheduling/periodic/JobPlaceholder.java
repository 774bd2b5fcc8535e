/*
 * An empty class with no fields, constructors or methods.
 */
package app.scheduling.periodic;

public class JobPlaceholder
{
}
