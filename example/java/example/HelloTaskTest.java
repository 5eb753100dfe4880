package example;

import org.junit.Test;

import zero.test.TaskTester;

/** Runs zero tasks as processes in the application (the launcher of ZERO_HOME). */
public class HelloTaskTest extends TaskTester {
    @Test
    public void helloSucceeds() {
        runForSuccessMsg("Hello from the example application, task hello, arguments [a]", "hello a");
    }

    @Test
    public void unknownTaskFails() {
        runForFailure("nosuchtask");
    }
}
