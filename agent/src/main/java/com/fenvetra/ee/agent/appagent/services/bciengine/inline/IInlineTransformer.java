package com.fenvetra.ee.agent.appagent.services.bciengine.inline;

/**
 * Marker interface for inline transformers.
 *
 */
public interface IInlineTransformer {
    
}
