// Stand-in for the host platform: the common transaction step response.
package kd.bos.kdtx.common.invoke;

public class CommonDtxResponse extends DtxResponse {

    private static final long serialVersionUID = 1L;
}
