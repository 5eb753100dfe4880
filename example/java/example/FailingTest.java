package example;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Fails on purpose, to show how "zero test" reports a failure (exit code 1). */
public class FailingTest {
    @Test
    public void failsOnPurpose() {
        assertEquals("one plus one", 3, 1 + 1);
    }
}
