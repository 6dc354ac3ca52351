/*
 * Defines a protobuf-lite style message of metrics settings: a nested limits message, presence
 * bits in bitField0, and integer counts, rates, sizes and timings. The default instance is
 * registered at class load, and dynamicMethod uses it to serve schema info, new instances,
 * builders and the default instance by method code.
 */
package ads.metadata;

public final class MetricsConfig extends ProtoMessage implements ProtoMessageOrBuilder {
    private static final MetricsConfig DEFAULT_INSTANCE;
    private Limits limits;
    private int bitField0;
    /**
     * Both codes start at 1000 instead of zero, so a new instance reads 1000 for them until they
     * are set.
     */
    private int code = 1000;
    private int fallbackCode = 1000;
    private int sampleRate;
    private int batchSize;
    private int flushIntervalMs;
    private int maxQueueSize;
    private int retryCount;
    private int retryDelayMs;
    private int timeoutMs;
    private int maxEvents;

    static {
        MetricsConfig metricsConfig = new MetricsConfig();
        DEFAULT_INSTANCE = metricsConfig;
        ProtoMessage.registerDefaultInstance(MetricsConfig.class, metricsConfig);
    }

    @Override
    public final Object dynamicMethod(int method, Object argument, Object secondArgument) {
        // Codes are offset by one: 1 returns 1, 3 the schema info, 4 a new instance, 5 a builder,
        // 6 the default instance; 2 and any other code return null.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                return null;
            case 2:
                Object[] objects = {"", "", CodeVerifier.INSTANCE, "", CodeVerifier.INSTANCE, "", "", "", "", "", "", "", "", ""};
                return ProtoMessage.newMessageInfo(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new MetricsConfig();
            case 4:
                return new MetricsConfigBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
        }
    }

    public static MetricsConfig getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
