/*
 * Serializable pair of a value and its content type, used here for activity inputs and for data
 * read from the incoming request.
 */
package zero.assemble.flow.splice;

import java.io.Serializable;

public class InvocationResult implements Serializable
{
  private static final long serialVersionUID = -3867569862100745412L;
  private Object value;
  private String contentType;

  public InvocationResult(Object value, String contentType)
  {
    this.value = value;
    this.contentType = contentType;
  }

  @SuppressWarnings("unchecked")
  public <T> T getValue()
  {
    return (T) value;
  }

  public void setContentType(String contentType)
  {
    this.contentType = contentType;
  }

  public String getContentType()
  {
    return contentType;
  }

  @Override
  public String toString()
  {
    return "InvocationResult:  value=" + value + " contentType=" + contentType;
  }
}
