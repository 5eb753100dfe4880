/*
 * Routes both start and stop events to the inherited default event handling.
 */
package zero.core.handlers;

public class StartStopHandler extends GenericHandler
{

    public void onStart()
    {
        defaultOnEvent();
    }

    public void onStop()
    {
        defaultOnEvent();
    }
}
