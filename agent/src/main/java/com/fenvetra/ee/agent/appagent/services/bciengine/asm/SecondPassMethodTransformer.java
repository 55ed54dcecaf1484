/*
 * Lets a second-pass method transformer receive the parameter array index and the transformation
 * info array.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;

public interface SecondPassMethodTransformer {
    public void setParamArrayIndex(int paramArrayIndex);

    public void setTransformationInfo(TransformationInfo[] transformationInfoArray);
}
