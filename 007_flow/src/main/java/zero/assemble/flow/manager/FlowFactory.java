package zero.assemble.flow.manager;

import zero.assemble.flow.manager.impl.FlowFactoryImpl;

/**
 * Makes the parts of the flow engine.
 */
public abstract class FlowFactory {
	private static FlowFactory instance;

	public static synchronized FlowFactory getInstance() {
		if (instance == null) {
			instance = new FlowFactoryImpl();
		}
		return instance;
	}

	public abstract FlowContextManager createFlowContextManager();

	public abstract FlowManager createFlowManager();

	/**
	 * @param name the parser's name, the extension of the flow files it reads ("flow")
	 */
	public abstract Parser findParser(String name);

	public abstract FlowTemplateManager createFlowTemplateManager();

	public abstract TimeoutManager createTimeoutManager();
}
