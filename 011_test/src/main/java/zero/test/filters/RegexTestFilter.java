/*
 * Compiles each expression once, when the filter is built, then tries a class name against the
 * patterns in list order and stops at the first match.
 */
package zero.test.filters;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Runs the classes whose whole name matches one of a list of regular expressions.
 */
public class RegexTestFilter extends TestFilter {
    private final List<Pattern> patterns = new ArrayList<Pattern>();

    public RegexTestFilter(List<String> regexes) {
        for (String regex : regexes) {
            patterns.add(Pattern.compile(regex));
        }
    }

    @Override
    protected boolean accepts(String className) {
        for (Pattern pattern : patterns) {
            // matches() needs the whole name to match, so "Foo.*" rejects "a.FooTest"; an empty
            // list accepts nothing.
            if (pattern.matcher(className).matches()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String describe() {
        return "classes matching " + patterns;
    }
}
