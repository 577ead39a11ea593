package net.belralia.client.comms;

/**
 * Interface to all comms socket implementations used by BiNu.
 */
public interface ICommsSocket
{  
  /**
   * Request the socket initiate its connection.
   */
  public void connect();
  
  /**
   * Sets up the object to prepare for the connection to be initiated. This must
   * be called after the constructor.
   * 
   * @param commsSys the object connecting to the server
   * @param host the server
   * @param port the port on the server
   * @param fallbackPort the fallback port on the server
   * @param threadPriority the thread priority to use
   */
  public void initialise(CommsSys commsSys,
                         String host,
                         int port,
                         int fallbackPort,
                         int threadPriority);
  
  /**
   * Shuts down the socket connection associated with the object.
   */
  public void shutDown();
  
  /**
   * Stops the socket.
   */
  public void stop();
  
  /**
   * Transmits the packet over the socket connection.
   */
  public void transmit(final byte[] packet, final int packetLength);
}
