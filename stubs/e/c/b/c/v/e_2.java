package e.c.b.c.v;

/**
 * Stand-in: the execution types that ContextSdkController sends to the second runtime's service.
 */
public enum e_2 {
    ENABLE_SDK,
    DISABLE_SDK
}
