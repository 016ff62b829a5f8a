/*
 * Holds one package-private constant hex string; the class has no behaviour.
 */
package com.valdelix.input;

final class UniTextBuildStamp {
    static final String SOURCES_SHA256 =
        "68c3ddcfa21f8031bf6260c21882820cfb5abbacd109a04ed0be661c26c30de0";

    public UniTextBuildStamp() {}
}
