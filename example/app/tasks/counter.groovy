// zero counter: counts its runs in /app/counter, which is kept under .zero/private between runs
import static zero.core.context.GlobalContext.zget
import static zero.core.context.GlobalContext.zput

def onCliTask() {
    Long previous = zget('/app/counter', 0L)
    println "Previous count: ${previous}"
    zput('/app/counter', previous + 1)
}
