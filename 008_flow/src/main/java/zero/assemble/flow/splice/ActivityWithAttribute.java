/*
 * Contract for activities that expose named attributes, as a whole map or one at a time.
 */
package zero.assemble.flow.splice;

import java.util.Map;

public interface ActivityWithAttribute
{
  Map<String, Object> getAttributes();
  Object getAttribute(String name);
}
