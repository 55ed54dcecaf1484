package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.jasper;

import com.fenvetra.asm.org.objectweb.asm.MethodVisitor;
import com.fenvetra.asm.org.objectweb.asm.Opcodes;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.EUMMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.IMethodCodeTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.instrumentation.Instruction;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.instrumentation.InstructionsHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config.EUMJspParseConfig;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;

import java.util.List;
import java.util.Locale;

/**
 * Injects the end-user monitoring script into pages of JSPs compiled by Jasper. Jasper writes the
 * page's static text with out.write("...") calls in _jspService; when such a call writes a
 * constant containing the page's head tag (or its closing body tag), the call is replaced by a
 * call through the boot bridge (EUMMethodInterceptorDelegatorBoot) to this parser as injector,
 * which writes the same text with the header script after the head tag (or the footer script
 * before the closing body tag). Each is injected once per response, and only while a monitored
 * request is in progress; otherwise the text is written unchanged.
 */
public class JasperJspParser extends InstructionsHandler<MethodVisitor> implements EUMMethodInterceptorDelegatorBoot.Injector {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.eum.JasperJspParser");

    static final String[] JSP_WRITER_CLASSES = {"javax/servlet/jsp/JspWriter", "jakarta/servlet/jsp/JspWriter"};
    static final String WRITE_METHOD = "write";
    static final String WRITE_STRING_DESC = "(Ljava/lang/String;)V";

