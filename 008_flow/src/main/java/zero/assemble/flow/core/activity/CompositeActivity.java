package zero.assemble.flow.core.activity;

import java.util.List;

import zero.assemble.flow.core.Activity;

/**
 * An activity made of other activities.
 */
public interface CompositeActivity extends Activity {
	List<Activity> getChildren();

	Activity getChild(String name);

	void add(Activity activity);
}
