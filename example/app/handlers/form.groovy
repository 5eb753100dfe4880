// POST /form: lists the form's fields (/request/params) and uploaded files (/request/files); it
// has no onGET, so GET /form gives 405
import static zero.core.context.GlobalContext.zget
import static zero.core.context.GlobalContext.zlist
import static zero.core.context.GlobalContext.zput

def onPOST() {
    def out = zget('/request/writer')
    zput('/request/headers/out/Content-Type', 'text/plain;charset=UTF-8')
    for (String param : zlist('/request/params', false)) {
        out.println("param ${param} = ${zget('/request/params/' + param + '#*')}")
    }
    zget('/request/files').each { field, file ->
        out.println("file ${field}: ${file.filename}, ${file.contentType}, ${new File(file.tempFile).length()} bytes")
    }
}
