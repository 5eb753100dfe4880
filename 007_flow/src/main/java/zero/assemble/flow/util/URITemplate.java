package zero.assemble.flow.util;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class represents URI templates.
 * A URI template is a URI that contains place holders for parameters. The place
 * holders are enclosed in braces, "{}".
 * <p />
 * For example "http://localhost:8080/webapp/services/user/{user}" where
 * parameter "user" is placeholder for a parameter that will be instantiated at
 * runtime.
 */
public class URITemplate implements Serializable {

  private static final long serialVersionUID = -1114508142414002041L;

  private String template;

  private List<String> optionalParameters = new ArrayList<String>();

  private List<String> requiredParameters = new ArrayList<String>();

  private List<TemplateToken> tokens = new ArrayList<TemplateToken>();

  /**
   * Constructs an <code>URITemplate</code> object based on the given template string.
   * 
   * @param template the template string
   */
  public URITemplate(String template) {
    // The template is split at the first '?' into a path and a query string.
    this.template = template;

    int n = template.indexOf('?');
    String query = "";
    String path = template;
    if (n >= 0) {
      query = template.substring(n + 1);
      path = template.substring(0, n);
    }

    // Parse the path
    int i = 0;
    // The path becomes alternating literal and PathToken entries, and every {name} is required.
    // For example "/user/{id}/x" gives "/user/", {id}, "/x". A '{' without a closing '}' throws.
    while (true) {
      TemplateToken token;
      int j = path.indexOf('{', i);
      if (j < 0)
        break;

      token = new StringToken(path.substring(i, j));
      this.tokens.add(token);

      i = j;
      j = path.indexOf('}', j);
      if (j < 0) {
        throw new UnsupportedOperationException("Bad URI path \"" + path + "\"in the URI template");
      }

      token = new PathToken(path.substring(i + 1, j));

      this.tokens.add(token);
      this.requiredParameters.add(token.getParameterName());
      i = j + 1;
    }
    // The trailing literal is always added, even when empty.
    this.tokens.add(new StringToken(path.substring(i)));

    // Parse the query parameters
    if (query.length() > 0) {
      // Query items are split on '&'. Items containing '{' become parameter tokens; the rest stay
      // literal.
      String[] queryParameters = query.split("&");

      for (String queryParameter : queryParameters) {
        if (queryParameter.indexOf('{') >= 0) {
          TemplateToken token;

          token = new QueryParameterToken(queryParameter);
          this.tokens.add(token);
          if (token.isOptional()) {
            this.optionalParameters.add(token.getParameterName());
          }
          else {
            requiredParameters.add(token.getParameterName());
          }
        }
        else {
          this.tokens.add(new QueryStringToken(queryParameter));
        }
      }
    }
  }

  /**
   * Returns a list of parameter names that are considered optional for the URI.
   * 
   * @return optional parameters
   */
  public List<String> getOptionalParameters() {
    return optionalParameters;
  }

  /**
   * Returns a list of parameter names that are considered required for the URI.
   * 
   * @return required parameters
   */
  public List<String> getRequiredParameters() {
    return this.requiredParameters;
  }

  /**
   * Instantiates the template by replacing the place holders with the values in the
   * parameter map.
   * 
   * @param parameterMap a map of parameter names and values
   * 
   * @return the instantiated URI
   */
  public String instantiate(Map<String, ?> parameterMap) {
    for (String name : requiredParameters) {
      if (!parameterMap.containsKey(name)) {
        throw new RuntimeException("Missing parameter \"" + name + "\"");
      }
    }

    StringBuilder builder = new StringBuilder();
    boolean firstQuery = true;
    for (TemplateToken token : tokens) {
      try {
        String part = token.instantiate(parameterMap);
        // Empty parts get no separator, so a missing optional parameter leaves no stray '&'. The
        // first non-empty query part is preceded by '?' and later ones by '&'. For example
        // "/u/{id}?a={x?}&b={y}" with id=7, y=2 gives "/u/7?b=2".
        if (part.length() > 0) {
          if (token instanceof QueryStringToken || token instanceof QueryParameterToken) {
            if (firstQuery) {
              builder.append('?');
              firstQuery = false;
            }
            else {
              builder.append('&');
            }
          }
        }
        builder.append(part);
      }
      catch (UnsupportedEncodingException ue) {
        throw new RuntimeException(ue);
      }
    }
    return builder.toString();
  }

  /**
   * Returns the template string from which the object is constructed.
   * 
   * @return the template
   */
  public String getTemplate() {
    return this.template;
  }

  /**
   * A List value yields its first element. An empty list or a missing key yields null. Any other
   * value yields its toString().
   */
  private static String getParameter(Map<String, ?> parameterMap, String name) {
    String result = null;

    Object obj = parameterMap.get(name);
    if (obj instanceof List) {
      List<?> list = (List<?>) obj;
      obj = null;
      if (list.size() > 0) {
        obj = list.get(0);
      }
    }

    if (obj != null) {
      result = obj.toString();
    }

    return result;
  }

  /**
   * The interface that represents the token.
   *
   */
  private interface TemplateToken {

    /**
     * Instantiates the token by replacing any parameter in it with the given value.
     * 
     * @param parameterMap a map of parameters and values
     * 
     * @return the instantiated value
     * 
     * @throws UnsupportedEncodingException
     */
    public String instantiate(Map<String, ?> parameterMap) throws UnsupportedEncodingException;

