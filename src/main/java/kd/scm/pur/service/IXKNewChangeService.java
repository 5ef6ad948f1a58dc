/*
 * Declares one operation that writes a status back for the given bill numbers.
 */
package kd.scm.pur.service;

import java.util.List;

/**
 * 订单确认状态反写服务接口
 */
public interface IXKNewChangeService {

    void writeBackStatus(List<String> billNo);
}
