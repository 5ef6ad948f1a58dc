// Stand-in for the shared supply-chain library: the arguments of a joint call.
package kd.scm.common.helper.multisystemjoint.param;

public class ScMultiParamArgs {
}
