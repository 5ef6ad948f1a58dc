/*
 * Declares the verify write-back service: apVerify and apUnVerify take verify rows as maps, and
 * execVerifyData takes them as text together with an isVerify flag.
 */
package kd.scm.pur.service;

import java.util.List;
import java.util.Map;

import kd.bos.exception.KDException;

/**
 * 应付核销数据反写服务接口
 */
public interface IVerifyService {

    void apVerify(List<Map<String, Object>> disposeList) throws KDException;

    void execVerifyData(String disposeList, Boolean isVerify) throws KDException;

    void apUnVerify(List<Map<String, Object>> disposeList) throws KDException;
}