    static final String BRIDGE_CLASS = EUMMethodInterceptorDelegatorBoot.class.getName().replace('.', '/');
    static final String HEADER_BRIDGE_METHOD = "safeParseAndInjectHeaderJS";
    static final String FOOTER_BRIDGE_METHOD = "safeParseAndInjectFooterJS";
    static final String BRIDGE_DESC = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Object;I)V";

    private boolean headerReplaced;
    private boolean footerReplaced;
    private Integer injectorId;

    public boolean require(String instructionKind) {
        return VISIT_LDC_INSN.equals(instructionKind) || VISIT_METHOD_INSN.equals(instructionKind);
    }

    public boolean isInjected() {
        return headerReplaced || footerReplaced;
    }

    /**
     * Replaces out.write(constant) when the constant holds the head tag (first one only) or the
     * closing body tag (first one only). The writer and the text are already on the stack; the
     * instance and this parser's injector id are pushed and the bridge takes all four.
     */
    public boolean visitMethodInsn(int opcode, String owner, String name, String desc,
                                   IMethodCodeTransformer mv, List<Instruction> instructions) {
        if (opcode != Opcodes.INVOKEVIRTUAL || !isJspWriter(owner) || !WRITE_METHOD.equals(name)
                || !WRITE_STRING_DESC.equals(desc)) {
            return false;
        }
        String text = precedingStringConstant(instructions);
        if (text == null) {
            return false;
        }
        String bridgeMethod;
        // The header is tested first, so a constant holding both tags gets only the header bridge;
        // the footer then waits for a later write.
        if (!headerReplaced && headerInsertPosition(text) >= 0) {
            bridgeMethod = HEADER_BRIDGE_METHOD;
        } else if (!footerReplaced && footerInsertPosition(text) >= 0) {
            bridgeMethod = FOOTER_BRIDGE_METHOD;
        } else {
            return false;
        }
        Integer id = getInjectorId();
        if (id == null) {
            // the boot bridge is not set up; leave the page alone
            return false;
        }
        // With the writer and text already on the stack, this pushes slot 0 and then the id,
        // matching BRIDGE_DESC (Object, String, Object, int) in that order.
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitLdcInsn(id);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE_CLASS, bridgeMethod, BRIDGE_DESC);
        mv.logCodeInterceptor(bridgeMethod);
        // The flags are set only after the call has been emitted, so a write skipped for lack of
        // an id leaves the next match eligible.
        if (HEADER_BRIDGE_METHOD.equals(bridgeMethod)) {
            headerReplaced = true;
        } else {
            footerReplaced = true;
        }
        return true;
    }

    private Integer getInjectorId() {
        if (injectorId == null) {
            // If register does not return an Integer, injectorId stays null and registration is
            // tried again on the next matching write.
            Object id = EUMMethodInterceptorDelegatorBoot.register(this);
            if (id instanceof Integer) {
                injectorId = (Integer) id;
            }
        }
        return injectorId;
    }

    static boolean isJspWriter(String owner) {
        for (String writer : JSP_WRITER_CLASSES) {
            if (writer.equals(owner)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The string pushed right before the call (the instruction before the call itself), or null.
     */
    static String precedingStringConstant(List<Instruction> instructions) {
        if (instructions == null || instructions.size() < 2) {
            return null;
        }
        // The last entry is the write call itself, so the constant must be the entry just before
        // it.
        Instruction previous = instructions.get(instructions.size() - 2);
        if (!VISIT_LDC_INSN.equals(previous.getMethod())) {
            return null;
        }
        Object[] vars = previous.getVars();
        return vars != null && vars.length > 0 && vars[0] instanceof String ? (String) vars[0] : null;
    }

    /**
     * The index just after the '>' that ends the head start tag ("<head>" or "<head ...>", any
     * case, not "<header"), or -1.
     */
    static int headerInsertPosition(String text) {
        // The fixed locale keeps the tag letters' case mapping independent of the JVM default
        // locale.
        String lower = text.toLowerCase(Locale.ENGLISH);
        int from = 0;
        while (true) {
            int start = lower.indexOf("<head", from);
            if (start < 0) {
                return -1;
            }
            int after = start + 5;
            // Example: "<header><head lang=x>" rejects index 0 ('e' follows), then finds index 8
            // with a space after, and returns 21, the index after the '>' at 20.
            if (after < lower.length()) {
                char c = lower.charAt(after);
                if (c == '>' || Character.isWhitespace(c)) {
                    int end = lower.indexOf('>', after);
                    return end < 0 ? -1 : end + 1;
                }
            }
            from = after;
        }
    }

    /**
     * The index of the closing body tag ("</body", any case), or -1.
     */
    static int footerInsertPosition(String text) {
        return text.toLowerCase(Locale.ENGLISH).indexOf("</body");
    }

    // Injector: called through the boot bridge while the JSP writes the replaced text.

    public void injectHeader(Object writer, byte[] bytes, String encodingOrText, Object invokedClassInstance) {
        String text = encodingOrText;
        IEndUserDataContext eumContext = currentEUMContext();
        String output = text;
        int pos = text == null ? -1 : headerInsertPosition(text);
        if (pos >= 0 && eumContext != null && eumContext.isInClientRequest() && !eumContext.hasInjectedHeader()) {
            try {
                output = text.substring(0, pos) + eumContext.generateHeader() + text.substring(pos);
            } catch (RuntimeException e) {
                logger.debug("Unable to generate the end user monitoring header", e);
                output = text;
            }
        }
        // The reference comparison is true only when the script was added, which also means
        // eumContext is non-null. The context is notified only after a successful write.
        if (write(writer, output, text) && output != text) {
            eumContext.notifyInjectedHeader();
        }
    }

    public void injectFooter(Object writer, byte[] bytes, String encodingOrText, Object invokedClassInstance) {
        String text = encodingOrText;
        IEndUserDataContext eumContext = currentEUMContext();
        String output = text;
        int pos = text == null ? -1 : footerInsertPosition(text);
        if (pos >= 0 && eumContext != null && eumContext.isInClientRequest() && !eumContext.hasInjectedFooter()) {
            try {
                // This is called before the footer is generated, so it has already run even when
                // generateFooter throws.
                eumContext.notifyAboutToInjectFooter();
                StringBuilder footer = eumContext.generateFooter(new StringBuilder());
                output = text.substring(0, pos) + footer + text.substring(pos);
            } catch (RuntimeException e) {
                logger.debug("Unable to generate the end user monitoring footer", e);
                output = text;
            }
        }
        if (write(writer, output, text) && output != text) {
            eumContext.notifyInjectedFooter();
        }
    }

    private static IEndUserDataContext currentEUMContext() {
        try {
            return TransactionMonitoringService.getTransactionMonitor().getEUMContext();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Writes output; if that fails, the page's own text is written instead so the page is not
     * cut. Returns whether output was written.
     */
    private static boolean write(Object writer, String output, String original) {
        if (writer == null || output == null) {
            return false;
        }
        try {
            EUMJspParseConfig.writeJasperStyleString(writer, WRITE_METHOD, output);
            return true;
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Error writing the page with the end user monitoring script", e);
            }
            // The fallback runs only when the script had been added; retrying the same string
            // would not help.
            if (output != original && original != null) {
                try {
                    EUMJspParseConfig.writeJasperStyleString(writer, WRITE_METHOD, original);
                } catch (ReflectionException e2) {
                    logger.warn("Error writing the page text", e2);
                }
            }
            return false;
        }
    }
}
