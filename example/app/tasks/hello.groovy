// zero hello [args]: prints a greeting from the configuration and logs a line
import static zero.core.context.GlobalContext.zget

def onCliTask() {
    println "${zget('/config/example/greeting')}, task ${task}, arguments ${args}"
    log.INFO { "hello ran" }
    log.FINE { "a debug line, shown with -d or -v" }
}
