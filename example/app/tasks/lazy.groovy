// zero lazy: stores a DeferredInitCommand, whose first read is filled by app/handlers/fill.groovy
import static zero.core.context.GlobalContext.zget
import static zero.core.context.GlobalContext.zput
import zero.core.context.types.commands.DeferredInitCommand

def onCliTask() {
    zput('/tmp/greeting', new DeferredInitCommand())
    println "First read: ${zget('/tmp/greeting')}"
    println "Second read: ${zget('/tmp/greeting')}"
}
