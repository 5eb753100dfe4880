import zero.core.context.GlobalContext

// The extension activity <greet who="..."/> of public/greet.flow: its metadata (attributes, output)
// and the handler of its event, greetActivity, which sees the evaluated attributes
metadata = [attributes: [[name: 'who']], output: [type: 'string']]

def onGreetActivity() {
    GlobalContext.zput('/event/result', 'Hello ' + attributes.who)
}
