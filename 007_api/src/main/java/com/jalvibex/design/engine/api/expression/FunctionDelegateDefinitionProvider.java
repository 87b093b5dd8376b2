/*
 * Returns the function delegate descriptions that apply to the given model.
 */
package com.jalvibex.design.engine.api.expression;

import com.jalvibex.design.engine.api.runtime.Model;

import java.util.List;

public interface FunctionDelegateDefinitionProvider {

    List<FunctionDelegateInfo> getFunctionDelegateInfos(Model model);

}
