package zero.core.tasks;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;

/**
 * The SubTaskResolver looks up the script for a task and subtask pair. If the 
 * script cant be found then nothing is done.
 */
public class SubTaskResolver
{

    private static final String CLASS_NAME = SubTaskResolver.class.getCanonicalName();
    private static final Logger _logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

    /** onResolveHandlers does the following tasks
     * 
     * 1. retrieve the task value
     * 2. retrieve the subTask value,
     * 3. search for a file with the canonical subtask name and a supported extension
     * 4. if found then post it to /event/resolvedHandlers
     * 5. if not found then do nothing.
     */
    public void onResolveHandlers()
    {
        /*1*/String clitask = GlobalContext.zget("/event/task", null);
        // Both task and subtask are required. A missing one throws, with the message taken from
        // the logger's resource bundle.
        if (clitask==null)
        {
            throw new RuntimeException(_logger.getResourceBundle().getString("MISSING_TASK_ARG"));
        }
        /*2*/String subtask = GlobalContext.zget("/event/subTask", null);
        if (subtask==null)
        {
            throw new RuntimeException(_logger.getResourceBundle().getString("MISSING_SUBTASK_ARG"));
        }
        /*3*/File script = VDirectory.getVFile("app/tasks/" + clitask + 
                "/" + subtask, (List<String>) GlobalContext.zget("/config/tasks/defaultExtensions"));
        // No script exists for this task and subtask pair under any dependency, so nothing is
        // posted.
        if (script==null)
	    {
            return;
	    }
        /*4*/
        HandlerInfo _h;
        _h = new HandlerInfo();
        try
        {
            // The canonical path is what gets posted, e.g. the file for "app/tasks/build/clean"
            // plus the first configured extension that exists.
            _h.handler = script.getCanonicalPath();
        }
        catch (IOException e)
        {
            // If the path cannot be resolved, the failure is logged with both names and nothing is
            // posted.
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "onResolveHandlers", "SUBTASK_IMPL_NOT_FOUND", new Object[]{clitask, subtask}, e);
            return;
        }
        HandlerData hd =  new HandlerData(_h);
        GlobalContext.zpost("/event/resolvedHandlers", hd);
    }
}
