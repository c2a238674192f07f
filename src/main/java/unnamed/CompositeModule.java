/*
 * Base for modules that own sub-modules. clearState nulls the first subModuleCount entries of
 * subModules, drops the array, then calls the subclass's clear hook for its own state.
 */
package unnamed;

public abstract class CompositeModule extends BaseModule {
    protected BaseModule[] subModules;
    protected int subModuleCount;
    protected int itemIndex;

    public CompositeModule(CompositeModule owner, int id, int[] args) {
        super(owner, id, args);
    }

    protected final void clearState() {
        if (this.subModules != null) {
            for (int i = 0; i < this.subModuleCount; i++) {
                this.subModules[i] = null;
            }
            this.subModules = null;
        }
        this.clear();
    }

    protected abstract void clear();
}
