package com.cisco.mtagent.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.instrumentation.SpecializedInstrumentationHelper;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.reflection.ReflectionUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SpecializedInstrumentationTest {

	@Test
	void exceptionCallbacksFollowTheirFilters() {
		SpecializedInstrumentation si = new SpecializedInstrumentation(
				new SpecializedInstrumentationHelper(new ReflectionUtils(), Controller.getController(), Logger.getLogger()),
				Controller.getController(), Logger.getLogger());
		List<String> calls = new ArrayList<>();
		si.registerExceptionCallback((e, stack, thread) -> calls.add("io:" + e.getMessage()), "io", new String[] {"java.io.IOException"}, new String[] {"*"});
		si.registerExceptionCallback((e, stack, thread) -> calls.add("any:" + e.getMessage()), "any", new String[] {"*"}, null);
		si.registerExceptionCallback((e, stack, thread) -> calls.add("stack:" + e.getMessage()), "stack", null, new String[] {"NoSuchFrame.method"});

		// a subclass of IOException matches the IOException filter; the stack filter matches no frame
		assertEquals(2, si.dispatchException(new FileNotFoundException("f")));
		assertEquals(1, si.dispatchException(new IllegalStateException("s")));
		assertEquals(List.of("io:f", "any:f", "any:s"), calls);
		assertTrue(si.getExceptionCallbackCount() == 3);
	}
}
