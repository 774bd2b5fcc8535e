package app.core.config;

/**
 * Network operator codes, looked up on first use
 */
public class NetworkOperatorInfo {
    /**
     * Network operator code
     */
    public String networkOperator;
    /**
     * SIM operator code
     */
    public String simOperator;
}
