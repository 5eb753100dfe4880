// zero flowdb create: creates the table of the database flow store (data source assemble_flow_db)
//   from the DDL that the flow module ships
// zero flowdb list [STATE...]: prints the ids of the stored instances in these states (all without)
import zero.assemble.flow.core.FlowState
import zero.assemble.flow.manager.FlowContextManager
import zero.data.Manager

def onCliTask() {
    if (args && args[0] == "create") {
        Manager.create("assemble_flow_db").update(Manager.getResource("/zero/assemble/flow/manager/impl/flow_instances.sql").text)
    } else {
        def states = args.drop(1).collect { FlowState.valueOf(it) } as FlowState[]
        FlowContextManager.instance.findInstancesByState(states).each { println "${it} ${FlowContextManager.instance.getFlowState(it)}" }
    }
}
