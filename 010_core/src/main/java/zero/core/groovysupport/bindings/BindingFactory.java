package zero.core.groovysupport.bindings;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;

/**
 * The variables bound to scripts of one extension: those of DefaultBindings, then those of each
 * DefaultBindings class listed in /config/bindings/&lt;extension without the dot&gt;.
 */
public class BindingFactory {

    /**
     * @param ext the scripts' extension, e.g. ".groovy"
     * @return a new map of the variables
     */
    public static Map<String, Object> getVariables(String ext) {
        Map<String, Object> variables = new HashMap<String, Object>();
        new DefaultBindings().addVariables(variables);
        List<String> contributors = GlobalContext.zget("/config/bindings/" + ext.substring(1), Collections.<String>emptyList());
        for (String name : contributors) {
            try {
                ((DefaultBindings) Class.forName(name).getConstructor().newInstance()).addVariables(variables);
            } catch (ReflectiveOperationException x) {
                throw new RuntimeException("Unable to create " + name, x);
            }
        }
        return variables;
    }
}
