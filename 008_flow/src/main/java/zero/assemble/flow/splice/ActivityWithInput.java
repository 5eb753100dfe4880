package zero.assemble.flow.splice;

import java.util.List;

/**
 * An activity that takes inputs (the input elements of its XML).
 */
public interface ActivityWithInput {
	List<Input> getInputs();

	void addInput(Input input);
}
