/*
 * Builds the flow subsystem's managers and parsers. Configuration entries in the global context
 * pick the FlowContextManager class and the parser class for each name, and the other managers are
 * fixed implementations. Classes named in configuration are loaded by name and created through
 * their no-argument constructors.
 */
package zero.assemble.flow.manager.impl;

import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.manager.FlowContextManager;
import zero.assemble.flow.manager.FlowFactory;
import zero.assemble.flow.manager.FlowManager;
import zero.assemble.flow.manager.FlowTemplateManager;
import zero.assemble.flow.manager.Parser;
import zero.assemble.flow.manager.TimeoutManager;
import zero.core.context.GlobalContext;

public class FlowFactoryImpl extends FlowFactory {

    @Override
    public FlowContextManager createFlowContextManager() {
        // When "/config/assemble/flow/flowContextManager" names a class, it is loaded and
        // instantiated, and any failure, including a failed cast, becomes a FlowException. With no
        // entry, the global-context-backed default manager is used.
        String className = (String) GlobalContext
                .zget("/config/assemble/flow/flowContextManager");
        if (className != null) {
            try {
                Class<?> clazz = Class.forName(className);
                return (FlowContextManager) clazz.newInstance();
            } catch (Exception e) {
                throw new FlowException(
                        "Can not create FlowContextManager" , e);
            }
        } else {
            return new DefaultFlowContextManager();
        }
    }

    @Override
    public FlowManager createFlowManager() {
        return new FlowManager();
    }

    @Override
    public Parser findParser(String name) {
        // The key joins the name after a "#", so the name "xml" reads
        // "/config/assemble/flow/parser#xml". A missing entry throws, so this never returns null
        // for an unknown name.
        String parserClassName = (String) GlobalContext.zget("/config/assemble/flow/parser#" + name);

        if (parserClassName != null) {
            try {
                return createParser(parserClassName);
            } catch (Exception e) {
                throw new FlowException("Can not get parser instance for " + name, e);
            }
        } else {
            throw new FlowException("have not found parser for " + name);
        }
    }

    /**
     * Returns null for a null class name. findParser only calls it after checking for null, so
     * from there the result is always a new instance.
     */
    protected Parser createParser(String parserClazz) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        Parser parser = null;
        if (parserClazz != null) {
            Class<?> parserClass = Class.forName(parserClazz);
            parser = (Parser) parserClass.newInstance();
        }

        return parser;
    }

    @Override
    public FlowTemplateManager createFlowTemplateManager() {
        return new FlowTemplateManagerImpl();
    }

    @Override
    public TimeoutManager createTimeoutManager() {
        return new TimeoutManagerImpl();
    }

}
