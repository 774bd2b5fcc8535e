/*
 * Empty interface with no methods, which SpeedTestHandler implements.
 */
package app.location;

public interface HandlerContract {

}
