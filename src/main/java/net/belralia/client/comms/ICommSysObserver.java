package net.belralia.client.comms;

import net.belralia.client.Impression;
import net.belralia.client.SegmentBase;
import net.belralia.client.comms.protocol.pup.PUPDictPacket;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;

/**
 * Interface used to communicate with an observer of communications events.
 */
public interface ICommSysObserver
{
  /**
   * Called with a packet enclosing audio payloads.
   */
  public void audioPayloadReceived(final PUPPayloadPacket packet)
                                   throws BiNuException;

  /**
   * Called to notify the observer that the current segment/impression should be
   * abandoned and the most recent entry from the navigation stack reloaded.
   */
  public void backStackReceived() throws BiNuException;

  /**
   * Called when an exception has occurred in the comms system.
   */
  public void commsExceptionRaised(final Exception e);
  
  /**
   * Called when an exception has occurred in the comms system.
   */
  public void commsExceptionRaised(final BiNuException e);
  
  /**
   * Called when an out of meory error has occurred in the comms system.
   */
  public void commsSysOutOfMemory(final OutOfMemoryError e);
  
  /**
   * Raised when a socket has completed a connection successfully.
   */
  public void connectedToServer(final int port, final boolean usingFallbackPort);
  
  /**
   * Raised when a socket has closed its connection successfully.
   */
  public void disconnectedFromServer();
  
  /**
   * Called to process a set of dictionaries received from the server. This
   * provides the raw marshalled packet data for the set of dictionaries.
   */
  public void dictionaryReceived(final PUPDictPacket packet) throws BiNuException;
  
  /**
   * Called when glyph data has been received. The PUPRawPacket data type used
   * here is the deserialised version of the glyph packet.
   */
  public void glyphReceived(final PUPRawPacket packet) throws BiNuException;
  
  /**
   * Called to process an image received from the server.
   */
  public void imageReceived(final PUPPayloadPacket packet) 
                            throws BiNuException;
  
  /**
   * Called to process an impression received from the server.
   */
  public void impressionReceived(final Impression impression) throws BiNuException;
  
  /**
   * Called when the server is sending an impression push notification.
   */
  public void impressionPushReceived(final int impressionId, 
                                      final int textLength, 
                                      final String text) throws BiNuException;

  /**
   * Called when the server is requesting the current location of the device.
   */
  public void locationRequestReceived() throws BiNuException;
  
  /**
   * Called to notify the observer when the comms system wishes to record a 
   * message to the comms log.
   * 
   * @param message the actual message to be logged          
   */
  public void logCommsMessage(final String message);
  
  /**
   * Communicates the results of a log in request to the observer.
   */
  public void loginReplyReceived(final int result,
                                 final int resetType,
                                 final long loadBalanceId,
                                 final int initialImpressionId,
                                 final byte ltsVersion,
                                 final int ltsThreshold);
  
  /**
   * Called when a new parameter value has been received.
   */
  public void newParameterValueReceived(final int parameterId, 
                                        final int value) throws BiNuException;
  
  /**
   * Called when an attempt is made to connect to a server.
   */
  public void onConnectAttemptStarted();
  
  /**
   * Called to notify the observer that the server is performing an enquiry on
   * the last value assigned to a parameter on the client.
   */
  public void parameterQueryReceived(final int parameterId) throws BiNuException;
  
  /**
   * Called when the server is replying to a ping request.
   */
  public void pingReplyReceived(final int pingId) throws BiNuException;
  
  /**
   * Called when a reset acknowledgement has been received from the server.
   */
  public void resetAcknowledgementReceived() throws BiNuException;
  
  /**
   * Called when a reset command has been received from the server.
   */
  public void resetCommandReceived(final int resetAction) throws BiNuException;
  
  /**
   * Called when a new segment is available to be processed by the interpreter.
   */
  public void segmentReceived(final SegmentBase segment) throws BiNuException;
  
  /**
   * Called to notify the observer that a server-side processing statistic is to
   * be returned to the server.
   */
  public void statisticQueryReceived(final int statisticId) throws BiNuException;
  
  /**
   * Raised when a control packet is received containing a query for the current
   * state of the client.
   */
  public void statusRequestReceived() throws BiNuException;
  
  /**
   * Called with a packet enclosing text payloads.
   */
  public void textPayloadReceived(final PUPPayloadPacket packet) 
                                  throws BiNuException;
}
