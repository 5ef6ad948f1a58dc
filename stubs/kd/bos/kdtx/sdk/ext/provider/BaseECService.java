// Stand-in for the host platform: the base of a compensable transaction step.
package kd.bos.kdtx.sdk.ext.provider;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class BaseECService {

    /** The transaction framework's entry: runs the step. */
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        return doExecute(param, lastReturn);
    }

    protected abstract DtxResponse doExecute(Object param, Object lastReturn) throws Exception;
}
