// Stand-in for the shared supply-chain library: e-commerce platforms.
package kd.scm.common.ecapi.enums;

public enum EcPlatformEnum {

    ECPLATFORM_SELF("1");

    private final String val;

    EcPlatformEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
