// GET /visits: counts the visits of this session in the user zone; the first one sets the
// zsessionid cookie, which selects the same session on the next requests
import static zero.core.context.GlobalContext.zget
import static zero.core.context.GlobalContext.zput

def onGET() {
    Number visits = zget('/user/visits', 0)
    zput('/user/visits', visits + 1)
    zput('/request/headers/out/Content-Type', 'text/plain;charset=UTF-8')
    zget('/request/writer').println("Visit ${visits + 1} of session ${zget('/user/zsessionid')}")
}
