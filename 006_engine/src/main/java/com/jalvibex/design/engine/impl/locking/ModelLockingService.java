/*
 * Contract for deciding whether model locking applies to a given model.
 */
package com.jalvibex.design.engine.impl.locking;

import com.jalvibex.design.engine.api.runtime.Model;

public interface ModelLockingService {

    boolean isModelLockingEnabled(Model model);

}
