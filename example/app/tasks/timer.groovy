import zero.core.events.EventEngine

// "zero timer": fires the due flow timers (instance cleanup, pick timeouts) at once
def onCliTask() {
    EventEngine.fire("timer", [:])
}
