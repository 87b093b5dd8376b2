/*
 * Stage subtype exported as planFragment, with its definitions flattened into the enclosing stage.
 */
package com.jalvibex.core.cmmn.model;

import org.flowable.cmmn.model.Stage;

public class ExpandedPlanFragment extends Stage {

}
