/*
 * Heap count interceptor for AHeapCounter.Mode.TRACE. HeapCountRuleApplier binds an instance at
 * construction and places it on java.lang.Object's no-arg constructor when the configured state is
 * TRACE. Inline behaviour comes from the parent class. This class supplies its registry id, name,
 * description and a TRACE-mode transformer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.heapcount;

import com.fenvetra.ee.agent.appagent.boot.heapcount.AHeapCounter;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.ASMConsumerFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.IInlineTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager;

/**
 * Counts heap allocations in trace mode.
 * 
 * Injects code into the java.lang.Object default constructor to track allocations.
 */
public class HeapCountTraceInterceptor extends AHeapCountInterceptor {

    /**
     * Ordinal of this class's constant in FastInterceptorClassRegistry.Id, so the id follows that
     * enum's declaration order.
     */
    private static final int id = FastInterceptorClassRegistry.Id.HeapCountTraceInterceptor.ordinal();

    private static final String NAME = "com.fenvetra.HeapCountTraceInterceptor";

    private static final String DESCRIPTION = "heap.count HeapCountTraceInterceptor";


	public HeapCountTraceInterceptor(InlineTemplateManager inlineTemplateManager) {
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
        // Passing Mode.TRACE is what separates this transformer from the fast and slow ones built
        // from the same factory method.
        return ASMConsumerFactory.createHeapCountTransformer(this, AHeapCounter.Mode.TRACE, this.inlineTemplateManager);
    }

}
