/*
 * Holds one instruction record (a method string, an opcode and its operands) and recycles these
 * objects through a small per-thread pool. Callers get instances from newInstruction, which reuses
 * a pooled object when one is available. They hand lists back with release, which refills the pool
 * and empties the list. Because the pool is thread-local, objects released on one thread are
 * reused only on that same thread.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.custom.instrumentation;

import com.fenvetra.ee.agent.appagent.services.bciengine.IOpcodeToString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Instruction {
    /**
     * Per-thread pool capacity; release stops pooling once a thread holds four instances.
     */
    private static final int MAX_CACHE_SIZE = 4;
    /**
     * Opcode held by a new object until reset assigns a real one.
     */
    public static final int NOOPCODE = Integer.MIN_VALUE;
    private String method;
    private int opcode = NOOPCODE;
    private Object[] vars = null;
    // per-thread pool of reusable instances
    private static ThreadLocal<List<Instruction>> localCache = new ThreadLocal<List<Instruction>>(){

        @Override
        protected List<Instruction> initialValue() {
            return new ArrayList<Instruction>(MAX_CACHE_SIZE);
        }
    };

    private Instruction() {
    }

    @Override
    public String toString() {
        return "[" + this.getMethod() + "] [" + IOpcodeToString.INSTANCE.resolveOpcode(this.getOpcode()) + "] " + Arrays.asList(this.getVars()).toString();
    }

    public String getMethod() {
        return this.method;
    }

    public int getOpcode() {
        return this.opcode;
    }

    public Object[] getVars() {
        return this.vars;
    }

    public void reset(String method, int opcode, Object ... vars) {
        this.method = method;
        this.opcode = opcode;
        this.vars = vars;
    }

    public static Instruction newInstruction(String method, int opcode, Object ... vars) {
        Instruction instruction;
        List<Instruction> cache = localCache.get();
        if (!cache.isEmpty()) {
            // Taking from the end means the removal does not shift the rest of the list.
            instruction = cache.remove(cache.size() - 1);
        } else {
            instruction = new Instruction();
        }
        instruction.reset(method, opcode, vars);
        return instruction;
    }

    public static void release(List<Instruction> instructions) {
        List<Instruction> cache = localCache.get();
        // Example: with one instance already pooled and five released, canTake is 3, so three are
        // reset and pooled and the other two leave with the cleared list.
        int canTake = MAX_CACHE_SIZE - cache.size();
        int i = 0;
        while (canTake > 0 && i < instructions.size()) {
            Instruction instruction = instructions.get(i);
            // Calling with no varargs sets vars to a zero-length array, which drops references to
            // the old operands; the opcode becomes 0, not NOOPCODE.
            instruction.reset(null, 0);
            cache.add(instruction);
            --canTake;
            ++i;
        }
        instructions.clear();
    }
}
