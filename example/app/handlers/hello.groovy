// GET /hello/{name}[?greeting=...]: a plain-text greeting and a header of its own; name comes
// from the URI template of the handler's condition
import static zero.core.context.GlobalContext.zget
import static zero.core.context.GlobalContext.zput

def onGET() {
    String greeting = zget('/request/params/greeting') ?: zget('/config/example/greeting')
    zput('/request/headers/out/Content-Type', 'text/plain;charset=UTF-8')
    zput('/request/headers/out/X-Example', 'hello')
    zget('/request/writer').println("${greeting}, ${name}")
}
