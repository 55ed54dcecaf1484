/*
 * Collects the class-level attributes of one class file into a set of ClassAttribute values by
 * letting an ASM ClassReader drive this visitor. extractAttributes starts a fresh set and runs the
 * read. The callbacks for the enclosing method, inner classes, source file and unrecognized
 * attributes each add one entry, and getAllDiscoveredAttributes then hands out a copy.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.attributes;

import com.fenvetra.asm.org.objectweb.asm.Attribute;
import com.fenvetra.asm.org.objectweb.asm.ClassReader;
import com.fenvetra.asm.org.objectweb.asm.ClassVisitor;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.ClassAttribute;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.EnclosingMethodAttribute;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.IClassAttributeExtractor;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.InnerClassAttribute;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.NonStandardClassAttribute;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.SourceAttribute;

import java.util.HashSet;
import java.util.Set;

public class ClassAttributeExtractor extends ClassVisitor
implements IClassAttributeExtractor {
    /**
     * Created by extractAttributes, so that call must come before any visit callback or
     * getAllDiscoveredAttributes; each call discards the results of the previous one.
     */
    private Set<ClassAttribute> allDiscoveredAttributes;
    private final String className;

    public ClassAttributeExtractor(String className) {
        super(0x90000);
        this.className = className;
    }

    @Override
    public void extractAttributes(byte[] classBytes) {
        this.allDiscoveredAttributes = new HashSet<ClassAttribute>();
        ClassReader cr = new ClassReader(classBytes);
        // Reader flags 5 are SKIP_CODE plus SKIP_FRAMES, so method bodies are not parsed; only
        // class-level attributes reach this visitor.
        cr.accept((ClassVisitor) this, 5);
    }

    @Override
    public void visitOuterClass(String owner, String name, String desc) {
        this.allDiscoveredAttributes.add(new EnclosingMethodAttribute(owner, name, desc));
    }

    @Override
    public Set<ClassAttribute> getAllDiscoveredAttributes() {
        // Returns a copy, so callers cannot change the extractor's set, and a later extraction
        // leaves earlier results unchanged.
        return new HashSet<ClassAttribute>(this.allDiscoveredAttributes);
    }

    String getClassName() {
        return this.className;
    }

    /**
     * With no attribute prototypes given to accept, ASM reports each attribute it does not
     * recognize here; only its type name is kept.
     */
    public void visitAttribute(Attribute attr) {
        this.allDiscoveredAttributes.add(new NonStandardClassAttribute(attr.type));
    }

    public void visitInnerClass(String name, String outerName, String innerName, int access) {
        this.allDiscoveredAttributes.add(new InnerClassAttribute(name, outerName, innerName, access));
    }

    public void visitSource(String source, String debug) {
        this.allDiscoveredAttributes.add(new SourceAttribute(source, debug));
    }
}
