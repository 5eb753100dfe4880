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
 * The TaskResolver is responsible for determining if there is a known handler for the task. 
 * This is done by using the VDirectory method getVFile with the task name. If a matching 
 * file with a supported extension is found then onResolveHandlers() posts it to 
 * /event/resolvedHandlers. If no file is found then nothing is posted.
 */
public class TaskResolver{
	
	private static final String CLASS_NAME = TaskResolver.class.getCanonicalName();
	private static final Logger _logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");
	
	/**
	 * This method looks for a script that matches the task and if found posts a handler 
	 * to /event/resolvedHandlers. If no script has been found then nothing is posted.
	 */
	public void onResolveHandlers(){
		String clitask = GlobalContext.zget("/event/task", null);
        // A missing task throws, with the message taken from the logger's resource bundle.
        if (clitask==null)
        {
            throw new RuntimeException(_logger.getResourceBundle().getString("MISSING_TASK_ARG"));
        }
        // Looks for "app/tasks/<task>" plus each configured extension, checking dependencies in
        // configured order. Unlike SubTaskResolver, no subtask segment is added.
        File script = VDirectory.getVFile("app/tasks/" + clitask, (List<String>) GlobalContext.zget("/config/tasks/defaultExtensions"));
        // No script was found, so nothing is posted.
        if(script==null){
        	return;
        }
        HandlerInfo _h;
        _h = new HandlerInfo();
        try
        {
            _h.handler = script.getCanonicalPath();
        }
        catch (IOException e)
        {
            // The failure is logged with the task name, and nothing is posted.
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "onResolveHandlers", "TASK_IMPL_NOT_FOUND", clitask, e);
            return;
        }
        HandlerData hd =  new HandlerData(_h);
        GlobalContext.zpost("/event/resolvedHandlers", hd);
	}
}
