// Stand-in for the shared supply-chain library: where a mall product comes from.
package kd.scm.common.enums;

public enum ProductSourceEnum {

    PRODUCTSOURCE_JD("2");

    private final String val;

    ProductSourceEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
