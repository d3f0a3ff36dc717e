/*
 * Questions about a node's licence: which kinds it is, and the licensee's name.
 */
package org.galdevo.licensetool;

public interface LicenseApi {
    boolean isEnterprise();
    boolean isPro();
    boolean isAnyKindOfTrial();
    boolean isAWSMarketplace();
    String licensee();
}
