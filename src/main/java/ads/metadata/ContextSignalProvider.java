/*
 * Factory that creates a new DeviceSignals on each get call, from an app context and version info
 * taken from two providers. Both providers are cast to concrete types, so any other kind throws
 * ClassCastException.
 */
package ads.metadata;

import android.content.Context;

import com.google.android.gms.internal.ads.zzcgv;

public final class ContextSignalProvider implements InstanceFactory {
    public final InstanceProvider contextProvider;
    public final InstanceProvider signalProvider;

    public ContextSignalProvider(InstanceProvider contextProvider, InstanceProvider signalProvider) {
        this.contextProvider = contextProvider;
        this.signalProvider = signalProvider;
    }

    @Override
    public final DeviceSignals get() {
        Context context = ((AppContextProvider) this.contextProvider).provide();
        zzcgv versionInfo = ((VersionInfoProvider) this.signalProvider).provide();
        return new DeviceSignals(context, versionInfo);
    }
}
