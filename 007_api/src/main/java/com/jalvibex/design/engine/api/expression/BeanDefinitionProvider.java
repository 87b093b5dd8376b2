package com.jalvibex.design.engine.api.expression;

import com.jalvibex.design.engine.api.runtime.Model;

import java.util.List;

/**
 * Provides all the beans that are allowed to be referenced in expressions or be used inside service tasks based
 * on the model.
 *
 */
public interface BeanDefinitionProvider {

    /**
     * The result depends on the given model, so different models may expose different beans.
     */
    List<BeanInfo> getBeanInfos(Model model);

}
