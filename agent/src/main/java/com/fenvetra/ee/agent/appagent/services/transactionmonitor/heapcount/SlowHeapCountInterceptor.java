/*
 * Heap count interceptor for AHeapCounter.Mode.SLOW. HeapCountRuleApplier binds an instance at
 * construction and picks this class when the configured state is ON and at least one class name is
 * tracked. Inline behaviour comes from the parent class. This class supplies its registry id,
 * name, description and a SLOW-mode inline transformer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.heapcount;

import com.fenvetra.ee.agent.appagent.boot.heapcount.AHeapCounter;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.ASMConsumerFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.IInlineTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager;

public class SlowHeapCountInterceptor extends AHeapCountInterceptor {

    /**
     * Ordinal of this class's constant in FastInterceptorClassRegistry.Id, so the id follows that
     * enum's declaration order.
     */
    private static final int id = FastInterceptorClassRegistry.Id.SlowHeapCountInterceptor.ordinal();

    private static final String NAME = "com.fenvetra.SlowHeapCountInterceptor";

    private static final String DESCRIPTION = "heap.count SlowHeapCountInterceptor";

    public SlowHeapCountInterceptor(InlineTemplateManager inlineTemplateManager) {
        super(inlineTemplateManager);
    }
    
    /* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.bciengine.AInlineTrackedMethodInterceptor#getInterceptorId()
	 */
	@Override
	public int getInterceptorId() {
		return id;
	}


    /* (non-Javadoc)
     * @see com.fenvetra.ee.agent.appagent.services.bciengine.AInlineTrackedMethodInterceptor#getName()
     */
    @Override
    public String getName() {
        return NAME;
    }

    /* (non-Javadoc)
     * @see com.fenvetra.ee.agent.appagent.services.bciengine.AInlineTrackedMethodInterceptor#getDescription()
     */
    @Override
    public String getDescription() {
        return DESCRIPTION;
    }
    
    /* (non-Javadoc)
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.heapcount.AHeapCountInterceptor#getInlineTransformer()
     */
    @Override
    public IInlineTransformer getInlineTransformer() {
        // Passing Mode.SLOW selects the transformer variant used when specific class names are
        // tracked.
        return ASMConsumerFactory.createHeapCountTransformer(this, AHeapCounter.Mode.SLOW, this.inlineTemplateManager);
    }

}
