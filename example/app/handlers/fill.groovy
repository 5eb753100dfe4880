// gcMiss handler: fills the value at /event/uri (the variables uri and name come from /event)
import static zero.core.context.GlobalContext.zput

def onGcMiss() {
    String value = "${name} filled on first read"
    log.INFO { "gcMiss for ${uri}" }
    zput(uri, value)
    zput('/event/result', value)
}
