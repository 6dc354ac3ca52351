/*
 * Factory that takes AdSignals from a delegate provider on each get and wraps them in a new
 * AdSignalsHolder.
 */
package ads.metadata;

public final class SignalProvider implements InstanceFactory {
    public final InstanceProvider delegate;

    public SignalProvider(InstanceProvider delegate) {
        this.delegate = delegate;
    }

    @Override
    public final AdSignalsHolder get() {
        return wrap((AdSignals) this.delegate.get());
    }

    public static AdSignalsHolder wrap(AdSignals signals) {
        return new AdSignalsHolder(signals);
    }
}
