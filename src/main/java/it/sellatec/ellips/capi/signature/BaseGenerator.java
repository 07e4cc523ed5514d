package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.core.CapiException;

/**
 * Base of the generators driven by one options object: generate validates the options, keeps
 * them for the run and then produces the result.
 */
public abstract class BaseGenerator<T> {

    /** Options of the current run, set by generate before doGenerate is called. */
    protected T options;

    public void generate(T options) throws CapiException {
        validateOptions(options);
        this.options = options;
        doGenerate();
    }

    /**
     * Rejects unusable options with a CapiException, code 1001.
     */
    public abstract void validateOptions(T options) throws CapiException;

    protected abstract void doGenerate() throws CapiException;
}
