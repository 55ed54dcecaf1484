/*
 * Pairs a label found in template bytecode with the fresh label that replaces it in the
 * instrumented method. A clone keeps only the template label, so each copy has no replacement
 * until setNewLabel supplies one.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.template;

import com.fenvetra.asm.org.objectweb.asm.Label;
import com.fenvetra.asm.org.objectweb.asm.tree.LabelNode;

public class LabelPlaceHolder
{

	private final Label labelInTemplate;

	private Label newLabel;
	private LabelNode newLabelNode;

	LabelPlaceHolder(Label labelInTemplate)
	{
		this.labelInTemplate = labelInTemplate;
	}

	Label getNewLabel()
	{
		return newLabel;
	}

	LabelNode getNewLabelNode()
	{
		return newLabelNode;
	}

	/**
	 * Also wraps the label in a LabelNode, so tree-based instructions and visitor calls refer to
	 * the same label.
	 */
	void setNewLabel(Label newLabel)
	{
		this.newLabel = newLabel;
		this.newLabelNode = new LabelNode(newLabel);
	}

	Label getLabelInTemplate()
	{
		return labelInTemplate;
	}

	@Override
	public LabelPlaceHolder clone()
	{
		return new LabelPlaceHolder(this.labelInTemplate);
	}
}
