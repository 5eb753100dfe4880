package zero.core.handlers;

/**
 * Sends the response of the current request (status, headers and body) to the client.
 */
public interface IResponseCommitter {
    void commit();
}
