// Stand-in for the host platform: the organisation tree, reduced to its root.
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {

    private static final long ROOT_ORG_ID = 100000L;

    public static long getRootOrgId() {
        return ROOT_ORG_ID;
    }
}
