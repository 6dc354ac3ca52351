/*
 * Collects the parts of a component through chained setters, then builds an AdComponent from them
 * plus new signals, reporting, events and tasks modules. The module and dependency pass through
 * requireSet in build before the component is made. The request and signal sources are not checked
 * and are passed through even when null.
 */
package ads.metadata;

public final class ComponentBuilder implements ModuleComponentBuilder {
    public final ParentComponent component;
    public AdModule module;
    public AdDependency dependency;
    public SignalSource signalSource;
    public RequestSource requestSource;

    public ComponentBuilder(ParentComponent component, BuilderMarker marker) {
        this.component = component;
    }

    @Override
    public final SourceComponentBuilder setSignalSource(SignalSource signalSource) {
        this.signalSource = signalSource;
        return this;
    }

    @Override
    public final ModuleComponentBuilder setModule(AdModule module) {
        this.module = module;
        return this;
    }

    @Override
    public final ModuleComponentBuilder setDependency(AdDependency dependency) {
        this.dependency = dependency;
        return this;
    }

    @Override
    public final SourceComponentBuilder setRequestSource(RequestSource requestSource) {
        this.requestSource = requestSource;
        return this;
    }

    @Override
    public final Object build() {
        BuilderChecks.requireSet(this.module, AdModule.class);
        BuilderChecks.requireSet(this.dependency, AdDependency.class);
        // Each build call creates its own set of the four module objects; the stored module,
        // dependency and sources are passed as they are.
        return new AdComponent(this.component, new SignalsModule(), new ReportingModule(), new EventsModule(), new TasksModule(), this.module, this.dependency, null, this.requestSource, this.signalSource, null);
    }
}
