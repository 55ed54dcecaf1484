package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class MissingMethodGeneratorTest
{
    public interface Greeter
    {
        String greet();
    }

    public static class NoGreeter
    {
    }

    @Test
    void missingInterfaceMethodIsDefinedAsThrowingStub() throws Exception
    {
        final String name = NoGreeter.class.getName();
        // The class name goes in with '/' separators. The bytes define greet(), which NoGreeter
        // itself lacks.
        final byte[] classBytes = new MissingMethodGenerator(name.replace('.', '/'), Greeter.class)
            .generateClass(getClass().getClassLoader());
        // A fresh child loader defines the class under NoGreeter's name, since the test's own
        // loader has already loaded the original.
        Class<?> generated = new ClassLoader(getClass().getClassLoader())
        {
            Class<?> define()
            {
                return defineClass(name, classBytes, 0, classBytes.length);
            }
        }.define();

        final Method greet = generated.getDeclaredMethod("greet");
        final Object instance = generated.getDeclaredConstructor().newInstance();
        // Reflection wraps the stub's exception, so the cause is what must be
        // UnsupportedOperationException.
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> greet.invoke(instance));
        assertInstanceOf(UnsupportedOperationException.class, e.getCause());
    }
}
