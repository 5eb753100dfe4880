package example;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import zero.core.context.GlobalContext;

/** Passes: "zero test" runs in the application, with its configuration loaded. */
public class HelloTest {
    @Test
    public void greetingIsConfigured() {
        assertEquals("Hello from the example application", GlobalContext.zget("/config/example/greeting"));
    }
}
