/*
 * Turns a numeric opcode into a readable label by scanning the constant fields a subclass supplies
 * for one whose Integer value matches, caching each hit in a concurrent map.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.jsp.JspConstants;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AOpcodeToString implements JspConstants, IOpcodeToString {
    protected abstract Field[] getDeclaredFields();

    private final Map<Integer, String> fieldCache = new ConcurrentHashMap<Integer, String>();

    @Override
    public String resolveOpcode(int opcode) {
        // Only successful lookups are cached; unknown opcodes and access errors rescan the fields
        // on every call.
        String cachedValue = fieldCache.get(opcode);
        if (cachedValue != null) {
            return cachedValue;
        }

        Field[] declaredFields = getDeclaredFields();
        for (int i = 0; i < declaredFields.length; i += 1) {
            Field declaredField = declaredFields[i];
            try {
                // Reading with a null target fetches static field values; non-Integer fields are
                // skipped and the first match in array order wins, so a field X holding 7 yields
                // X(7).
                Object fieldValue = declaredField.get(null);
                if (fieldValue instanceof Integer) {
                    int intValue = (Integer)fieldValue;
                    if (intValue == opcode) {
                        String answer = declaredField.getName() + "(" + opcode + ")";

                        fieldCache.put(opcode, answer);

                        return answer;
                    }
                }
            } catch (IllegalAccessException e) {
                return "Error" + e.getMessage() + String.valueOf(opcode);
            }
        }

        // Didn't find a pretty name for the opcode so simply return the number as String
        return String.valueOf(opcode);
    }
}
