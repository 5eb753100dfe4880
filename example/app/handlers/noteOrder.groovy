// The event "orderPlaced" that public/order.flow fires: its inputs are /event/<name>; the
// activity's result is what the handler leaves at /event/result
import static zero.core.context.GlobalContext.zget
import static zero.core.context.GlobalContext.zput

def onOrderPlaced() {
    zput('/event/result', 'noted order of ' + zget('/event/total'))
}
