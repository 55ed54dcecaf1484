/*
 * Matches classes that implement the configured interface anywhere in their hierarchy, but skips
 * any class whose name contains '$'. The constructor converts the StringMatch into boot form for
 * the superclass.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.ImplementsInterfaceDirectlyRuntimeFilter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.dtoconvert.StringMatchConverter;

public class ImplementsCollectionOrMapInterfaceRuntimeFilter extends ImplementsInterfaceDirectlyRuntimeFilter
{
	public ImplementsCollectionOrMapInterfaceRuntimeFilter(StringMatch interfaceName)
	{
		super(StringMatchConverter.convertToStringMatchBoot(interfaceName));
	}


	@Override
	public boolean matchClass(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClass)
	{
		// '$' marks nested and anonymous classes in JVM binary names, so these classes are
		// rejected before the hierarchy is checked.
		if (basicClassInfo.getClassName().contains("$")) return false;

		return super.matchClassWithHierarchy(basicClassInfo, runtimeClass);
	}

}
