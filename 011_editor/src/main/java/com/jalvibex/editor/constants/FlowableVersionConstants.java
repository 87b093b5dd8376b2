/*
 * Names the known design versions as strings, along with a marker for an unknown one.
 */
package com.jalvibex.editor.constants;

public interface FlowableVersionConstants {

    // Historic versions
    String DESIGN_VERSION_UNKNOWN = "unknown";
    String DESIGN_VERSION_3_17 = "3.17.0";
    String DESIGN_VERSION_2025_1 = "2025.1.0";

    /**
     * This aliases the newest listed version, so changing it changes the answer for every user of
     * LATEST.
     */
    String DESIGN_VERSION_LATEST = DESIGN_VERSION_2025_1;
    
}