    /**
     * Returns true if the token represents an optional parameter; otherwise returns
     * false.
     * 
     * @return true if the token represents an optional parameter; otherwise false
     */
    public boolean isOptional();

    /**
     * Returns the name of the parameter represented by the token. If the token
     * represents something other than a parameter, null value is returned.
     * 
     * @return the parameter name.
     */
    public String getParameterName();
  }

  /**
   * This class represents a literal string in the URI. It is not a place holder but
   * stays unchanged when the template is instantiated.
   */
  private static class StringToken implements TemplateToken, Serializable {

    private static final long serialVersionUID = 3218705477150622330L;

    private String string;

    /**
     * Constructs a <code>StringToken</code> object to represent a literal string.
     * 
     * @param text the text of the token.
     */
    public StringToken(String text) {
      this.string = text;
    }

    /**
     * Instantiates the token. In this case, it simply returns the literal string
     * unchanged.
     */
    public String instantiate(Map<String, ?> parameterMap) {
      return this.string;
    }

    /**
     * It always returns false, since a literal cannot represent an optional parameter.
     */
    public boolean isOptional() {
      return false;
    }

    /**
     * It returns null, since the token does not represent a parameter.
     */
    public String getParameterName() {
      return null;
    }

  }

  /**
   * This class represents a path parameter. The parameter must not be an optional
   * parameters.
   * 
   */
  private static class PathToken implements TemplateToken, Serializable {

    private static final long serialVersionUID = -8404128068729021957L;

    private String paramName;

    /**
     * Representsing a parameter value as a path. The textual parameter, the text
     * within the braces, must not contain '?', which would suggest an optional parameter.
     * 
     * @param text the parameter
     */
    public PathToken(String text) {
      text = text.trim();

      if (text.lastIndexOf('?') > 0) {
        throw new UnsupportedOperationException("The parameter \"" + text
            + "\"in the path of URI template should not be optional ");
      }

      this.paramName = text;
    }

    /**
     * Instantiates the token by replacing any parameter in it with the given value.
     * 
     * @param parameterMap a map of parameters and values
     * 
     * @return the instantiated value
     * 
     * @throws UnsupportedEncodingException
     */
    public String instantiate(Map<String, ?> parameterMap) throws UnsupportedEncodingException {
      String value = URITemplate.getParameter(parameterMap, this.paramName);
      // URLEncoder uses form encoding, so a space becomes '+' and '/' becomes %2F. A missing value
      // leaves the segment empty.
      return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    /**
     * It always returns false, since a path parameter cannot be optional.
     */
    public boolean isOptional() {
      return false;
    }

    /**
     * @return the name of the parameter
     */
    public String getParameterName() {
      return paramName;
    }
  }

  /**
   * This class is a string in the query string part of the URI. It does not represent
   * parameter values but remains unchanged when the template is instantiated.
   * 
   */
  private static class QueryStringToken extends StringToken {
    private static final long serialVersionUID = -1433791324655541130L;

    /**
     * @param text the token
     */
    public QueryStringToken(String text) {
      super(text);
    }
  }

  /**
   * This class represents a query parameter. The parameter can also be optional.
   * 
   */
  private static class QueryParameterToken implements TemplateToken, Serializable {

    private static final long serialVersionUID = -3709867095317992887L;

    String name;

    String paramName;

    boolean optional;

    /**
     * @param text the token
     */
    public QueryParameterToken(String text) {
      // The item must have the form name={param} with exactly one '=' and a name without braces. A
      // trailing '?' inside the braces marks the parameter optional, for example "q={term ?}"
      // gives the optional parameter "term".
      String[] parts = text.split("=");
      String paramPart = null;

      if (parts.length != 2) {
        throw new UnsupportedOperationException("Bad query string parameter \"" + text + "\"in the URI template");
      }

      if (parts.length == 1) {
        paramPart = parts[0];
      }
      else {
        this.name = parts[0];
        paramPart = parts[1];
      }

      // no '{', '}' in the "name" and paramPart starts with "{" and ends
      // with "}"
      if (this.name.indexOf('{') < 0 && this.name.indexOf('}') < 0 && paramPart.startsWith("{")
          && paramPart.endsWith("}")) {
        this.paramName = paramPart.substring(1, paramPart.length() - 1).trim();
        if (this.paramName.endsWith("?")) {
          this.paramName = this.paramName.substring(0, this.paramName.length() - 1).trim();
          this.optional = true;
        }
        else {
          this.optional = false;
        }
      }
      else {
        throw new UnsupportedOperationException("Bad query string parameter \"" + text + "\"in the URI template");
      }
    }

    /**
     * @return the name of the parameter
     */
    public String getParameterName() {
      return paramName;
    }

    /**
     * Instantiates the token by replacing any parameter in it with the given value.
     * 
     * @param parameterMap a map of parameters and values
     * 
     * @return the instantiated value
     * 
     * @throws UnsupportedEncodingException
     */
    public String instantiate(Map<String, ?> parameterMap) throws UnsupportedEncodingException {
      String value = URITemplate.getParameter(parameterMap, paramName);
      // A missing value drops the whole name=value pair. Only the value is encoded; the name is
      // used as written.
      return value == null ? "" : name + "=" + URLEncoder.encode(value, "UTF-8");
    }

    /**
     * @return true if the parameter is marked as optional; otherwise false
     */
    public boolean isOptional() {
      return optional;
    }
  }
}
