// Stand-in for the scp app: its entry properties for stock bills, reached through the dispatcher.
package kd.scm.scp.service;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScpTransferEntryProService {

    /** Source entry property to target entry property. */
    public Map<String, String> getStockExtPro() {
        Map<String, String> extPro = new LinkedHashMap<>();
        extPro.put("lot", "lotnumber");
        extPro.put("producedate", "producedate");
        extPro.put("expirydate", "expirydate");
        return extPro;
    }
}
