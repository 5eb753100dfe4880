package zero.test.filters;

import org.junit.runner.Description;
import org.junit.runner.manipulation.Filter;

/**
 * A filter by the name of a test class or PHPT suite. A test runs when the class (or suite) that
 * its description names in parentheses ("method(a.b.Class)") is accepted; a description without
 * them (a class that could not be run) is that name itself. A suite runs when it is accepted by
 * its name or holds a test that runs.
 */
public abstract class TestFilter extends Filter {

    /**
     * @return whether the tests of the class or PHPT suite named so run
     */
    protected abstract boolean accepts(String className);

    @Override
    public boolean shouldRun(Description description) {
        String name = description.getDisplayName();
        if (description.isTest()) {
            int open = name.lastIndexOf('(');
            return accepts((open >= 0 && name.endsWith(")")) ? name.substring(open + 1, name.length() - 1) : name);
        }
        if (accepts(name)) {
            return true;
        }
        for (Description child : description.getChildren()) {
            if (shouldRun(child)) {
                return true;
            }
        }
        return false;
    }
}
