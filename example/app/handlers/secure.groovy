// Who may open a task of public/review.flow (/review.flow/<id>/<task>): the flow module's "authorize" handler
// allows the task's assignee only. This example takes the user name of HTTP basic authentication
// (curl -u bob@example.org:) without checking any password; a real application authenticates.
import static zero.core.context.GlobalContext.zget
import static zero.core.context.GlobalContext.zput
import zero.core.events.EventEngine

def onSecure() {
    String auth = zget('/request/headers/in/Authorization')
    if (auth?.startsWith('Basic ')) {
        zput('/request/subject/remoteUser', new String(auth.substring(6).decodeBase64(), 'UTF-8').split(':')[0])
    }
    if (EventEngine.fire('authorize', [:]).isAuthorized != true) {
        zput('/request/status', 403)
        zput('/request/headers/out/Content-Type', 'text/plain;charset=UTF-8')
        zget('/request/writer').print(zget('/request/error/message') ?: 'Not allowed')
    }
}
