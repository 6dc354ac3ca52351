/*
 * A protobuf-lite style message of metrics results: a duration, a nested counters message,
 * success, failure and retry counts, and a code that starts at 1000. Its default instance is
 * registered at class load, and dynamicMethod serves it by an offset method code.
 */
package ads.metadata;

public final class MetricsStats extends ProtoMessage implements ProtoMessageOrBuilder {
    private static final MetricsStats DEFAULT_INSTANCE;
    private long durationMs;
    private Counters counters;
    private int bitField0;
    private int successCount;
    private int failureCount;
    private int retryCount;
    /**
     * A nonzero default, so a new instance reads 1000 here until set.
     */
    private int code = 1000;

    static {
        MetricsStats metricsStats = new MetricsStats();
        DEFAULT_INSTANCE = metricsStats;
        ProtoMessage.registerDefaultInstance(MetricsStats.class, metricsStats);
    }

    @Override
    public final Object dynamicMethod(int method, Object argument, Object secondArgument) {
        // Code 1 returns 1, 3 the schema info, 4 a new instance, 5 a builder, 6 the default
        // instance; any other code returns null.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                return null;
            case 2:
                Object[] objects = {"", "", CodeVerifier.INSTANCE, "", "", "", "", ""};
                return ProtoMessage.newMessageInfo(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new MetricsStats();
            case 4:
                return new MetricsStatsBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
        }
    }

    public static MetricsStats getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
