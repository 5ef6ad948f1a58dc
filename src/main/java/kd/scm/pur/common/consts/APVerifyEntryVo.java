/*
 * Holds one accounts-payable verify line: the entity and bill id, the entry pk, the verify
 * relation, a written-off flag and two quantities. The store write-back reads only the entry pk
 * and the quantities. The entity and the flag have no getters, so toString is their only reader.
 */
package kd.scm.pur.common.consts;

import java.math.BigDecimal;

/**
 * 应付核销分录：一行核销数据，按分录主键合并数量
 */
public class APVerifyEntryVo {

    private String entity;
    private Long entityId;
    private Long entryPk;
    private String verifyRelation;
    private boolean iswrittenoffverify;
    /**
     * Both quantities start at zero rather than null, so a line whose quantities were never set
     * shifts a stock row by zero.
     */
    private BigDecimal verifyQty = BigDecimal.ZERO;
    private BigDecimal verifyBaseQty = BigDecimal.ZERO;

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Long getEntryPk() {
        return entryPk;
    }

    public void setEntryPk(Long entryPk) {
        this.entryPk = entryPk;
    }

    public String getVerifyRelation() {
        return verifyRelation;
    }

    public void setVerifyRelation(String verifyRelation) {
        this.verifyRelation = verifyRelation;
    }

    public void setIswrittenoffverify(boolean iswrittenoffverify) {
        this.iswrittenoffverify = iswrittenoffverify;
    }

    public BigDecimal getVerifyQty() {
        return verifyQty;
    }

    public void setVerifyQty(BigDecimal verifyQty) {
        this.verifyQty = verifyQty;
    }

    public BigDecimal getVerifyBaseQty() {
        return verifyBaseQty;
    }

    public void setVerifyBaseQty(BigDecimal verifyBaseQty) {
        this.verifyBaseQty = verifyBaseQty;
    }

    @Override
    public String toString() {
        return "APVerifyEntryVo{entity=" + entity + ", entityId=" + entityId + ", entryPk=" + entryPk
                + ", verifyRelation=" + verifyRelation + ", iswrittenoffverify=" + iswrittenoffverify
                + ", verifyQty=" + verifyQty + ", verifyBaseQty=" + verifyBaseQty + "}";
    }
}
