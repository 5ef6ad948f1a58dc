// Stand-in for the host platform: a transaction step's response.
package kd.bos.kdtx.common.invoke;

import java.util.HashMap;

public class DtxResponse extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
