/*
 * Offers one expression bean, flowApp, which gives access to the app's variables, but only for app
 * models whose palette category is an enterprise category. Every other model gets an empty list.
 */
package com.jalvibex.design.engine.impl.expression;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.expression.BeanDefinitionProvider;
import com.jalvibex.design.engine.api.expression.BeanInfo;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.util.PaletteUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AppScopedBeanDefinitionProvider implements BeanDefinitionProvider {

    @Override
    public List<BeanInfo> getBeanInfos(Model model) {
        // Non-app models are turned away first, so the palette check only ever sees app models.
        if (!ModelType.app.matches(model)) {
            return Collections.emptyList();
        }

        if (PaletteUtil.isEnterprisePaletteCategory(model.getPaletteDefinitionCategory())) {
            BeanInfo appBean = new BeanInfo();
            appBean.setName("flowApp");
            appBean.setLabel("Access to the app variables");
            // The bean points back at this app through its key and the app model type. Its scope
            // types are set to bpmn and cmmn.
            appBean.setReferenceScopeKey(model.getKey());
            appBean.setReferenceScopeType(ModelType.app);
            appBean.setScopeTypes(Arrays.asList("bpmn", "cmmn"));
            return Collections.singletonList(appBean);
        }
        
        return Collections.emptyList();
    }
}
