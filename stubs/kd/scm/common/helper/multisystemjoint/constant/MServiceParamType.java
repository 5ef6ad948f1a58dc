// Stand-in for the shared supply-chain library: how a joint call's parameters are passed.
package kd.scm.common.helper.multisystemjoint.constant;

public enum MServiceParamType {

    GATHERMAP
}
