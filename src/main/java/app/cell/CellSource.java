/*
 * Empty marker interface that declares no methods; CellInfoReader implements it.
 */
package app.cell;

public interface CellSource {

}
