/*
 * Heap count interceptor for AHeapCounter.Mode.FAST. HeapCountRuleApplier binds an instance at
 * construction and picks this class for java.lang.Object's no-arg constructor when the counter's
 * mode is FAST. The parent class passes parameters to onMethodBegin only when inlining is off,
 * never calls onMethodEnd, and accepts every transformation. This class adds its registry id,
 * name, description and a FAST-mode inline transformer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.heapcount;

import com.fenvetra.ee.agent.appagent.boot.heapcount.AHeapCounter;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.ASMConsumerFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.IInlineTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager;

public class FastHeapCountInterceptor extends AHeapCountInterceptor {

    /**
     * Ordinal of this class's constant in FastInterceptorClassRegistry.Id, so the id follows that
     * enum's declaration order.
     */
    private static final int id = FastInterceptorClassRegistry.Id.FastHeapCountInterceptor.ordinal();
    
    private static final String NAME = "com.fenvetra.FastHeapCountInterceptor";
    
    private static final String DESCRIPTION = "heap.count FastHeapCountInterceptor";
    
    public FastHeapCountInterceptor(InlineTemplateManager inlineTemplateManager) {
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
        // The FAST mode argument is the only difference from the slow and trace variants'
        // transformers.
        return ASMConsumerFactory.createHeapCountTransformer(this, AHeapCounter.Mode.FAST, this.inlineTemplateManager);
    }

}
