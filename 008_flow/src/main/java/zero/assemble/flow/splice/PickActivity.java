/*
 * Waits for the first of several choices: an incoming request to a URL, or a timeout given as a
 * duration or a time expression. execute builds a PickTrigger with one request or timeout trigger
 * per choice, keyed by choice name. If that trigger already matches the flow context, the activity
 * resumes at once; otherwise the trigger is registered. resume records which choice matched, reads
 * the current request, and sets both as the activity result.
 */
package zero.assemble.flow.splice;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

import zero.assemble.flow.core.ActivityContext;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.splice.parser.Utils;
import zero.assemble.flow.splice.trigger.PickTrigger;
import zero.assemble.flow.splice.trigger.RequestTrigger;
import zero.assemble.flow.splice.trigger.TimeoutTrigger;
import zero.assemble.flow.util.RESTUtils;

public class PickActivity extends BaseActivity
{
  private static final long serialVersionUID = 1957704044692084974L;
  private static final String CLASS_NAME = PickActivity.class.getCanonicalName();
  private static final Logger logger = Logger.getLogger(CLASS_NAME, PickActivity.class.getPackage().getName() + ".messages");
  private static final String OUTPUT_CHOICE = "choice";
  private static final String OUTPUT_MESSAGE = "message";
  /**
   * Passed as the HTTP method of every request trigger built for a choice.
   */
  private static final String DEFAULT_HTTP_METHOD = null;

  /**
   * Keyed by choice name, so adding a choice under an existing name replaces the earlier one.
   */
  private Map<Object, Choice> choices = new HashMap<Object, PickActivity.Choice>();

  /**
   * Holds either a URL with an optional output variable, which makes it a request choice, or a
   * duration or deadline, which makes it a timeout choice.
   */
  public static class Choice implements Serializable
  {
    private static final long serialVersionUID = 1957740404692084974L;
    private Object name;
    private String url;
    private String outputVariable;
    private String _for;
    private String _until;

    public Choice(Object name)
    {
      this.name = name;
    }

    public Object getName()
    {
      return name;
    }

    public String getFor()
    {
      return _for;
    }

    public void setFor(String _for)
    {
      this._for = _for;
    }

    public String getUntil()
    {
      return _until;
    }

    public void setUntil(String _until)
    {
      this._until = _until;
    }

    public String getOutputVariable()
    {
      return outputVariable;
    }

    public void setOutputVariable(String outputVariable)
    {
      this.outputVariable = outputVariable;
    }

    public String getUrl()
    {
      return url;
    }

    public void setUrl(String url)
    {
      this.url = url;
    }
  }

  public PickActivity(String name)
  {
    super(name);
  }

  @Override
  public String getType()
  {
    return "pick";
  }

  public void addTimeoutChoice(Object name, String _for, String _until)
  {
    PickActivity.Choice timeoutChoice = new PickActivity.Choice(name);
    // A deadline takes precedence: when both are given, only until is kept and for is dropped.
    if (_until != null)
    {
      timeoutChoice.setUntil(_until);
    }
    else
    {
      timeoutChoice.setFor(_for);
    }
    choices.put(name, timeoutChoice);
  }

  public void addIncommingMessageChoice(Object name, String url, String outputVariable)
  {
    PickActivity.Choice receiveChoice = new PickActivity.Choice(name);
    receiveChoice.setOutputVariable(outputVariable);
    receiveChoice.setUrl(url);

    choices.put(name, receiveChoice);
  }

  @Override
  public boolean execute(ActivityContext activityContext) throws Exception
  {
    PickTrigger pickTrigger = new PickTrigger();

    if (choices.size() > 0)
    {
      for (Object key : choices.keySet())
      {
        String url = choices.get(key).getUrl();
        // A non-null URL marks a request choice. Every other choice is turned into a timeout
        // trigger.
        if (url != null)
        {
          pickTrigger.getTriggers().put(key, new RequestTrigger(DEFAULT_HTTP_METHOD, url));
        }
        else
        {
          String _for = choices.get(key).getFor();
          String _until = choices.get(key).getUntil();
          // The timeout is measured from the moment execute runs. A for value of "PT30M" gives now
          // plus thirty minutes, and an until value is applied to the calendar by
          // Utils.parseTimeExpr. A choice with neither value gets a timeout at the current time.
          Calendar cal = Calendar.getInstance();
          if (_for != null)
          {
            Duration dur = DatatypeFactory.newInstance().newDurationDayTime(_for);
            dur.addTo(cal);
          }
          else if (_until != null)
          {
            Utils.parseTimeExpr(_until, cal);
          }

          pickTrigger.getTriggers().put(key, new TimeoutTrigger(cal));
        }
      }
    }

    boolean result = false;
    if (pickTrigger.match(activityContext.getFlowContext()))
    {
      result = resume(activityContext, pickTrigger);
    }
    else
    {
      activityContext.registerTrigger(pickTrigger);
    }
    return result;
  }

  @Override
  public boolean resume(ActivityContext activityContext, Trigger trigger) throws Exception
  {
    HashMap<String, Object> pickOutputValue = new HashMap<String, Object>();
    PickTrigger pickTrigger = (PickTrigger) trigger;
    Object matchedTriggerName = pickTrigger.getMatchedTriggerName();
    // With no matched name, resume returns false and sets no result.
    if (matchedTriggerName != null)
    {
      // Every known choice, timeout choices included, reads the current request here. The message
      // goes into the choice's output variable, with its content type as variable metadata, when
      // an output variable is set.
      if (choices.containsKey(matchedTriggerName))
      {
        PickActivity.Choice receiveChoice = choices.get(matchedTriggerName);
        InvocationResult result = RESTUtils.extractParamFromRequest();

        String choiceOutputVariable = receiveChoice.getOutputVariable();
        if (choiceOutputVariable != null)
        {
          activityContext.getFlowContext().setVariable(choiceOutputVariable, result.getValue());
          activityContext.getFlowContext().setVariableMetadata(choiceOutputVariable, "contentType", result.getContentType());
        }

        // exposes the received message in the activity output
        pickOutputValue.put(OUTPUT_MESSAGE, result.getValue());
      }

      // The matched key is reported as the choice even when it names no registered choice; in that
      // case no message is included.
      pickOutputValue.put(OUTPUT_CHOICE, matchedTriggerName);
      ((SpliceActivityContext) activityContext).setResult(pickOutputValue);

      return true;
    }

    return false;
  }

  public Map<Object, PickActivity.Choice> getChoices()
  {
    return choices;
  }

  /**
   * Replaces the whole map, and later execute and resume calls use the given map.
   */
  public void setChoices(Map<Object, PickActivity.Choice> choices)
  {
    this.choices = choices;
  }
}
