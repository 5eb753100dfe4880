package zero.test.filters;

import java.util.List;

/**
 * Runs the classes (and PHPT suites) named in a list, by their whole or their simple name.
 */
public class ClassListTestFilter extends TestFilter {
    private final List<String> classNames;

    public ClassListTestFilter(List<String> classNames) {
        this.classNames = classNames;
    }

    @Override
    protected boolean accepts(String className) {
        return classNames.contains(className) || classNames.contains(className.substring(className.lastIndexOf('.') + 1));
    }

    @Override
    public String describe() {
        return "classes " + classNames;
    }
}
