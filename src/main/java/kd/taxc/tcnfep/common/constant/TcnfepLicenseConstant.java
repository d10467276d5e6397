/*
 * Holds a constant true license flag and a static accessor that returns it.
 */
package kd.taxc.tcnfep.common.constant;

/**
 * @Description：license检查常量
 */
public class TcnfepLicenseConstant {

    public static final boolean TCNFEP_LICENSE = true;

    public static boolean isCheckoutLicense(){
        return TCNFEP_LICENSE;
    }
}
